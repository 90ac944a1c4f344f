package kd.epm.epdm.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.HostTest;

class RealTimeJobBalanceComputePlanHandlerTest extends HostTest {

    private static final String METRICS = "finitialbalance decimal(20,2), fdebitlocal decimal(20,2), fcreditlocal decimal(20,2), "
            + "fendbalance decimal(20,2), finitialbalance_ytd decimal(20,2), fdebitlocal_ytd decimal(20,2), fcreditlocal_ytd decimal(20,2)";

    @Test
    void scheduledPlanComputesBalancesFromVouchersOntoThePreviousPeriod() {
        DynamicObject fentity = null;
        for (String dim : new String[]{"fentity", "faccount", "fperiod"}) {
            DynamicObject preset = save("epdm_dm_preset", "datamodel", DataModelPresetEnum.T_EPM_BALANCE.getId(), "label", "1",
                    "field", dim, "datatype", "varchar");
            fentity = fentity == null ? preset : fentity;
        }
        DynamicObject type = save("epml_periodtype", "number", "PT", "name", "月");
        DynamicObject outline = save("epml_periodoutline", "group", type, "periodyear", 2024, "enable", "1");
        save("epml_period", "number", "202401", "periodtype", type, "periodoutline", outline, "periodyear", 2024, "periodnumber", 1);
        DynamicObject feb = save("epml_period", "number", "202402", "periodtype", type, "periodoutline", outline,
                "periodyear", 2024, "periodnumber", 2);
        save("epml_accountorg", "number", "ORG1", "enable", "1");
        save("epml_accountorg", "number", "ORG2", "enable", "1");

        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("epml_balance_plan");
        plan.set("number", "BP1");
        plan.set("name", "余额计算");
        plan.set("enable", "1");
        plan.set("executeperiod", "3");
        plan.set("periodstart", feb);
        plan.set("periodend", feb);
        DynamicObject filter = plan.getDynamicObjectCollection("filters").addNew();
        filter.set("filter_field", fentity);
        filter.set("filter_compare", "=");
        filter.set("filter_value", "ORG1");
        SaveServiceHelper.save(new DynamicObject[]{plan});

        sql("epm.epdm",
                "create table t_epm_voucher (fid bigint, fentity varchar(50), faccount varchar(50), fperiod varchar(20), "
                        + "fdebitlocal decimal(20,2), fcreditlocal decimal(20,2), fbasedebitlocal decimal(20,2), fbasecreditlocal decimal(20,2))",
                "create table t_epm_balance (fid bigint, fentity varchar(50), faccount varchar(50), fperiod varchar(20), "
                        + METRICS + ", " + METRICS.replace("f", "fbc") + ", fbatchno varchar(30), fsourcetype varchar(10), fsourcesystem varchar(20), fcollecttime timestamp, fbasecurrency varchar(10))",
                "insert into t_epm_voucher values (1, 'ORG1', '1001', '202402', 100, 0, 100, 0), (2, 'ORG1', '1001', '202402', 50, 30, 50, 30), "
                        + "(3, 'ORG1', '2001', '202402', 0, 80, 0, 80), (4, 'ORG2', '1001', '202402', 999, 0, 999, 0), "
                        + "(5, 'ORG1', '1001', '202401', 7, 0, 7, 0)",
                "insert into t_epm_balance (fid, fentity, faccount, fperiod, finitialbalance, fdebitlocal, fcreditlocal, fendbalance, "
                        + "finitialbalance_ytd, fdebitlocal_ytd, fcreditlocal_ytd, fbatchno) "
                        + "values (9, 'ORG1', '1001', '202401', 400, 100, 0, 500, 400, 100, 0, 'old')");

        JobInfo job = new JobInfo();
        job.setTaskClassname(RealTimeJobBalanceComputePlanHandler.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("scheduletask", "true");
        params.put("planId", plan.getLong("id"));
        job.setParams(params);
        String taskId = JobClient.dispatch(job);

        List<Map<String, Object>> rows = DB.query(DBRoute.of("epm.epdm"),
                "select faccount, finitialbalance, fdebitlocal, fcreditlocal, fendbalance, fdebitlocal_ytd from t_epm_balance "
                        + "where fperiod = '202402' order by faccount", null, rs -> {
                    List<Map<String, Object>> list = new java.util.ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> row = new HashMap<>();
                        for (int i = 1; i <= 6; i++) {
                            row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        }
                        list.add(row);
                    }
                    return list;
                });
        assertEquals(2, rows.size());
        assertAmounts(rows.get(0), "1001", 500, 150, 30, 620, 250);
        assertAmounts(rows.get(1), "2001", 0, 0, 80, -80, 0);

        DynamicObject log = QueryServiceHelper.queryOne("epml_balance_computelog", "orgnumber,status,plan", null);
        assertEquals("ORG1", log.getString("orgnumber"));
        assertEquals("C", log.getString("status"));
        Map<String, Object> result = BalanceComputeHelper.queryPlanTask(taskId);
        Map<?, ?> planResult = (Map<?, ?>) ((Collection<?>) result.get("result")).iterator().next();
        assertEquals("BP1", planResult.get("planNumber"));
        assertEquals(true, planResult.get("success"));
        assertEquals(1, ((Number) planResult.get("finish")).intValue());
    }

    private static void assertAmounts(Map<String, Object> row, String account, int initial, int debit, int credit, int end, int ytdDebit) {
        assertEquals(account, row.get("faccount"));
        assertEquals(0, new BigDecimal(initial).compareTo((BigDecimal) row.get("finitialbalance")), account + " initial");
        assertEquals(0, new BigDecimal(debit).compareTo((BigDecimal) row.get("fdebitlocal")), account + " debit");
        assertEquals(0, new BigDecimal(credit).compareTo((BigDecimal) row.get("fcreditlocal")), account + " credit");
        assertEquals(0, new BigDecimal(end).compareTo((BigDecimal) row.get("fendbalance")), account + " end");
        assertEquals(0, new BigDecimal(ytdDebit).compareTo((BigDecimal) row.get("fdebitlocal_ytd")), account + " ytd debit");
    }
}
