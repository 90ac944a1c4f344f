/*
 * Tests how the initial period of each organisation and period type is derived from the balance
 * ledger, and when it may be changed. seedBalances creates period type PT with three periods and a
 * raw t_epm_balance table with rows for ORG1 to ORG3 over batches B1 and B2. It also points the
 * epdm_balance form at that table with string properties, so ORM reads of the form reach the
 * inserted rows. Each test calls seedBalances first, since the helper under test reads both the
 * period records and the ledger.
 */
package kd.epm.epdm.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.HostStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.HostTest;

class BalanceInitPeriodHelperTest extends HostTest {

    private void seedBalances() {
        DynamicObject type = save("epml_periodtype", "number", "PT");
        for (String period : new String[]{"202401", "202402", "202403"}) {
            save("epml_period", "number", period, "periodtype", type);
        }
        // Batch B1 covers ORG1 in 202401 and 202402 and ORG2 in 202401 and 209912, which has no
        // period record; ORG3 appears only in batch B2.
        sql("epm.epdm", "create table t_epm_balance (fid bigint, fentity varchar(20), fperiodtype varchar(20), fperiod varchar(20), fbatchno varchar(20))",
                "insert into t_epm_balance values (1, 'ORG1', 'PT', '202401', 'B1'), (2, 'ORG1', 'PT', '202402', 'B1'), "
                        + "(3, 'ORG2', 'PT', '202401', 'B1'), (4, 'ORG2', 'PT', '209912', 'B1'), (5, 'ORG3', 'PT', '202401', 'B2')");
        // the ledger form's metadata: its table and the properties read here
        MainEntityType balance = HostStore.type("epdm_balance");
        // Without the alias and these properties, queries on epdm_balance would not find the table
        // or the columns read by the helper.
        balance.setAlias("t_epm_balance");
        for (String property : new String[]{"entity", "periodtype", "period", "batchno"}) {
            balance.addProperty(new DynamicSimpleProperty(property, String.class, null));
        }
    }

    @Test
    void balanceBatchSetsTheInitialPeriodOfItsOrgs() {
        seedBalances();
        // ORG1 starts with 202403 as its initial period; after the batch save it holds 202402,
        // ORG2 gets 202401, and ORG3, being outside batch B1, gets no entry.
        save("epml_balance_initp", "entity", "ORG1", "periodtype", "PT", "period", "202403");

        BalanceInitPeriodHelper.saveBalanceInitPeriod("B1");

        Map<String, String> periods = new TreeMap<>();
        QueryServiceHelper.query("epml_balance_initp", "entity,periodtype,period", null)
                .forEach(r -> periods.put(r.getString("entity") + "/" + r.getString("periodtype"), r.getString("period")));
        assertEquals(Map.of("ORG1/PT", "202402", "ORG2/PT", "202401"), periods);
        // Only ORG2 has 202401 as its stored initial period, so it is the single organisation
        // returned; ORG1 holds 202402 and ORG3 has none.
        assertEquals(java.util.Set.of("ORG2"), BalanceInitPeriodHelper.queryInitPeriodEntity("202401", "PT", List.of("ORG1", "ORG2", "ORG3")));
    }

    @Test
    void initialPeriodStaysOnceBalancesExist() {
        seedBalances();
        // Calls with a null id create entries; ORG1 and ORG4 get 202401, and the assertion below
        // shows the second call leaves ORG1 at 202401.
        BalanceInitPeriodHelper.save(null, "202401", List.of("ORG1", "ORG4"), 1);
        BalanceInitPeriodHelper.save(null, "202403", List.of("ORG1"), 1);
        Map<String, Long> ids = new TreeMap<>();
        Map<String, String> periods = new TreeMap<>();
        // Ids and periods are keyed by organisation so the later edits can address each entry by
        // its id.
        QueryServiceHelper.query("epml_balance_initp", "id,entity,period", null).forEach(r -> {
            ids.put(r.getString("entity"), r.getLong("id"));
            periods.put(r.getString("entity"), r.getString("period"));
        });
        assertEquals(Map.of("ORG1", "202401", "ORG4", "202401"), periods);

        // ORG1 has ledger rows in its initial period 202401, so changing that entry throws; ORG4
        // has none, so its change to 202402 is stored.
        KDBizException e = assertThrows(KDBizException.class, () -> BalanceInitPeriodHelper.save(ids.get("ORG1"), "202402", null, 1));
        assertEquals("组织“ORG1”的初始化期间“202401”已存在余额数据，不允许修改。", e.getMessage());
        BalanceInitPeriodHelper.save(ids.get("ORG4"), "202402", null, 1);
        assertEquals("202402", QueryServiceHelper.queryOne("epml_balance_initp", "period",
                new kd.bos.orm.query.QFilter("entity", "=", "ORG4").toArray()).getString("period"));
    }
}
