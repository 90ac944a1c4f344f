/*
 * Tests IntegratedModeHelper.query and IntegratedModeConverter.convert on designs written as
 * lenient JSON node graphs parsed into UiData. seedTables creates the sales and organisation
 * tables on a given route. query runs a design, requires code 200 and returns columns and rows,
 * which rows() flattens into sorted, space-joined strings. The tests cover a chain of table,
 * filter, join, group and calc nodes; bracketed filters on a single table; and the job JSON built
 * for a multi-dimensional model filter.
 */
package kd.epm.epdm.business.integratedmode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.di.DISeed;
import kd.epm.epdm.common.integratedmode.IMColumn;
import kd.epm.epdm.common.integratedmode.UiData;

class IntegratedModeQueryTest extends HostTest {

    /**
     * Sales table node with three checked fields; String.format fills %s with the node's filter
     * array.
     */
    static final String SALES = "{id:'n1',name:'销售',number:'t_im_sales',aliasNumber:'JT1',type:'Table',modelType:'DataModel.Table',"
            + "table:{tableFields:[{id:'1',number:'forg',name:'组织',dataType:'varchar',fromTable:'JT1',checked:true},"
            + " {id:'2',number:'faccount',name:'科目',dataType:'varchar',fromTable:'JT1',checked:true},"
            + " {id:'3',number:'famount',name:'金额',dataType:'decimal',fromTable:'JT1',checked:true}],filters:%s}}";

    static void seedTables(String route) {
        // Seven sales rows; org D has no row in t_im_org, so an inner join on forg drops it.
        sql(route, "create table t_im_sales (forg varchar(10), faccount varchar(10), famount decimal(18,2))",
                "insert into t_im_sales values ('A','1001',100), ('A','1001',20), ('A','1002',50), ('B','1001',30),"
                        + " ('C','1001',5), ('D','1001',40), ('C','1001',60)",
                "create table t_im_org (forg varchar(10), fregion varchar(10))",
                "insert into t_im_org values ('A','East'), ('B','East'), ('C','West')");
    }

    @Test
    void designWithFilterJoinGroupAndCalcQueriesItsRows() {
        // Seeded on epm.dw here, while the single-table test seeds epm.epdm.
        seedTables("epm.dw");
        // Trace: n1 keeps account 1001 (A 100, A 20, B 30, C 5, D 40, C 60); n3 keeps amounts >
        // 10, dropping C 5; n4 joins on forg, dropping D; n5 groups by region into East 100+20+30
        // = 150, count 3, average 50, and West 60, 1, 60; n6 sets 大额 to Y only when the sum
        // exceeds 100, and doubles the sum.
        String design = "{flowNodes:[" + String.format(SALES, "[{fieldNumber:'faccount',dataType:'varchar',condition:'=',value:'1001'}]")
                + ",{id:'n2',name:'组织',number:'t_im_org',aliasNumber:'JT2',type:'Table',modelType:'DataModel.Table',table:{tableFields:["
                + "  {id:'4',number:'forg',name:'组织',dataType:'varchar',fromTable:'JT2',checked:true},"
                + "  {id:'5',number:'fregion',name:'区域',dataType:'varchar',fromTable:'JT2',checked:true}]}},"
                + "{id:'n3',aliasNumber:'JT3',type:'Filter',filter:{filters:[{fieldNumber:'famount',dataType:'decimal',condition:'>',value:'10'}]}},"
                + "{id:'n4',aliasNumber:'JT4',type:'Join',join:{joinNodeId:{node1:'n3',node2:'n2'},joinType:'Inner',"
                + "  joinFields:[{field1:'JT1_forg',field2:'JT2_forg'}],tableFields:[{id:'4',fromTable:'JT2',checked:false}]}},"
                + "{id:'n5',aliasNumber:'JT5',type:'Group',group:{groupByFields:[{id:'5',number:'fregion',name:'区域',dataType:'varchar',fromTable:'JT2',checked:true}],"
                + "  summaryFields:[{id:'3',number:'famount',name:'金额',dataType:'decimal',fromTable:'JT1',checked:true,summaryType:['Sum','Count','Average']}]}},"
                + "{id:'n6',aliasNumber:'JT6',type:'Calc',calc:{calcFields:["
                + "  {id:'c1',number:'fbig',name:'大额',dataType:'varchar',script:\"IF(famountsum > 100, 'Y', 'N')\"},"
                + "  {id:'c2',number:'fdouble',name:'两倍',dataType:'decimal',script:'famountsum * 2'}]}}],"
                + "flowEdges:[{id:'e1',source:'n1',target:'n3'},{id:'e2',source:'n3',target:'n4'},{id:'e3',source:'n2',target:'n4'},"
                + "{id:'e4',source:'n4',target:'n5'},{id:'e5',source:'n5',target:'n6'}]}";

        Tuple<List<IMColumn>, List<JSONObject>> result = query(design);

        // Group summaries are named field(sum), field(count) and field(div) for Average, followed
        // by the calc fields.
        assertEquals(List.of("区域", "金额(sum)", "金额(count)", "金额(div)", "大额", "两倍"),
                result.item1.stream().map(IMColumn::getName).collect(Collectors.toList()));
        assertEquals(List.of("East 150 3 50 Y 300", "West 60 1 60 N 120"), rows(result));
    }

