/*
 * Drives EPDMVoucherSearchService from a balance record to the voucher lines that share its key
 * values. Setup declares the voucher table, a balance table with an entity type whose properties
 * map to its columns, and presets for both models under the ledger catalog. Each service is given
 * a balance id, the voucher fields to read and the balance fields to match. Consumers then collect
 * the balance values, each matching voucher row, the voucher column captions and any balance
 * error, and doAction runs the search.
 */
package kd.epm.epdm.business.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.HostStore;
import kd.epm.epdm.business.HostTest;

/** Drilling from a balance row to the voucher lines with its organisation, account, period, currency and dimensions. */
class EPDMVoucherSearchServiceTest extends HostTest {

    /**
     * Saves the ledger catalog and a model with the given number, then one preset per field with
     * its column, caption and preset flag, numbered from 1 in dseq.
     */
    private static void presets(String modelNumber, Object[]... fields) {
        DynamicObject catalog = save("iscx_catalog", "long_number", "INDUSTRY/EPM_759F7B55/LEDGER");
        DynamicObject model = save("epdm_dm", "number", modelNumber, "catalog", catalog);
        int seq = 0;
        for (Object[] f : fields) {
            save("epdm_dm_preset", "datamodel", model, "field", f[0], "content", f[1], "ispreset", f[2], "dseq", ++seq);
        }
    }

    @Test
    void balanceRowDrillsToItsVoucherLines() {
        VoucherFixture.declare();
        // Balance 1 is ORG1/1001/202401/CNY/P1 and balance 2 has an empty account. Of the voucher
        // lines, only V1 and V5 match balance 1 in every value: V2 differs in dim1, V3 in org and
        // V4 in period.
        sql("epm.epdm", "create table t_epm_balance (fid bigint, fentity varchar(20), faccount varchar(20), fperiod varchar(20),"
                        + " fcurrency varchar(10), fdim1 varchar(20))",
                "insert into t_epm_balance values (1, 'ORG1', '1001', '202401', 'CNY', 'P1'), (2, 'ORG1', '', '202401', 'CNY', 'P1')",
                "insert into t_epm_voucher (fid, fnumber, forg, faccount, fperiod, fcurrency, fdim1, fdebitlocal) values"
                        + " (11, 'V1', 'ORG1', '1001', '202401', 'CNY', 'P1', 10), (12, 'V2', 'ORG1', '1001', '202401', 'CNY', 'P2', 20),"
                        + " (13, 'V3', 'ORG2', '1001', '202401', 'CNY', 'P1', 30), (14, 'V4', 'ORG1', '1001', '202402', 'CNY', 'P1', 40),"
                        + " (15, 'V5', 'ORG1', '1001', '202401', 'CNY', 'P1', 50)");
        MainEntityType balance = HostStore.type("epdm_balance");
        balance.setAlias("t_epm_balance");
        // Each balance property is declared as a String and aliased to its column, so the balance
        // record can be read through the entity.
        for (String[] p : new String[][]{{"id", "fid"}, {"entity", "fentity"}, {"account", "faccount"}, {"period", "fperiod"},
                {"currencystr", "fcurrency"}, {"dim1", "fdim1"}}) {
            DynamicSimpleProperty prop = new DynamicSimpleProperty(p[0], String.class, null);
            prop.setAlias(p[1]);
            balance.addProperty(prop);
        }
        // The fdim1 preset has ispreset false. Even so, the expected results show that it still
        // filters (V2 with P2 is left out) and is still listed among the voucher columns, only
        // without the asterisk.
        presets("t_epm_balance", new Object[]{"fentity", "组织", true}, new Object[]{"faccount", "科目", true},
                new Object[]{"fperiod", "期间", true}, new Object[]{"fcurrency", "币别", true}, new Object[]{"fdim1", "项目", false});
        presets("t_epm_voucher", new Object[]{"fnumber", "凭证号", true}, new Object[]{"faccount", "科目", true},
                new Object[]{"fdebitlocal", "借方", true}, new Object[]{"fdim1", "项目", false});

        Map<String, Object> balanceValues = new TreeMap<>();
        List<String> lines = new ArrayList<>();
        Map<String, String> voucherColumns = new TreeMap<>();
        List<String> errors = new ArrayList<>();
        // For balance 1 the expected lines are V1:10:P1 and V5:50:P1, with the debit amounts
        // stripped of trailing zeros.
        new EPDMVoucherSearchService(1L, Set.of("numberrow", "account", "debitlocal"), Set.of("entity", "account", "period", "currencystr"))
                .addBalanceFieldAndValueConsumer(balanceValues::put)
                .addVoucherRowAndRowFieldConsumer((fields, row) -> lines.add(row.getString("numberrow") + ":"
                        + row.getBigDecimal("debitlocal").stripTrailingZeros().toPlainString() + ":" + row.getString("dim1")))
                .addVoucherFieldAndFieldNameConsumer(map -> map.forEach((k, v) -> voucherColumns.put(k, v.item2.getLocaleValue() + (v.item1 ? "*" : ""))))
                .addBalanceErrorRunner(() -> errors.add("balance"))
                .doAction();

        assertEquals(Map.of("entity", "ORG1", "account", "1001", "period", "202401", "currencystr", "CNY", "dim1", "P1"), balanceValues);
        assertEquals(List.of("V1:10:P1", "V5:50:P1"), lines.stream().sorted().toList());
        // The consumer appends "*" to a caption when item1 is true; only the three preset voucher
        // fields carry it.
        assertEquals(Map.of("numberrow", "凭证号*", "account", "科目*", "debitlocal", "借方*", "dim1", "项目"), voucherColumns);
        assertEquals(List.of(), errors);

        lines.clear();
        // Balance 2 has a blank account, so it must find no lines and call the error runner
        // exactly once.
        new EPDMVoucherSearchService(2L, Set.of("numberrow"), Set.of("entity", "account", "period", "currencystr"))
                .addVoucherRowAndRowFieldConsumer((fields, row) -> lines.add(row.getString("numberrow")))
                .addBalanceErrorRunner(() -> errors.add("balance 2 has no account"))
                .doAction();
        assertEquals(List.of(), lines);
        assertEquals(List.of("balance 2 has no account"), errors);

        // With a null balance id, the trace values given by column drive the query, and only V2
        // has fdim1 P2. The list was already empty after the previous run, so V2 is its only
        // entry.
        new EPDMVoucherSearchService(null, Set.of("numberrow"), Set.of()).addTraceFieldValue(Map.of("fdim1", "P2"))
                .addVoucherRowAndRowFieldConsumer((fields, row) -> lines.add(row.getString("numberrow") + ":" + row.getString("dim1")))
                .doAction();
        assertEquals(List.of("V2:P2"), lines);
    }
}
