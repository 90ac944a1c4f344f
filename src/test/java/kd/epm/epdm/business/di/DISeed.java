package kd.epm.epdm.business.di;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;

/**
 * An EMR multidimensional model (Year, Period, Entity, Account; cube CUBE01) and an ETL task that collects
 * the mid table t_etl_mid (fentity, faccount, fmoney) into it: Year and Period fixed, Entity one to one,
 * Account through a member map (1001 -> 6001, 1002 -> 6002), fmoney the measure.
 */
public final class DISeed {

    public static final long MODEL = 5L;
    public static final long BIZMODEL = 8L;
    public static final long MEMBER_MAP = 910L;

    private DISeed() {
    }

    public static void emrModel() {
        save("epbs_model", "id", MODEL, "number", "EMR01", "shownumber", "EMR01", "name", "管报");
        String[][] dims = {{"71", "Year"}, {"72", "Period"}, {"73", "Entity"}, {"74", "Account"}};
        DynamicObject biz = BusinessDataServiceHelper.newDynamicObject("emr_bizmodel");
        biz.set("id", BIZMODEL);
        biz.set("model", MODEL);
        biz.set("number", "BM01");
        biz.set("name", "利润");
        biz.set("cubenumber", "CUBE01");
        biz.set("type", "1");
        for (String[] d : dims) {
            save("epbs_dimension", "id", Long.parseLong(d[0]), "model", MODEL, "number", d[1], "name", d[1], "dimtype", d[1],
                    "membermodel", "epbs_" + d[1].toLowerCase() + "members");
            DynamicObject f = biz.getDynamicObjectCollection("fields").addNew();
            f.set("number", d[1]);
            f.set("name", d[1]);
            f.set("dimension", Long.parseLong(d[0]));
            f.set("mddimtype", "1");
        }
        SaveServiceHelper.save(new DynamicObject[]{biz});
        String[][] members = {{"71", "FY2024"}, {"72", "M01"}, {"73", "E01"}, {"73", "E02"}, {"74", "6001"}, {"74", "6002"}, {"74", "6003"}};
        for (String[] m : members) {
            save("epbs_member", "model", MODEL, "dimension", Long.parseLong(m[0]), "number", m[1], "name", "成员" + m[1]);
        }
    }

    /** The ETL task (number T01) of the model, its mid table, link, products and member map. */
    public static DynamicObject emrTask(String importMode) {
        emrModel();
        for (String p : new String[]{"NG", "DI_MID", "DI_MID_EX", "DI_MID_EX_BCM", "DI_MID_ENTRIES", "DI_TABLE"}) {
            save("epdm_diproduct", "number", p, "name", p);
        }
        DB.execute(DBRoute.of("epm.epdm"), "create table t_etl_mid (fid bigint primary key, fbatchno varchar(40),"
                + " fentity varchar(40), faccount varchar(40), fmoney decimal(19,2))");
        DynamicObject mid = save("epdm_dm", "number", "t_etl_mid@EMR01", "type", "DataModel.Table");
        DynamicObject src = save("epdm_dm", "number", "t_src", "type", "DataModel.Table");
        String[][] fields = {{"fentity", "varchar"}, {"faccount", "varchar"}, {"fmoney", "decimal"}};
        for (String[] f : fields) {
            save("epdm_dm_preset", "datamodel", mid.getPkValue(), "field", f[0], "datatype", f[1], "content", f[0]);
        }
        MemberMapSeed.saveMap(MEMBER_MAP, (Long) src.getPkValue(), "faccount", 0L,
                new ModelInfo("epdm_ds_multi", 0L, List.of("Account")), 74L,
                new String[][]{{"1001", "现金", "6001", "收入"}, {"1002", "银行", "6002", "成本"}});
        DynamicObject link = save("isc_database_link", "number", "epdm_epml", "database_type", "self");

        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        task.set("number", "T01");
        task.set("name", "管报采集");
        task.set("tartype", "multids");
        task.set("apptar", "emr");
        task.set("modeltar", BusinessDataServiceHelper.loadSingle(MODEL, "epbs_model"));
        task.set("bizmodeltarid", BIZMODEL);
        task.set("linktar", link);
        task.set("datamodesrc", src);
        task.set("datamodelmid", mid);
        task.set("importmode", importMode);
        task.set("defaultmeasure", "fmoney");
        DynamicObjectCollection mappings = task.getDynamicObjectCollection("mapping_entries");
        mapping(mappings, "Year", "", "2", "FY2024", null);
        mapping(mappings, "Period", "", "2", "M01", null);
        mapping(mappings, "Entity", "fentity", "5", null, null);
        mapping(mappings, "Account", "faccount", "5", null, BusinessDataServiceHelper.loadSingle(MEMBER_MAP, "epdm_dimembermap"));
        mapping(mappings, "fmoney", "fmoney", "8", null, null);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task;
    }

    private static void mapping(DynamicObjectCollection mappings, String tar, String src, String type, String fixed, DynamicObject memberMap) {
        DynamicObject m = mappings.addNew();
        m.set("tar_column", tar);
        m.set("tar_desc", tar);
        m.set("src_column", src);
        m.set("src_desc", src);
        m.set("mappedtype", type);
        m.set("fixed_value", fixed);
        m.set("membermap", memberMap);
    }

    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
