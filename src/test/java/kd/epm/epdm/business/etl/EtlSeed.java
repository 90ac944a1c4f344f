/*
 * Builds the fixtures shared by the ETL tests. task creates the target table, a self-type database
 * link, source and target data models, and an epdm_etl_task with two mapped fields, one
 * parameter-driven filter and one parameter, then saves it. save is the generic helper that
 * creates and saves any entity from key/value pairs. Each call to task saves new link and data
 * model records, and the status string is stored as given, so callers choose which state the
 * services see.
 */
package kd.epm.epdm.business.etl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A small ETL task: table t_etl_src (fnumber, famount &gt; parameter famount_gt) to table t_etl_tar on EPDM's own link. */
final class EtlSeed {

    private EtlSeed() {
    }

    static DynamicObject task(String number, String status) {
        // "if not exists" lets several tests, and several task calls in one test, share the table.
        DB.execute(DBRoute.of("epm.epdm"), "create table if not exists t_etl_tar (fid bigint primary key, fnumber varchar(20),"
                + " famount decimal(10,2), fbatchno varchar(40))");
        DynamicObject dum = save("isc_dum_link", "number", "DataSource.KSQL");
        DynamicObject link = save("isc_database_link", "number", "epdm_epml", "name", "EPDM", "database_type", "self",
                "source_app", "epm", "enable", true, "dum_link", dum);
        DynamicObject src = save("epdm_dm", "number", "t_etl_src", "type", "DataModel.Table");
        DynamicObject tar = save("epdm_dm", "number", "t_etl_tar", "type", "DataModel.Table");
        // Each entry is name:type, so split(":") gives the field name at index 0 and the data type
        // at index 1, e.g. famount and decimal.
        for (String f : new String[]{"fid:long", "fnumber:varchar", "famount:decimal", "fbatchno:varchar"}) {
            save("epdm_dm_preset", "datamodel", tar.getPkValue(), "field", f.split(":")[0], "datatype", f.split(":")[1],
                    "content", f.split(":")[0]);
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        task.set("number", number);
        task.set("name", "采集" + number);
        task.set("status", status);
        task.set("sourcetype", "table");
        task.set("tartype", "other");
        task.set("linksrc", link);
        task.set("linktar", link);
        task.set("datamodesrc", src);
        task.set("datamodetar", tar);
        DynamicObjectCollection results = task.getDynamicObjectCollection("result_fields");
        DynamicObjectCollection mappings = task.getDynamicObjectCollection("mapping_entries");
        DynamicObjectCollection tars = task.getDynamicObjectCollection("tar_fields");
        // Both fields get matching rows in result_fields, mapping_entries and tar_fields; fnumber
        // is varchar and famount is decimal.
        for (String f : new String[]{"fnumber", "famount"}) {
            DynamicObject r = results.addNew();
            r.set("field_name", f);
            r.set("field_label", f);
            r.set("data_type", "fnumber".equals(f) ? "varchar" : "decimal");
            DynamicObject m = mappings.addNew();
            m.set("src_column", f);
            m.set("tar_column", f);
            DynamicObject t = tars.addNew();
            t.set("field_name_tar", f);
            t.set("field_label_tar", f);
            // Copies the type from the result row just filled, so the source and target types stay
            // in step.
            t.set("data_type_tar", r.getString("data_type"));
        }
        DynamicObject filter = task.getDynamicObjectCollection("filters").addNew();
        filter.set("filter_column", "famount");
        filter.set("filter_compare", ">");
        filter.set("filter_type", "decimal");
        // With isvar set, the deployed query shows the filter value as <%famount_gt%> instead of a
        // fixed value.
        filter.set("isvar", true);
        DynamicObject p = task.getDynamicObjectCollection("params").addNew();
        p.set("param_number", "famount_gt");
        p.set("param_name", "金额下限");
        p.set("param_type", "decimal");
        // The default "0" is what the deployed trigger shows in params_ref until a run passes
        // another value.
        p.set("param_value", "0");
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task;
    }

    /**
     * kv alternates field name and value; an odd length makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException. The object
     * is saved before it is returned, so callers can read its primary key.
     */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
