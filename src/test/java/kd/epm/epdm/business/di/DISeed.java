/*
 * Seeds whole integration scenarios for tests. Each public method saves a target: an EMR model, a
 * CM model, or a plain data table. It then has task create a mid table in the epm.epdm route with
 * presets for its columns, adds mapping entries and saves the ETL task. Mapping entries either
 * carry a fixed member, copy a source column, or translate it through member map 910. task returns
 * the task unsaved, and the mapping helpers read its source data model, so it must run first. Each
 * public method saves the task once, after all entries are added.
 */
package kd.epm.epdm.business.di;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.HostStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.fieldrange.BcmDimension;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.fieldrange.MemberRange;

/**
 * Targets of data integration and the ETL tasks that collect into them, as the task form saves them. Every task reads
 * a mid table (t_etl_mid...) of the epm.epdm route and maps its account field through member map 910
 * (1001 -> 6001, 1002 -> 6002; A1 -> X1, A2 -> X2 for the data table).
 */
public final class DISeed {

    /**
     * Fixed ids that tests reuse to look up the EMR model and its business model.
     */
    public static final long MODEL = 5L;
    public static final long BIZMODEL = 8L;
    /**
     * Id under which every member map here is saved, so a later saveMap reuses it.
     */
    public static final long MEMBER_MAP = 910L;
    /**
     * Rows of four columns, the same shape as the data-table rules passed in tableTask.
     */
    private static final String[][] RULES = {{"1001", "现金", "6001", "收入"}, {"1002", "银行", "6002", "成本"}};
    /**
     * Dimension id and number of CM01. cmModel saves these as dimensions, cmExtTask adds them as
     * EXT01 fields, and Account's 84 is the target of the account map.
     */
    private static final String[][] CM_DIMS = {{"81", "Entity"}, {"82", "Year"}, {"83", "Period"}, {"84", "Account"},
        {"85", "Scenario"}, {"86", "Currency"}, {"87", "Process"}, {"88", "AuditTrail"}};

    private DISeed() {
    }

    /**
     * EMR model EMR01 (see {@link #emrModel()}) and task T01 collecting
     * t_etl_mid (fentity, faccount, fmoney): Year and Period fixed, Entity one to one, fmoney the measure.
     */
    public static DynamicObject emrTask(String importMode) {
        // The model must exist first, because task loads it by id for modeltar.
        emrModel();
        // T01 gives the mid table t_etl_mid with fid, fbatchno, fentity, faccount and fmoney.
        DynamicObject task = task("T01", "multids", "emr", MODEL, BIZMODEL, "fid bigint", "fentity:varchar", "faccount:varchar", "fmoney:decimal");
        task.set("importmode", importMode);
        task.set("defaultmeasure", "fmoney");
        DynamicObjectCollection mappings = task.getDynamicObjectCollection("mapping_entries");
        // Entries with type 2 carry a fixed member and no source column. FY2024 and M01 are
        // members saved by emrModel.
        mapping(mappings, "Year", "", "2", "FY2024");
        mapping(mappings, "Period", "", "2", "M01");
        mapping(mappings, "Entity", "fentity", "5", null);
        // Account is translated into members of dimension 74.
        accountMapping(task, "Account", "faccount", 74L);
        // Unlike the other entries fmoney uses type 8, and it is also set as the default measure.
        mapping(mappings, "fmoney", "fmoney", "8", null);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task;
    }

    /** EMR model EMR01 (id 5; Year, Period, Entity, Account and their members) with business model BM01 (id 8, cube CUBE01). */
    public static void emrModel() {
        FormMetadata bizModelForm = new FormMetadata();  // the EMR app is deployed
        bizModelForm.setKey("emr_bizmodel");
        MetadataDao.save(bizModelForm);
        save("epbs_model", "id", MODEL, "number", "EMR01", "shownumber", "EMR01", "name", "管报");
        // BM01 is saved only after its four dimension fields are added.
        DynamicObject biz = bizModel(BIZMODEL, MODEL, "BM01", "CUBE01");
        String[][] dims = {{"71", "Year"}, {"72", "Period"}, {"73", "Entity"}, {"74", "Account"}};
        for (String[] d : dims) {
            // Each dimension id also serves as the field's dimension reference in BM01.
            save("epbs_dimension", "id", Long.parseLong(d[0]), "model", MODEL, "number", d[1], "name", d[1], "dimtype", d[1]);
            field(biz, d[1], Long.parseLong(d[0]), "1", "text");
        }
        SaveServiceHelper.save(new DynamicObject[]{biz});
        // Account also gets 6003, which no rule maps to.
        members(MODEL, new String[][]{{"71", "FY2024"}, {"72", "M01"}, {"73", "E01"}, {"73", "E02"}, {"74", "6001"}, {"74", "6002"},
            {"74", "6003"}});
    }

