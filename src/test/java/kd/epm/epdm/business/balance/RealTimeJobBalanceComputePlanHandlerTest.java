/*
 * Tests the scheduled balance computation plan end to end against raw voucher and balance tables.
 * plan() does the seeding and leaves the plan unsaved. It saves presets of the balance model, a
 * month period type with January and February 2024 and two enabled orgs, creates both tables with
 * data, and builds a February plan filtered to ORG1. runScheduled saves the plan and dispatches
 * the handler as a scheduled job with the plan id. Each test may change the plan or the presets
 * between these two calls, then reads the computed rows, the compute log and the task result. The
 * presets field is filled by plan() so that later steps can point plan rows at those preset
 * records.
 */
package kd.epm.epdm.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.HostTest;

/** The scheduled balance plan computes ORG1's February balances from its vouchers onto January's closing balances. */
class RealTimeJobBalanceComputePlanHandlerTest extends HostTest {

    /**
     * The metric columns of the balance table; the same text with every f replaced by fbc adds a
     * second set of columns such as fbcinitialbalance and fbcendbalance.
     */
    private static final String METRICS = "finitialbalance decimal(20,2), fdebitlocal decimal(20,2), fcreditlocal decimal(20,2), "
            + "fendbalance decimal(20,2), finitialbalance_ytd decimal(20,2), fdebitlocal_ytd decimal(20,2), fcreditlocal_ytd decimal(20,2)";

    /**
     * Preset records of the balance model keyed by field name, filled by plan() and read for
     * filter and mapping rows.
     */
    private final Map<String, DynamicObject> presets = new HashMap<>();

    private DynamicObject plan() {
        // fendbalance gets label 3 and the other fields label 1; all four are declared varchar.
        for (String field : new String[]{"fentity", "faccount", "fperiod", "fendbalance"}) {
            presets.put(field, save("epdm_dm_preset", "datamodel", DataModelPresetEnum.T_EPM_BALANCE.getId(),
                    "label", field.equals("fendbalance") ? "3" : "1", "field", field, "datatype", "varchar"));
        }
        DynamicObject type = save("epml_periodtype", "number", "PT", "name", "月");
        DynamicObject outline = save("epml_periodoutline", "group", type, "periodyear", 2024, "enable", "1");
        save("epml_period", "number", "202401", "periodtype", type, "periodoutline", outline, "periodyear", 2024, "periodnumber", 1);
        DynamicObject feb = save("epml_period", "number", "202402", "periodtype", type, "periodoutline", outline,
                "periodyear", 2024, "periodnumber", 2);
        save("epml_accountorg", "number", "ORG1", "enable", "1");
        save("epml_accountorg", "number", "ORG2", "enable", "1");
        // ORG1's February vouchers debit account 1001 by 150 and credit it by 30, and credit
        // account 2001 by 80. ORG2's 999 lies outside the plan filter, and ORG1's January 7 lies
        // outside the plan period. The only stored balance is ORG1 account 1001 for January:
        // opening 400, debit 100, closing 500.
        sql("epm.epdm",
                "create table t_epm_voucher (fid bigint, fentity varchar(50), faccount varchar(50), fperiod varchar(20), "
                        + "fdebitlocal decimal(20,2), fcreditlocal decimal(20,2), fbasedebitlocal decimal(20,2), fbasecreditlocal decimal(20,2))",
                "create table t_epm_balance (fid bigint, fentity varchar(50), faccount varchar(50), fperiod varchar(20), "
                        + METRICS + ", " + METRICS.replace("f", "fbc")
                        + ", fbatchno varchar(30), fsourcetype varchar(10), fsourcesystem varchar(20), fcollecttime timestamp, fbasecurrency varchar(10))",
                "insert into t_epm_voucher values (1, 'ORG1', '1001', '202402', 100, 0, 100, 0), (2, 'ORG1', '1001', '202402', 50, 30, 50, 30), "
                        + "(3, 'ORG1', '2001', '202402', 0, 80, 0, 80), (4, 'ORG2', '1001', '202402', 999, 0, 999, 0), "
                        + "(5, 'ORG1', '1001', '202401', 7, 0, 7, 0)",
                "insert into t_epm_balance (fid, fentity, faccount, fperiod, finitialbalance, fdebitlocal, fcreditlocal, fendbalance, "
                        + "finitialbalance_ytd, fdebitlocal_ytd, fcreditlocal_ytd, fbatchno) "
                        + "values (9, 'ORG1', '1001', '202401', 400, 100, 0, 500, 400, 100, 0, 'old')");

        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("epml_balance_plan");
        plan.set("number", "BP1");
        plan.set("name", "余额计算");
        plan.set("enable", "1");
        plan.set("executeperiod", "3");
        // Start and end are both February, so the run covers one period.
        plan.set("periodstart", feb);
        plan.set("periodend", feb);
        // The single filter row limits the run to ORG1 through the fentity preset.
        DynamicObject filter = plan.getDynamicObjectCollection("filters").addNew();
        filter.set("filter_field", presets.get("fentity"));
        filter.set("filter_compare", "=");
        filter.set("filter_value", "ORG1");
        return plan;
    }

