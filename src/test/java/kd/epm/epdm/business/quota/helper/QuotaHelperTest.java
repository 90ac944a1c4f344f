/*
 * Exercises quota storage, trial calculation of a quota from its SQL detail, and SQL analysis. A
 * quota is saved under an id with a JSON detail that names a database link, an aggregate, a field,
 * an expression, filters and an optional numeric format. getCalculateRes runs that detail and
 * returns the rows together with a column alias map. analyzeSql splits a statement into table
 * aliases and select fields, and countAtValues counts the @ route suffixes.
 */
package kd.epm.epdm.business.quota.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.quota.model.SqlAnalysisResult;

class QuotaHelperTest extends HostTest {

    @Test
    void savedQuotaIsTrialCalculatedFromItsSql() {
        // Three rows are from 2024 (two for O1, one for O2) and one O1 row is from 2023, which the
        // fyear filter must drop.
        sql("epm.epdm", "create table t_sales (forg varchar(10), fyear varchar(4), famount decimal(18,2))",
                "insert into t_sales values ('O1', '2024', 1200), ('O1', '2024', 330), ('O2', '2024', 50000), ('O1', '2023', 7)");
        DynamicObject link = save("isc_database_link", "number", "epdm_epml", "database_type", "self");
        // The numeric format scales by a hundred and keeps one decimal place, with no separators.
        Map<String, Object> detail = map("databaselink", link.getLong("id"), "gmethod", "SUM", "gfield", "famount",
                "expression", "select famount as amt, forg, fyear from t_sales",
                "sqlfilter", List.of(map("filedtype", "text", "comparetype", "=", "conditiontype", "and", "alias", "fyear", "comparevalue", "2024")),
                "numericFormat", map("unit", "百", "decimalplaces", 1, "separatorThousand", false, "separatorTenthousand", false));
        DynamicObject quota = BusinessDataServiceHelper.newDynamicObject("epdm_quota");
        quota.set("number", QuotaHelper.get().createQuotaNumber());
        quota.set("name", "销售额");
        quota.set("status", "1");
        // Saving twice under id 77 updates a single quota, so getQuota returns the second name.
        QuotaHelper.get().saveQuota(77L, quota, JSON.toJSONString(detail));
        quota.set("name", "年销售额");
        QuotaHelper.get().saveQuota(77L, quota, JSON.toJSONString(detail));

        assertEquals("年销售额", QuotaHelper.get().getQuota(77L).getString("name"));
        assertTrue(QuotaHelper.get().getQuota(77L).getString("number").startsWith("EPDM_DSCATEGORY-"));
        // Each call yields a new number.
        assertNotEquals(QuotaHelper.get().createQuotaNumber(), QuotaHelper.get().createQuotaNumber());
        assertEquals("SUM", QuotaHelper.get().getDetail(77L).get("gmethod"));

        Pair<List<Map<String, Object>>, Map<String, String>> res = QuotaHelper.get().getCalculateRes(77L);
        Map<String, BigDecimal> amounts = new TreeMap<>();
        for (Map<String, Object> row : res.p1) {
            // Each row is copied into a case-insensitive map, so lookups work whatever case the
            // result columns come back in.
            Map<String, Object> r = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            r.putAll(row);
            amounts.put(r.get("forg") + "/" + r.get("fyear"), (BigDecimal) r.get("amt"));
        }
        // O1 in 2024 is 1200 + 330 = 1530, which shown in hundreds with one place is 15.3. O2 is
        // 50000 / 100 = 500.0. The 2023 row is filtered out.
        assertEquals(Map.of("O1/2024", new BigDecimal("15.3"), "O2/2024", new BigDecimal("500.0")), amounts);
        assertEquals(Map.of("amt", "amt", "forg", "forg", "fyear", "fyear"), res.p2);
        // No quota exists under 78, so no rows come back.
        assertEquals(0, QuotaHelper.get().getCalculateRes(78L).p1.size());
    }

    @Test
    void quotaSelectingOnlyTheSummedFieldIsTrialCalculatedAsOneRow() {
        sql("epm.epdm", "create table t_sales (famount decimal(18,2))", "insert into t_sales values (1200), (330)");
        DynamicObject link = save("isc_database_link", "number", "epdm_epml", "database_type", "self");
        Map<String, Object> detail = map("databaselink", link.getLong("id"), "gmethod", "SUM", "gfield", "famount",
                "expression", "select famount as amt from t_sales", "sqlfilter", List.of());
        DynamicObject quota = BusinessDataServiceHelper.newDynamicObject("epdm_quota");
        quota.set("number", QuotaHelper.get().createQuotaNumber());
        quota.set("name", "销售额");
        QuotaHelper.get().saveQuota(77L, quota, JSON.toJSONString(detail));

        // With no group columns, the two rows sum into one row of 1530.00. The column's two
        // decimal places are kept because no format is set.
        assertEquals(List.of(Map.of("amt", new BigDecimal("1530.00"))), QuotaHelper.get().getCalculateRes(77L).p1);
    }

    @Test
    void sqlAnalysisFindsTablesAndFieldSources() {
        SqlAnalysisResult r = QuotaHelper.get().analyzeSql(
                "select a.forg, sum(a.famount) as amt, b.fname from t_sales a join t_org b on a.forg = b.fnumber@epm.epdm group by a.forg, b.fname", 0L);
        assertTrue(r.isValid());
        // Tables are keyed by alias in statement order, and the @epm.epdm suffix does not end up
        // in b's table name.
        assertEquals(List.of("a", "b"), List.copyOf(r.getTables().keySet()));
        assertEquals("t_org", r.getTables().get("b").getTableName());
        // Only plain columns count as queried: forg is listed for a, but famount, which is used
        // inside sum, is not.
        assertEquals(java.util.Set.of("forg"), r.getTables().get("a").getQueriedFields());
        // Select field 1 is the sum expression, which is flagged as needing an alias.
        assertTrue(r.getSelectFields().get(1).isRequiresAlias());
        assertEquals("b", r.getSelectFields().get(2).getSourceTable());
        assertFalse(QuotaHelper.get().analyzeSql("select from where", 0L).isValid());
        // Suffixes are counted per route, so two references to epm.epdm give 2.
        assertEquals(Map.of("epm.epdm", 2), QuotaHelper.countAtValues("select x from t@epm.epdm join u@epm.epdm"));
    }
}