    /** The EMR task for BM01 made an extended model with the extended field Customer and the measure Amount (from fcustomer, fmoney). */
    public static DynamicObject emrExtTask() {
        // Starts from T01 in import mode 1 and clears the default measure, so the measure comes
        // from the Amount field instead.
        DynamicObject task = emrTask("1");
        task.set("defaultmeasure", null);
        // Reloads BM01 as saved by emrModel and marks it extended.
        DynamicObject biz = BusinessDataServiceHelper.loadSingle(BIZMODEL, "emr_bizmodel");
        biz.set("isextmulti", true);
        // The extended fields have no dimension (0) and are optional: Customer is text with type
        // 2, Amount a number with type 3.
        field(biz, "Customer", 0L, "2", "text").set("mustinput", false);
        field(biz, "Amount", 0L, "3", "number").set("mustinput", false);
        SaveServiceHelper.save(new DynamicObject[]{biz});
        // The mid table already exists from T01, so the new column is added by ALTER and then
        // registered as a preset of the mid data model.
        DB.execute(DBRoute.of("epm.epdm"), "alter table t_etl_mid add column fcustomer varchar(40)");
        save("epdm_dm_preset", "datamodel", task.getDynamicObject("datamodelmid").getPkValue(), "field", "fcustomer", "datatype", "varchar");
        DynamicObjectCollection mappings = task.getDynamicObjectCollection("mapping_entries");
        // Removes the old type 8 fmoney entry so that fmoney feeds only Amount.
        mappings.removeIf(m -> "fmoney".equals(m.getString("tar_column")));
        mapping(mappings, "Customer", "fcustomer", "5", null);
        mapping(mappings, "Amount", "fmoney", "5", null);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task;
    }

    /** Task T02 into the data table t_etl_tar (fnumber, famount) from t_etl_mid2: fnumber through the member map, famount one to one. */
    public static DynamicObject tableTask() {
        // The target table must exist in the database, and tar registers it as a data model.
        DB.execute(DBRoute.of("epm.epdm"), "create table t_etl_tar (fnumber varchar(40), famount decimal(19,2))");
        // No app, and model 0, so task leaves modeltar empty. The mid table becomes t_etl_mid2.
        DynamicObject task = task("T02", "other", null, 0L, 0L, "fid bigint", "fnumber:varchar", "famount:decimal");
        DynamicObject tar = save("epdm_dm", "number", "t_etl_tar");
        task.set("datamodetar", tar);
        // The map's source is the task's source model and column fnumber, and its target the
        // fnumber field of t_etl_tar.
        MemberMapSeed.saveMap(MEMBER_MAP, (Long) task.getDynamicObject("datamodesrc").getPkValue(), "fnumber", 0L,
                new ModelInfo("epdm_dm", (Long) tar.getPkValue(), List.of("fnumber")), 0L,
                new String[][]{{"A1", "甲", "X1", "甲"}, {"A2", "乙", "X2", "乙"}});
        DynamicObjectCollection mappings = task.getDynamicObjectCollection("mapping_entries");
        // Reloads the saved map so the entry holds a full epdm_dimembermap object.
        mapping(mappings, "fnumber", "fnumber", "5", null).set("membermap", BusinessDataServiceHelper.loadSingle(MEMBER_MAP, "epdm_dimembermap"));
        mapping(mappings, "famount", "famount", "5", null);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task;
    }