    @Test
    void singleTableDesignAppliesBracedFilters() {
        seedTables("epm.epdm");
        // faccount = 1001 and (forg = B or famount >= 60)
        String design = "{flowNodes:[" + String.format(SALES, "[{fieldNumber:'faccount',dataType:'varchar',condition:'=',value:'1001',logic:'and'},"
                + "{fieldNumber:'forg',dataType:'varchar',condition:'=',value:'B',logic:'or',bracesLeft:'('},"
                + "{fieldNumber:'famount',dataType:'decimal',condition:'>=',value:'60',bracesRight:')'}]") + "]}";

        Tuple<List<IMColumn>, List<JSONObject>> result = query(design);

        assertEquals(List.of("组织", "科目", "金额"), result.item1.stream().map(IMColumn::getName).collect(Collectors.toList()));
        // Among the 1001 rows, forg = B keeps B 30 and famount >= 60 keeps A 100 and C 60; A 20, C
        // 5 and D 40 fail both.
        assertEquals(List.of("A 1001 100", "B 1001 30", "C 1001 60"), rows(result));
    }

    @Test
    void multiDimensionalTableFilterTakesEachMemberOfAnInList() {
        DISeed.emrModel();
        // The in value separates members with a newline, written as the JSON escape \n.
        String design = "{flowNodes:[{id:'n1',aliasNumber:'JT1',type:'Table',modelType:'DataModel.Struct',memo:{modelId:'5',bizModelId:'8'},"
                + "table:{tableFields:[],filters:[{fieldNumber:'Entity',condition:'in',value:'E01\\nE02'}]}}]}";

        JSONObject job = IntegratedModeConverter.convert(JSON.parseObject(design, UiData.class), new HashMap<>(), null);

        JSONObject source = job.getJSONObject("input").getJSONArray("sources").getJSONObject(0);
        // The converter splits that value into one list entry per member under cfg.filters, keyed
        // by the field number.
        assertEquals(List.of("E01", "E02"), source.getJSONObject("params").getJSONObject("cfg").getJSONObject("filters").get("Entity"));
    }

    private static Tuple<List<IMColumn>, List<JSONObject>> query(String design) {
        EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> response =
                IntegratedModeHelper.query(JSON.parseObject(design, UiData.class), null, 100, null);
        // Any code other than 200 fails with the response message.
        assertEquals(200, response.getCode(), response.getMessage());
        return response.getData();
    }

    /** Each row as its column values (numbers without trailing zeros), sorted. */
    private static List<String> rows(Tuple<List<IMColumn>, List<JSONObject>> result) {
        return result.item2.stream().map(r -> result.item1.stream().map(c -> {
            Object v = r.get(c.getCode());
            // stripTrailingZeros alone would print 300 as 3E+2, so toPlainString keeps plain
            // digits, and 150.00 becomes "150"; sorting makes the comparison independent of row
            // order.
            return v instanceof Number ? new java.math.BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : String.valueOf(v);
        }).collect(Collectors.joining(" "))).sorted().collect(Collectors.toList());
    }
}
