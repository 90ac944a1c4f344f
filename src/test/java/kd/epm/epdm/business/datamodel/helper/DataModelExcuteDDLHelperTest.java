/*
 * Runs DataModelExcuteDDLHelper over table and view models and checks the tables it builds and the
 * errors it reports. In the first test, one call creates the keyed model's table and marks its
 * main model as having a table. The same call reports errors for a model without a primary key and
 * for a view. After a field is added, a second run alters the table, and a run with no changes is
 * refused. In the second test, a mixed-case field is added to a table created beforehand.
 */
package kd.epm.epdm.business.datamodel.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epdm.business.HostTest;

/** DDL of data table models: the table is created from the model's fields, then altered when fields are added. */
class DataModelExcuteDDLHelperTest extends HostTest {

    private static List<String> columns(String table) {
        // An absent table yields an empty list instead of a query error.
        if (!DB.exitsTable(DBRoute.of("epm.epdm"), table)) {
            return List.of();
        }
        // where 1 = 0 returns no rows but full result metadata, so the column names come back in
        // table order, lowercased.
        return DB.query(DBRoute.of("epm.epdm"), "select * from " + table + " where 1 = 0", null, rs -> {
            List<String> out = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                out.add(rs.getMetaData().getColumnName(i).toLowerCase());
            }
            return out;
        });
    }

    /**
     * Saves two epdm_dm records, a resource with resId numbered by the table name and a main model
     * with mainId that holds the table; each field row links to both. doDDl is given the resource
     * ids.
     */
    private static void model(long resId, long mainId, String table, String type, Object[]... fields) {
        save("epdm_dm", "id", resId, "number", table, "name", table, "type", type);
        save("epdm_dm", "id", mainId, "number", "dm_" + table, "table", table, "type", type, "catalog", 1L);
        for (Object[] f : fields) {
            save("epdm_dm_preset", "datamodel", resId, "mainmodel", mainId, "field", f[0], "datatype", f[1], "datalen", 20,
                    "isprimary", f[2], "content", f[0]);
        }
    }

    private static List<String> errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).toList();
    }

    @Test
    void createsTheModelTableThenAddsNewFieldsAndRefusesWhatCannotBeDone() {
        save("isc_database_link", "number", "epdm_epml", "name", "EPDM", "database_type", "self");
        model(301L, 401L, "t_ddl_sales", "DataModel.Table", new Object[]{"fid", "long", true}, new Object[]{"fnumber", "varchar", false});
        model(302L, 402L, "t_ddl_nokey", "DataModel.Table", new Object[]{"fnumber", "varchar", false});
        model(303L, 403L, "v_ddl_view", "DataModel.View", new Object[]{"fid", "long", true});
        DataModelExcuteDDLHelper ddl = new DataModelExcuteDDLHelper(true);

        // All three models run in one call; 301's table is still created while 302 and 303 only
        // produce errors.
        OperationResult first = ddl.doDDl(List.of(301L, 302L, 303L), "epdm_epml", new DataModelMsErHelper());

        assertEquals(List.of("fid", "fnumber"), columns("t_ddl_sales"));
        assertTrue(BusinessDataServiceHelper.loadSingle(401L, "epdm_dm").getBoolean("tableexists"));
        assertEquals(List.of(), columns("t_ddl_nokey"));
        assertEquals(List.of("t_ddl_nokey：苍穹平台规范要求创建数据表必须指定主键，请设置”t_ddl_nokey“数据模型的主键字段。",
                "v_ddl_view：仅支持数据表类型的数据模型执行DDL，当前类型为“DataModel.View”。"), errors(first).stream().sorted().toList());

        save("epdm_dm_preset", "datamodel", 301L, "mainmodel", 401L, "field", "famount", "datatype", "decimal", "content", "famount");
        // famount was added after the table existed, so this run alters the table and appends the
        // column without errors.
        OperationResult altered = ddl.doDDl(List.of(301L), "epdm_epml", new DataModelMsErHelper());
        assertEquals(List.of(), errors(altered));
        assertEquals(List.of("fid", "fnumber", "famount"), columns("t_ddl_sales"));

        // Nothing is left to add, and the rerun is reported as an error for the existing table.
        OperationResult again = ddl.doDDl(List.of(301L), "epdm_epml", new DataModelMsErHelper());
        assertEquals(List.of("t_ddl_sales：epdm_epml中已存在表t_ddl_sales，不允许重复执行DDL。"), errors(again));
    }

    @Test
    void aFieldWithUpperCaseLettersIsAddedToTheExistingTable() {
        save("isc_database_link", "number", "epdm_epml", "name", "EPDM", "database_type", "self");
        model(301L, 401L, "t_ddl_sales", "DataModel.Table", new Object[]{"fid", "long", true}, new Object[]{"fAmount", "decimal", false});
        // The table is created beforehand with only fid, so the run must alter it.
        sql("epm.epdm", "create table t_ddl_sales (fid bigint primary key)");

        OperationResult result = new DataModelExcuteDDLHelper(true).doDDl(List.of(301L), "epdm_epml", new DataModelMsErHelper());

        assertEquals(List.of(), errors(result));
        // columns() lowercases names, so this confirms fAmount was added as a new column whatever
        // case it is stored in.
        assertEquals(List.of("fid", "famount"), columns("t_ddl_sales"));
    }
}
