/*
 * Builds an OLAP quota detail from JSON, runs it against a stored cube and checks the aggregated
 * rows. Dims become the grouping columns, and each dim's include and exclude member lists limit
 * it. filterDims restrict rows without grouping them. Values come back under the lowercased dim
 * numbers and a method-prefixed measure such as sum_fmoney. Removing a dim from the parsed detail
 * also removes its member limits.
 */
package kd.epm.epdm.business.quota.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.relation.RdOlapStore;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.di.DISeed;
import kd.epm.epdm.business.quota.model.OlapDetail;

class QuotaOlapQueryServiceTest extends HostTest {

    /**
     * Looks up the id of each member number and joins entries of the form {"id":...,"scope":10}
     * with commas, for embedding in a JSON array.
     */
    private static String member(String... numbers) {
        StringBuilder json = new StringBuilder();
        for (String number : numbers) {
            long id = QueryServiceHelper.queryOne("epbs_member", "id", new QFilter("number", "=", number).toArray()).getLong("id");
            json.append(json.length() == 0 ? "" : ",").append("{\"id\":").append(id).append(",\"scope\":10}");
        }
        return json.toString();
    }

    @Test
    void olapQuotaSumsTheCubeByItsDimsWithinTheIncludedMembers() {
        DISeed.emrModel();
        RdOlapStore.save("CUBE01", List.of("Year", "Period", "Entity", "Account"), List.of("fmoney"), Arrays.asList(
                new Object[]{"FY2024", "M01", "E01", "6001", new BigDecimal("100")},
                new Object[]{"FY2024", "M01", "E01", "6002", new BigDecimal("40")},
                new Object[]{"FY2024", "M02", "E01", "6001", new BigDecimal("20")},
                new Object[]{"FY2024", "M01", "E02", "6001", new BigDecimal("7")},
                new Object[]{"FY2024", "M01", "E02", "6003", new BigDecimal("900")},
                new Object[]{"FY2023", "M01", "E01", "6001", new BigDecimal("5000")}), false);
        // Account includes 6001 to 6003 but excludes 6003, and Year is limited to FY2024 without
        // being grouped.
        String detail = "{\"app\":\"emr\",\"modelId\":5,\"bizModelId\":8,\"modelNumber\":\"EMR01\",\"bizModelNumber\":\"BM01\","
                + "\"gmethod\":\"SUM\",\"expression\":\"fmoney\",\"dims\":[{\"dimNumber\":\"Entity\"},"
                + "{\"dimNumber\":\"Account\",\"includeMembers\":[" + member("6001", "6002", "6003") + "],"
                + "\"excludeMembers\":[" + member("6003") + "]}],"
                + "\"filterDims\":[{\"dimNumber\":\"Year\",\"includeMembers\":[" + member("FY2024") + "]}]}";
        OlapDetail olapDetail = QuotaOlapQueryService.get().getQuotaDetail(detail);

        List<Map<String, Object>> rows = QuotaOlapQueryService.get().queryData(olapDetail);

        Map<String, BigDecimal> sums = new TreeMap<>();
        rows.forEach(r -> sums.put(r.get("entity") + "/" + r.get("account"), new BigDecimal(r.get("sum_fmoney").toString())));
        // E01/6001 sums 100 for M01 and 20 for M02 into 120, because Period is not grouped. The
        // 900 for 6003 is excluded, and the FY2023 row is filtered out.
        assertEquals(Map.of("E01/6001", new BigDecimal("120"), "E01/6002", new BigDecimal("40"), "E02/6001", new BigDecimal("7")), sums);

        OlapDetail maxByEntity = QuotaOlapQueryService.get().getQuotaDetail(detail.replace("SUM", "MAX"));
        // Removing the Account dim also drops its exclusion, so E02's maximum is 900 from account
        // 6003. E01's maximum is 100, the largest of 100, 40 and 20. The FY2023 5000 is still
        // filtered out.
        maxByEntity.getDims().remove(1);
        Map<String, BigDecimal> maxima = new TreeMap<>();
        QuotaOlapQueryService.get().queryData(maxByEntity).forEach(r -> maxima.put((String) r.get("entity"), new BigDecimal(r.get("max_fmoney").toString())));
        assertEquals(Map.of("E01", new BigDecimal("100"), "E02", new BigDecimal("900")), maxima);

        // The regex cuts from filterDims to the end and closes the object again. With no filter
        // dims and only Entity left, queryData returns null.
        OlapDetail unfiltered = QuotaOlapQueryService.get().getQuotaDetail(detail.replaceAll(",\"filterDims\".*", "}"));
        unfiltered.setFilterDims(new java.util.ArrayList<>());
        unfiltered.getDims().remove(1);
        assertNull(QuotaOlapQueryService.get().queryData(unfiltered));
    }
}
