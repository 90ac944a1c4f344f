/*
 * Tests EPDMETLTaskHelper.viewData and EtlDataViewHelper, which preview rows of an ETL task's
 * source table. viewData opens the epdm_etl_data_view form and hands it headers, link id, data
 * model id, fields, where and order as custom parameters. The first test feeds those same
 * parameters back into select to run the preview query. The others cover the errors select raises
 * for an unsupported link type or a missing table, and the rewriting of a view name into its
 * stored SQL.
 */
package kd.epm.epdm.business.etl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.HostTest;

class EtlDataViewHelperTest extends HostTest {

    @Test
    @SuppressWarnings("unchecked")
    void viewDataPreviewsTheFilteredSortedSourceRows() {
        // Amounts 5, 30 and 20: the filter famount > 10 below keeps B and C, and DESC order puts B
        // (30) before C (20).
        sql("epm.epdm", "create table t_etl_sales (fnumber varchar(20), famount decimal(10,2), fnote varchar(20))",
                "insert into t_etl_sales values ('A', 5, 'x'), ('B', 30, 'y'), ('C', 20, 'z')");
        // A link of database_type "self" lets select read t_etl_sales from the epm.epdm route
        // where it was just created.
        DynamicObject link = save("isc_database_link", "number", "epdm_epml", "name", "EPDM", "database_type", "self", "enable", true);
        DynamicObject dm = save("epdm_dm", "number", "t_etl_sales", "type", save("iscx_resource_type", "number", "DataModel.Table"));

        FormDataModel model = new FormDataModel("epdm_etl_task");
        model.setValue("optstep", 0);
        model.setValue("sourcetype", "table");
        model.setValue("datamodesrc", dm);
        model.setValue("linksrc", link);
        // Only fnumber gets a label; famount has none, so its header falls back to the field name.
        DynamicObject f1 = model.getEntryEntity("result_fields").addNew();
        f1.set("field_name", "fnumber");
        f1.set("field_label", "编码");
        model.getEntryEntity("result_fields").addNew().set("field_name", "famount");
        DynamicObject filter = model.getEntryEntity("filters").addNew();
        filter.set("filter_column", "famount");
        filter.set("filter_compare", ">");
        filter.set("filter_value_fixed", "10");
        filter.set("filter_type", "long");
        filter.set("isvar", false);
        DynamicObject order = model.getEntryEntity("order_by_fields").addNew();
        order.set("sort_field", "famount");
        order.set("sort_mode", "DESC");
        FormView view = new FormView(new FormShowParameter(), model);
        // An empty plugin bound to the view is enough for viewData to open a form through it.
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);

        EPDMETLTaskHelper.viewData(plugin, view, model);

        // The preview form is the first form the view was asked to show.
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epdm_etl_data_view", shown.getFormId());
        Map<String, Object> p = shown.getCustomParams();
        assertEquals(List.of("编码", "famount"), p.get("headers"));
        // Reruns the preview query from exactly the parameters the form received.
        List<Map<String, Object>> rows = EtlDataViewHelper.select((Long) p.get("dblink"), (Long) p.get("datamodel"),
                (Map<String, Integer>) p.get("fields"), (String) p.get("where"), (String) p.get("order"));
        assertEquals(2, rows.size());
        assertEquals("B", rows.get(0).get("fnumber"));
        assertEquals("C", rows.get(1).get("fnumber"));
        // Each row holds only the two selected columns; fnote is left out.
        assertEquals(2, rows.get(0).size());
    }

    @Test
    void selectRefusesUnknownLinkTypesAndMissingTables() {
        DynamicObject dm = save("epdm_dm", "number", "t_none", "type", save("iscx_resource_type", "number", "DataModel.Table"));
        DynamicObject odd = save("isc_database_link", "number", "odd", "database_type", "Excel");
        DynamicObject self = save("isc_database_link", "number", "epdm_epml", "database_type", "self");
        KDBizException e1 = assertThrows(KDBizException.class,
                () -> EtlDataViewHelper.select(odd.getLong("id"), dm.getLong("id"), null, "", ""));
        // Excel links cannot be previewed; the message quotes both the type and the number.
        assertEquals("数据源“Excel”（odd）不支持数据预览。", e1.getMessage());
        KDBizException e2 = assertThrows(KDBizException.class,
                () -> EtlDataViewHelper.select(self.getLong("id"), dm.getLong("id"), null, "", ""));
        // A self link passes the type check, and the lookup of t_none then fails.
        assertEquals("数据预览失败：”t_none”表/视图在当前连接配置中不存在。", e2.getMessage());
    }

    @Test
    void aViewIsQueriedThroughItsSqlWhereverItsNameStandsAsTheTable() {
        sql("epm.epdm", "create table t_etl_order (fid int, v_order_no varchar(10))", "insert into t_etl_order values (1, 'N1')");
        DynamicObject view = save("epdm_dm", "number", "v_order", "type", save("iscx_resource_type", "number", "DataModel.View"),
                "details_tag", "{\"sql\":\"select fid, v_order_no from t_etl_order\"}");

        // The last argument names the table to replace: v_order in the statement is swapped for
        // the view's SQL from details_tag, so the query reads t_etl_order.
        String sql = EtlDataViewHelper.buildSQLByView(view, "SELECT v_order.fid, v_order_no FROM v_order", "v_order");

        // The rewritten SQL returns the single seeded row as "1|N1".
        assertEquals("1|N1", DB.query(DBRoute.of("epm.epdm"), sql, null, rs -> rs.next() ? rs.getInt(1) + "|" + rs.getString(2) : ""));
    }
}