    /**
     * CM model CM01 with the extended model EXT01 (cube CMEXT01: its dimensions, the unique extended field Customer, the
     * measure Amount) and task T03 (replace mode, clear range entity E01) collecting t_etl_mid3 (fentity, faccount, fcustomer, famount).
     */
    public static DynamicObject cmExtTask() {
        // CM01 must exist before task loads model 6.
        cmModel();
        // EXT01 has id 9 under model 6.
        DynamicObject ext = bizModel(9L, 6L, "EXT01", "CMEXT01");
        for (String[] d : CM_DIMS) {
            field(ext, d[1], Long.parseLong(d[0]), "1", "text");
        }
        DynamicObject customer = field(ext, "Customer", 0L, "2", "text");
        customer.set("mustinput", false);
        // Customer is the only field of EXT01 marked unique.
        customer.set("isunique", true);
        field(ext, "Amount", 0L, "3", "number").set("mustinput", false);
        SaveServiceHelper.save(new DynamicObject[]{ext});
        // T03 creates the mid table t_etl_mid3.
        DynamicObject task = task("T03", "bcmext", "cm", 6L, 9L, "fid bigint", "fentity:varchar", "faccount:varchar", "fcustomer:varchar",
                "famount:decimal");
        task.set("importmode", "2");
        // The clear range holds one Entity dimension with member E01 at scope 10, serialised as
        // nested JSON of List and Item.
        BcmDimension entity = new BcmDimension("Entity", "Entity", false);
        MemberRange e01 = new MemberRange();
        e01.setMemberNumber("E01");
        e01.setScope(10);
        entity.setValList(List.of(e01));
        task.set("clearrangevalue", ObjectSerialUtil.toJson4Nested(List.of(entity), List.class, Item.class));
        DynamicObjectCollection mappings = task.getDynamicObjectCollection("mapping_entries");
        // Every CM dimension except Entity and Account gets a fixed member that cmModel created.
        String[][] fixed = {{"Year", "FY2024"}, {"Period", "M01"}, {"Scenario", "Actual"}, {"Currency", "CNY"}, {"Process", "IRpt"},
            {"AuditTrail", "EntityInput"}};
        for (String[] f : fixed) {
            mapping(mappings, f[0], "", "2", f[1]);
        }
        mapping(mappings, "Entity", "fentity", "5", null);
        accountMapping(task, "Account", "faccount", 84L);
        mapping(mappings, "Customer", "fcustomer", "5", null);
        mapping(mappings, "Amount", "famount", "5", null);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task;
    }

    /** Task T05 of elimination entries of CM01: t_etl_mid5 has the entry's fields (the model's dimensions, famount, the batch). */
    public static DynamicObject entriesTask() {
        cmModel();
        // The key is a varchar f_sys_primary. "year" is quoted in the DDL, and task strips the
        // quotes when it registers the preset.
        DynamicObject task = task("T05", "entries", "cm", 6L, 0L, "f_sys_primary varchar(40)", "\"year\":varchar", "period:varchar",
                "entity:varchar", "account:varchar", "scenario:varchar", "currency:varchar", "process:varchar", "audittrail:varchar",
                "famount:decimal");
        // task always creates fbatchno but never registers it as a preset, so it is registered
        // here.
        save("epdm_dm_preset", "datamodel", task.getDynamicObject("datamodelmid").getPkValue(), "field", "fbatchno", "datatype", "varchar");
        // Each target maps to its lowercase column, e.g. AuditTrail to audittrail. Account is left
        // out and goes through the member map.
        for (String f : new String[]{"fbatchno", "Year", "Period", "Entity", "Scenario", "Currency", "Process", "AuditTrail", "famount"}) {
            mapping(task.getDynamicObjectCollection("mapping_entries"), f, f.toLowerCase(), "5", null);
        }
        accountMapping(task, "Account", "account", 84L);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task;
    }

    /** CM model CM01 (id 6) with its dimensions and members. */
    private static void cmModel() {
        // Fixed ids: model 6 and dimensions 81 to 88, which the members and fields refer to.
        save("epbs_model", "id", 6L, "number", "CM01", "shownumber", "CM01", "name", "合并");
        for (String[] d : CM_DIMS) {
            save("epbs_dimension", "id", Long.parseLong(d[0]), "model", 6L, "number", d[1], "name", d[1], "dimtype", d[1]);
        }
        members(6L, new String[][]{{"81", "E01"}, {"81", "E02"}, {"82", "FY2024"}, {"83", "M01"}, {"84", "6001"}, {"84", "6002"},
            {"85", "Actual"}, {"86", "CNY"}, {"87", "IRpt"}, {"88", "EntityInput"}});
    }

