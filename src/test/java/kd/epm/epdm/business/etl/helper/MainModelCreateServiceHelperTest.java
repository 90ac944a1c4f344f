/*
 * Tests the physical-table side of data models and the reverse registration of a table as a
 * resource. The table is created from preset field rows and checked for data, then fields are
 * added, deleted and modified, an index is created and the table is dropped. A reverse call
 * registers a table as a resource, and a later call rereads the resource's fields from the live
 * table. Helpers seed a model with three presets and read column metadata through the data source
 * of route epm.epdm.
 */
package kd.epm.epdm.business.etl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epdm.business.HostTest;

class MainModelCreateServiceHelperTest extends HostTest {

    private static final String LINK = "epdm_epml";
    private static final String ROUTE = "epm.epdm";

    /**
     * Seeds a "self" link and a model whose table is t_demo, with presets ordered by dseq; fid is
     * the only primary column. Returns the model's primary key.
     */
    private static long model() {
        save("isc_database_link", "number", LINK, "name", "EPDM", "database_type", "self");
        long id = (Long) save("epdm_dm", "number", "demo", "name", "演示", "table", "t_demo", "type", "DataModel.Table").getPkValue();
        save("epdm_dm_preset", "mainmodel", id, "field", "fid", "datatype", "long", "isprimary", true, "dseq", 1);
        save("epdm_dm_preset", "mainmodel", id, "field", "fnumber", "datatype", "varchar", "datalen", 20, "dseq", 2);
        save("epdm_dm_preset", "mainmodel", id, "field", "famount", "datatype", "decimal", "dseq", 3);
        return id;
    }

    private static AbsDataSource ds() {
        return EpbsDataSourceFactory.getDataSource(ROUTE, true);
    }

    /**
     * Looks up one column's declared length from the table metadata; orElseThrow fails the test if
     * the column does not exist.
     */
    private static long length(String column) {
        return DbMetaDataUtils.fieldInfoList(ds(), "t_demo").stream().filter(f -> f.getFieldName().equals(column))
                .findFirst().orElseThrow().getDataLength();
    }

    @Test
    void modelTableAndFieldsAreCreatedAlteredAndDropped() {
        long id = model();

        // Columns are created in dseq order with fid as the primary key, and the model row's
        // tableexists flag is set.
        MainModelCreateServiceHelper.createTable(id, LINK, ROUTE, null);
        assertEquals(List.of("fid", "fnumber", "famount"), DbMetaDataUtils.columnList(ds(), "t_demo"));
        assertEquals(List.of("fid"), DbMetaDataUtils.primaryKeys(ds(), "t_demo"));
        assertTrue(BusinessDataServiceHelper.loadSingle(id, "epdm_dm").getBoolean("tableexists"));
        // An empty table reads 0, and the same call reads 1 after one row is inserted.
        assertEquals(0, MainModelCreateServiceHelper.hasData(id, null, LINK, ROUTE));
        sql(ROUTE, "insert into t_demo (fid, fnumber) values (1, 'A')");
        assertEquals(1, MainModelCreateServiceHelper.hasData(id, null, LINK, ROUTE));

        // The new varchar column gets a default value, and adding it also writes a preset row for
        // fnote.
        MainModelFieldServiceHelper.add(id, LINK, ROUTE, List.of(Map.of("field", "fnote", "datatype", "varchar",
                "datalen", 30, "defvalue", "n/a")), true);
        // The row inserted before the column existed reads the default "n/a".
        assertEquals("n/a", sqlValue("select fnote from t_demo"));
        assertTrue(QueryServiceHelper.exists("epdm_dm_preset", new QFilter[]{new QFilter("field", "=", "fnote")}));

        // Deleting a column fails with a rebuild error while the table holds rows; after the rows
        // are removed, the same delete succeeds.
        KDBizException withData = assertThrows(KDBizException.class,
                () -> MainModelFieldServiceHelper.delete(id, LINK, ROUTE, Set.of("fnote")));
        assertEquals("重建数据表字段失败。", withData.getMessage());
        sql(ROUTE, "delete from t_demo");
        MainModelFieldServiceHelper.delete(id, LINK, ROUTE, Set.of("fnote"));
        assertEquals(List.of("fid", "fnumber", "famount"), DbMetaDataUtils.columnList(ds(), "t_demo"));

        // Modifying fnumber's length from 20 to 50 is applied to the live column.
        MainModelFieldServiceHelper.modify(id, LINK, ROUTE, true, List.of(Map.of("field", "fnumber", "datatype", "varchar", "datalen", 50)));
        assertEquals(50, length("fnumber"));

        // For model "demo" and column fnumber, the returned index name is "demo_n".
        assertEquals("demo_n", MainModelCreateServiceHelper.createIndexOnly(id, LINK, ROUTE, List.of("fnumber")));
        // A column absent from t_demo is refused, and the message names both the column and the
        // table.
        KDBizException noColumn = assertThrows(KDBizException.class,
                () -> MainModelCreateServiceHelper.createIndexOnly(id, LINK, ROUTE, List.of("fother")));
        assertEquals("字段“fother”在数据表“t_demo”中不存在。", noColumn.getMessage());

        MainModelCreateServiceHelper.dropTable("t_demo", LINK, ROUTE);
        // After the drop, the metadata lists no columns, and hasData reads 0 instead of failing.
        assertTrue(DbMetaDataUtils.columnList(ds(), "t_demo").isEmpty());
        assertEquals(0, MainModelCreateServiceHelper.hasData(id, null, LINK, ROUTE));
    }