    /** Runs the plan as its schedule does (the job the schedule page binds to the plan) and returns the task id. */
    private static String runScheduled(DynamicObject plan) {
        // The plan is saved before dispatch because the job receives only its id.
        SaveServiceHelper.save(new DynamicObject[]{plan});
        JobInfo job = new JobInfo();
        job.setTaskClassname(RealTimeJobBalanceComputePlanHandler.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("scheduletask", "true");
        params.put("planId", plan.getLong("id"));
        job.setParams(params);
        return JobClient.dispatch(job);
    }

    /** The rows of a query, each as its values joined by '/' (numbers without trailing zeros). */
    private static List<String> rows(String sql) {
        // Values are joined by '/'; BigDecimal values lose trailing zeros, so 500.00 prints as
        // 500, and a null value prints as null.
        return DB.query(DBRoute.of("epm.epdm"), sql, null, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.append(i > 1 ? "/" : "").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                }
                list.add(row.toString());
            }
            return list;
        });
    }

    @Test
    void scheduledPlanComputesBalancesFromVouchersOntoThePreviousPeriod() {
        // For 1001 the opening 500 is January's closing, and February's debit 150 and credit 30
        // give 500 + 150 - 30 = 620, with year debit 100 + 150 = 250. For 2001 there is no earlier
        // row, so 0 - 80 = -80 with year debit 0.
        String taskId = runScheduled(plan());

        // account / opening / debit / credit / closing / debit of the year
        assertEquals(List.of("1001/500/150/30/620/250", "2001/0/0/80/-80/0"), rows("select faccount, finitialbalance, fdebitlocal, "
                + "fcreditlocal, fendbalance, fdebitlocal_ytd from t_epm_balance where fperiod = '202402' order by faccount"));

        // One log row for ORG1 with status C; the task result reports the plan by number, success
        // true and a finish count of 1.
        DynamicObject log = QueryServiceHelper.queryOne("epml_balance_computelog", "orgnumber,status,plan", null);
        assertEquals("ORG1", log.getString("orgnumber"));
        assertEquals("C", log.getString("status"));
        Map<String, Object> result = BalanceComputeHelper.queryPlanTask(taskId);
        Map<?, ?> planResult = (Map<?, ?>) ((Collection<?>) result.get("result")).iterator().next();
        assertEquals("BP1", planResult.get("planNumber"));
        assertEquals(true, planResult.get("success"));
        assertEquals(1, ((Number) planResult.get("finish")).intValue());
    }

    @Test
    void orgComputeThatThrowsLeavesItsLogFailedWithTheError() {
        DynamicObject plan = plan();
        // a balance model without its period field: building the org's job throws
        DeleteServiceHelper.delete("epdm_dm_preset", new QFilter("field", "=", "fperiod").toArray());

        // runScheduled returns normally; the failure is recorded only in the org's log, with
        // status D and a non-empty error text.
        runScheduled(plan);

        DynamicObject log = QueryServiceHelper.queryOne("epml_balance_computelog", "status,errorinfo", null);
        assertEquals("D", log.getString("status"));
        assertFalse(log.getString("errorinfo").isEmpty());
    }

    @Test
    void savedAsPlanCopiesTheOrgsBalancesIntoItsTargetModel() {
        DynamicObject plan = plan();
        sql("epm.epdm", "create table t_bal_copy (fid bigint, forg varchar(50), famount decimal(20,2), fscene varchar(10), "
                + "fsourcetype varchar(10), fbatchno varchar(30))");
        // The target model has fid as its only primary field; famount is decimal, fid long and the
        // other fields varchar.
        DynamicObject target = save("epdm_dm", "number", "BAL_COPY", "table", "t_bal_copy", "type", "DataModel.Table");
        Map<String, DynamicObject> tar = new HashMap<>();
        for (String field : new String[]{"fid", "forg", "famount", "fscene"}) {
            tar.put(field, save("epdm_dm_preset", "datamodel", target.getLong("id"), "mainmodel", target.getLong("id"),
                    "field", field, "datatype", field.equals("famount") ? "decimal" : field.equals("fid") ? "long" : "varchar",
                    "isprimary", field.equals("fid")));
        }
        plan.set("saveas", true);
        plan.set("tarmodel", target);
        // Each mapping is {target column, source preset field, fixed value}: forg from fentity,
        // famount from fendbalance, and fscene fixed to S1 with no source.
        String[][] mappings = {{"forg", "fentity", null}, {"famount", "fendbalance", null}, {"fscene", null, "S1"}};
        for (String[] m : mappings) {
            DynamicObject row = plan.getDynamicObjectCollection("mapping_entries").addNew();
            row.set("tar_column", tar.get(m[0]));
            row.set("src_column", m[1] == null ? null : presets.get(m[1]));
            row.set("fixed_value", m[2]);
        }

        runScheduled(plan);

        // The balances are still computed into t_epm_balance: two February rows, one per account.
        assertEquals(2, rows("select fid from t_epm_balance where fperiod = '202402'").size());
        // the org's closing balance over its accounts (620 - 80), the fixed scene, source type F (saved as)
        assertEquals(List.of("ORG1/540/S1/F"), rows("select forg, famount, fscene, fsourcetype from t_bal_copy"));
        // The org's log still ends with status C when saving to the target model.
        assertEquals("C", QueryServiceHelper.queryOne("epml_balance_computelog", "status", null).getString("status"));
    }
}
