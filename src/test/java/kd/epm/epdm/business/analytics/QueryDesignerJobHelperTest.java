package kd.epm.epdm.business.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EPDMGroup;
import kd.epm.epdm.business.HostTest;

class QueryDesignerJobHelperTest extends HostTest {

    @Test
    void groupedQueryRunsAsComputeJob() {
        QueryDesignerControlHelperTest.seedSalesModel();
        EPDMDataRequest request = new EPDMDataRequest();
        request.setModel(String.valueOf(QueryDesignerControlHelperTest.MODEL));
        request.setFilters(List.of(new EPDMFilter("faccount", "=", "1001")));
        EPDMGroup group = new EPDMGroup("forg", "famount", "SUM");
        group.getFieldContentMap().put("famount", "金额");
        request.setGroup(group);

        List<Map<String, Object>> rows = QueryDesignerJobHelper.executeJob(request, "t_sales");

        Map<Object, String> sums = new TreeMap<>();
        rows.forEach(r -> sums.put(r.get("组织"), ((BigDecimal) r.get("sum_famount")).stripTrailingZeros().toPlainString()));
        assertEquals(Map.of("A", "120", "B", "30", "C", "5"), sums);
    }
}