    @Test
    void iscReverseCreatesTheResourceThenRereadsItFromTheTable() {
        long id = model();
        DynamicObject catalog = save("iscx_catalog", "number", "common", "name", "常用", "type", "Common");
        // Preset entries are loaded in dseq order; that order becomes the resource's field order.
        List<DynamicObject> entries = List.of(BusinessDataServiceHelper.load("epdm_dm_preset", "field,datatype,content,isprimary",
                new QFilter[]{new QFilter("mainmodel", "=", id)}, "dseq"));
        long resId = 4242L;

        // With the first flag true, a resource is created under the given id. Its number joins the
        // table and the route with "@", and its fields are taken from the entries.
        MainModelCreateServiceHelper.iscReverse(true, "t_demo", Map.of("zh_CN", "演示"), catalog, "演示", entries, resId, false, "epm", null);

        DynamicObject res = BusinessDataServiceHelper.loadSingle(resId, "epdm_dm");
        assertEquals("t_demo@epm.epdm", res.getString("number"));
        assertEquals("fid,fnumber,famount", fields(res));

        MainModelCreateServiceHelper.createTable(id, LINK, ROUTE, null);
        // Adds a column directly in SQL, so only a reread of the live table can report it.
        sql(ROUTE, "alter table t_demo add column fextra int");
        // The rereading call in the next step works through a link numbered "self", so one is
        // saved first.
        save("isc_database_link", "number", "self", "database_type", "self");
        // With the first flag false and the resource id passed last, the existing resource is
        // refreshed from the real table, and fextra now appears after the preset fields.
        MainModelCreateServiceHelper.iscReverse(false, "t_demo", Map.of("zh_CN", "演示"), catalog, "演示", entries, null, true, "epm", resId);

        assertEquals("fid,fnumber,famount,fextra", fields(BusinessDataServiceHelper.loadSingle(resId, "epdm_dm")));
    }

    /**
     * Joins the field names from the resource's model details "fields" array with commas, keeping
     * array order.
     */
    private static String fields(DynamicObject res) {
        JSONArray fields = ModelUtils.getDataModelDetails(res).getJSONArray("fields");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(fields.getJSONObject(i).getString("field"));
        }
        return sb.toString();
    }

    private static Object sqlValue(String sql) {
        // Returns the first column of the first row, or null when the query returns no rows.
        return ds().query(sql, null, rs -> rs.next() ? rs.getObject(1) : null);
    }
}