    /**
     * An ETL task with its link, source data model and mid table (primary key, fbatchno and the "name:type" columns,
     * registered as the data model t_etl_mid + number); also the integration products and the execution record's
     * modify date (metadata of epdm_dischemeexecuterec: filled when it is saved).
     */
    private static DynamicObject task(String number, String tarType, String app, long model, long bizModel, String pk, String... columns) {
        HostStore.type("epdm_dischemeexecuterec").registerProperty("modifydate", java.util.Date.class, null, false);
        // The six integration products are saved again on each call.
        for (String p : new String[]{"NG", "DI_MID", "DI_MID_EX", "DI_MID_EX_BCM", "DI_MID_ENTRIES", "DI_TABLE"}) {
            save("epdm_diproduct", "number", p, "name", p);
        }
        // Drops the first two characters of the number: T03 becomes t_etl_mid3 and T05 t_etl_mid5,
        // while T01 keeps the bare name.
        String table = "t_etl_mid" + ("T01".equals(number) ? "" : number.substring(2));
        // Every mid table gets the given key and fbatchno before the listed columns.
        StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (").append(pk).append(" primary key, fbatchno varchar(40)");
        DynamicObject mid = save("epdm_dm", "number", table);
        for (String c : columns) {
            String[] nt = c.split(":");
            // Only decimal becomes decimal(19,2); every other type becomes varchar(40).
            ddl.append(", ").append(nt[0]).append("decimal".equals(nt[1]) ? " decimal(19,2)" : " varchar(40)");
            // The preset keeps the declared type, and the name without quotes.
            save("epdm_dm_preset", "datamodel", mid.getPkValue(), "field", nt[0].replace("\"", ""), "datatype", nt[1]);
        }
        // The table is created only after every column is appended.
        DB.execute(DBRoute.of("epm.epdm"), ddl.append(')').toString());
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        task.set("number", number);
        task.set("name", number);
        task.set("tartype", tarType);
        task.set("apptar", app);
        // Model 0 leaves the target model empty instead of loading it.
        task.set("modeltar", model == 0L ? null : BusinessDataServiceHelper.loadSingle(model, "epbs_model"));
        task.set("bizmodeltarid", bizModel);
        // A new link and a new source model t_src are saved on every call.
        task.set("linktar", save("isc_database_link", "number", "epdm_epml", "database_type", "self"));
        task.set("datamodesrc", save("epdm_dm", "number", "t_src"));
        task.set("datamodelmid", mid);
        return task;
    }

    /**
     * Saves MEMBER_MAP for column src of the task's source model against target dimension tarDimId
     * with RULES. It then adds a type 5 entry that holds the reloaded map, so datamodesrc must
     * already be set.
     */
    private static void accountMapping(DynamicObject task, String tar, String src, long tarDimId) {
        MemberMapSeed.saveMap(MEMBER_MAP, (Long) task.getDynamicObject("datamodesrc").getPkValue(), src, 0L,
                new ModelInfo("epdm_ds_multi", 0L, List.of(tar)), tarDimId, RULES);
        mapping(task.getDynamicObjectCollection("mapping_entries"), tar, src, "5", null)
                .set("membermap", BusinessDataServiceHelper.loadSingle(MEMBER_MAP, "epdm_dimembermap"));
    }

    /**
     * Returns an unsaved business model of type 1; callers add fields and save it.
     */
    private static DynamicObject bizModel(long id, long model, String number, String cube) {
        DynamicObject biz = BusinessDataServiceHelper.newDynamicObject("emr_bizmodel");
        biz.set("id", id);
        biz.set("model", model);
        biz.set("number", number);
        biz.set("cubenumber", cube);
        biz.set("type", "1");
        return biz;
    }

    private static void members(long model, String[][] members) {
        for (String[] m : members) {
            save("epbs_member", "model", model, "dimension", Long.parseLong(m[0]), "number", m[1], "name", m[1]);
        }
    }

    /**
     * Adds a required field to the business model's fields entry. Callers that want it optional
     * reset mustinput afterwards.
     */
    private static DynamicObject field(DynamicObject bizModel, String number, long dimension, String mdDimType, String dataType) {
        DynamicObject f = bizModel.getDynamicObjectCollection("fields").addNew();
        f.set("number", number);
        f.set("name", number);
        f.set("dimension", dimension);
        f.set("mddimtype", mdDimType);
        f.set("datatype", dataType);
        f.set("mustinput", true);
        return f;
    }

    /**
     * Adds one mapping entry whose descriptions repeat the column names. It is not saved until the
     * task is.
     */
    private static DynamicObject mapping(DynamicObjectCollection mappings, String tar, String src, String type, String fixed) {
        DynamicObject m = mappings.addNew();
        m.set("tar_column", tar);
        m.set("tar_desc", tar);
        m.set("src_column", src);
        m.set("src_desc", src);
        m.set("mappedtype", type);
        m.set("fixed_value", fixed);
        return m;
    }

    /**
     * Sets alternating property names and values on a new entity, saves it and returns it. kv must
     * hold complete name and value pairs.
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
