/*
 * Creates the intermediate comparison table for an integration scheme and records it as a route
 * entry. doCreate stores the business model and app on the instance and rebuilds the table by
 * dropping and then creating it. It then saves an epdm_ditableroute record holding the table's
 * order, scheme, year, period, creator and time. To create the table, it reads the source table's
 * columns and primary keys and caches their lengths and types in the instance maps. It then picks
 * the metric and text column types and passes a field-definition map to the remote
 * MainModelDDLService create call. Subclasses override getCopyTableDdl and getTarFieldMap to
 * change which target columns are built.
 */
package kd.epm.epdm.business.di.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 中间表数据处理
 *
 */
public class DIMidDataHandleService extends DIAbstractDataHandleService {
    @Override
    public void doCreate(Pair<String, String> table, DynamicObject scheme, String yearNum, String periodNum, Long busModelId, String app) {
        // A null argument keeps the value already held by the instance, so later steps such as
        // getMappingDim still see the earlier business model and app.
        if (busModelId != null){
            this.busModelId = busModelId;
        }
        if (app != null){
            this.app = app;
        }
        long schemeId = (long) scheme.getLong("id");
        modelId = (Long) scheme.getLong("model");

        DynamicObject route = BusinessDataServiceHelper.newDynamicObject("epdm_ditableroute");
        String compTable = table.p2;
        // The order is the fourth underscore-separated part of the table name, so a name like
        // a_b_c_5 gives 5. A name with fewer than four parts, or a non-numeric fourth part, throws
        // here before anything is created.
        int order = Integer.parseInt(compTable.split("_")[3]);
        // The table is built before the route is saved, so if the remote create call fails with
        // KDBizException, no route record is written.
        createTargetTable(scheme, compTable);
        route.set("order", order);
        route.set("scheme", schemeId);
        route.set("year", yearNum);
        route.set("period", periodNum);
        route.set("comptable", compTable);
        route.set("createtime", TimeServiceHelper.now());
        route.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{route});
    }

    private void createTargetTable(DynamicObject scheme, String compareTable) {
        // The drop and the create run inside one required-transaction scope, which the
        // try-with-resources closes.
        try (TXHandle tx = TX.required()) {
            String database = scheme.getString("database");
            DBRoute dbRoute = new DBRoute(database);
            //删除表
            dropTable(dbRoute, compareTable);
            //创建表
            createTable(dbRoute, compareTable, scheme);
        }
    }

    private void createTable(DBRoute dbRoute, String compareTable, DynamicObject scheme) {
        long schemeId = (Long) scheme.getLong("id");
        long modelId = (Long) scheme.getLong("model");
        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");

        //获取维度映射
        Pair<Set<String>, Collection<String>> mappingDim = getMappingDim(schemeId, app, modelId, busModelId);

        String srcTable = scheme.getString("extendstable");
        List<FieldInfo> fields = DIIntegrationUtil.getFieldInfo(dbRoute,srcTable);
        List<String> srcPrimaryKey = DIIntegrationUtil.getPrimaryKeys(dbRoute, srcTable);

        // This must run before the DDL is built, because it sets impTablePkType, which
        // getCopyTableDdl reads for the fimpid column.
        setFieldLength(fields,srcPrimaryKey);

        // These defaults apply only when the scheme's metric or text field is not a column of the
        // source table; otherwise the source column's converted type replaces them.
        String metricType = "decimal(34,15)";
        String textType = "varchar(1800)";
        metricType = getMetricType(fields, singlemetric, metricType);
        textType = getMetricType(fields, textfield, textType);

        Map<String, Object> ddlCompare = getCopyTableDdl(compareTable, singlemetric, metricType, textfield, textType, mappingDim, dbRoute.getRouteKey(),fields);

        //调用建表服务
        EPDMDataResponse<Map<String, Object>> response = (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService("epm", "epdm", "MainModelDDLService",
                "create", new Object[]{ddlCompare});
        if (!response.isSuccess()) {
            log.error("create table error", response.getMessage());
            throw new KDBizException("create table error :" + response.getMessage());
        }
    }

    /**
     * Builds the request for the DDL service: the route key as link, the table name, and an
     * ordered field list. That list holds the fidnew primary key, one _s column per source
     * dimension and one varchar(200) _t column per target dimension. It adds the metric column and
     * its _sum copy, and the indexed trace and execute ids. It ends with fimpid, fmsg and two
     * status columns. For example, singlemetric "amount" yields famount_s and famount_sum_s.
     */
    protected Map<String, Object> getCopyTableDdl(String compareTable, String singlemetric, String metricType, String textfield, String textType, Pair<Set<String>, Collection<String>> mappingDim, String dmMainNumber, List<FieldInfo> srcFields) {
        Map<String, Object> params = new HashMap<>();
        params.put("link", dmMainNumber);
        params.put("table", compareTable);
        params.put("biz", "epdm");
        params.put("remark", "");
        params.put("isDefaultNull", true);
        List<Map<String, String>> fields = new ArrayList<>(16);
        Map<String, String> fid = new HashMap<>();
        fid.put("field", "fidnew");
        fid.put("datatype", "long");
        fid.put("required", "Y");
        fid.put("isprimary", "Y");
        fields.add(fid);

        for (String srcDim : mappingDim.p1) {
            Map<String, String> fsrc = getSrcFieldMap(srcDim);
            fields.add(fsrc);
        }

        for (String targetDim : mappingDim.p2) {
            Map<String, String> ftar = getTarFieldMap(targetDim, "varchar(200)");
            fields.add(ftar);
        }

        Map<String, String> fsinglemetric = getMetricFieldMap("f" + singlemetric + "_s", metricType);
        fields.add(fsinglemetric);

        // Text columns are added only when the scheme names a text field; a null or empty one
        // leaves both the value and the _sum text column out.
        if (StringUtils.isNotEmpty(textfield)) {
            Map<String, String> ftextfield = getMetricFieldMap("f" + textfield + "_s", textType);
            fields.add(ftextfield);
        }

        Map<String, String> fsinglemetricsum = getMetricFieldMap("f" + singlemetric + "_sum" + "_s", metricType);
        fields.add(fsinglemetricsum);

        if (StringUtils.isNotEmpty(textfield)) {
            Map<String, String> ftextfieldsum = getMetricFieldMap("f" + textfield + "_sum" + "_s", textType);
            fields.add(ftextfieldsum);
        }

        Map<String, String> ftraceid = getIndexFieldMap("ftraceid", compareTable);
        fields.add(ftraceid);

        Map<String, String> fexecuteid = getIndexFieldMap("fexecuteid", compareTable);
        fields.add(fexecuteid);

        Map<String, String> fimpid = new HashMap<>();
        fimpid.put("field", "fimpid");
        // The import-id column takes the source primary key's type, which setFieldLength must
        // already have set.
        Pair<String,String> dataType4Ck = trunDataType2Ck(impTablePkType);
        fimpid.put("datatype", dataType4Ck.p1);
        fimpid.put("datalen", dataType4Ck.p2);
        fimpid.put("required", "N");
        fimpid.put("isprimary", "N");
        fimpid.put("isunique", "N");
        fields.add(fimpid);

        Map<String, String> fmsg = new HashMap<>();

        fmsg.put("field", "fmsg");
        fmsg.put("datatype", "varchar");
        fmsg.put("datalen", "2000");
        fmsg.put("required", "N");
        fmsg.put("isprimary", "N");
        fmsg.put("isunique", "N");
        fields.add(fmsg);

        Map<String, String> fmatchingstatus = getStatusFieldMap("fmatchingstatus");
        fields.add(fmatchingstatus);

        Map<String, String> folapstatus = getStatusFieldMap("folapstatus");
        fields.add(folapstatus);

        params.put("fields", fields);
        return params;
    }

    /**
     * Status columns are one-character varchar fields, and the given name is lowercased for the
     * column name.
     */
    protected Map<String, String> getStatusFieldMap(String fmatchingstatus) {
        Map<String, String> fmatchingstatus_map = new HashMap<>();
        fmatchingstatus_map.put("field", fmatchingstatus.toLowerCase());
        fmatchingstatus_map.put("datatype", "varchar");
        fmatchingstatus_map.put("datalen", "1");
        fmatchingstatus_map.put("required", "N");
        fmatchingstatus_map.put("isprimary", "N");
        fmatchingstatus_map.put("isunique", "N");
        return fmatchingstatus_map;
    }

    /**
     * Builds a nullable long column with its own index named idx_<table>_<field> and index order
     * 0. The column name is lowercased, but the index name keeps the field's case as given.
     */
    protected Map<String, String> getIndexFieldMap(String field, String compareTable) {
        Map<String, String> ftraceid = new HashMap<>();
        ftraceid.put("field", field.toLowerCase());
        ftraceid.put("datatype", "long");
        ftraceid.put("required", "N");
        ftraceid.put("isprimary", "N");
        ftraceid.put("isunique", "N");
        ftraceid.put("idxname", "idx_" + compareTable + "_" + field);
        ftraceid.put("idxord", "0");
        return ftraceid;
    }

    /**
     * The column is named f<dim>_t in lowercase, so the dimension "Entity" with "varchar(200)"
     * gives fentity_t, varchar, length 200.
     */
    protected Map<String, String> getTarFieldMap(String targetDim, String dataType) {

        Map<String, String> ftar = new HashMap<>();
        ftar.put("field", ("f" + targetDim + "_t").toLowerCase());
        Pair<String,String> dataType4Ck = trunDataType2Ck(dataType);
        ftar.put("datatype", dataType4Ck.p1);
        ftar.put("datalen", dataType4Ck.p2);
        ftar.put("required", "N");
        ftar.put("isprimary", "N");
        ftar.put("isunique", "N");
        return ftar;
    }

    protected Map<String, String> getSrcFieldMap(String srcDim) {
        Map<String, String> fsrc = new HashMap<>(16);
        fsrc.put("field", ("f" + srcDim + "_s").toLowerCase());
        // The source column's type string comes from getSrcFieldLength and is then converted the
        // same way as the other column types.
        String dataType4Pg = getSrcFieldLength(srcDim);
        Pair<String,String> dataType4Ck = trunDataType2Ck(dataType4Pg);
        fsrc.put("datatype", dataType4Ck.p1);
        fsrc.put("datalen", dataType4Ck.p2);
        fsrc.put("required", "N");
        fsrc.put("isprimary", "N");
        fsrc.put("isunique", "N");
        return fsrc;
    }

    protected Map<String, String> getMetricFieldMap(String singlemetric, String metricType) {
        Map<String, String> fsinglemetric = new HashMap<>(16);
        fsinglemetric.put("field", singlemetric.toLowerCase());
        Pair<String,String> dataType4Ck = trunDataType2Ck(metricType);
        fsinglemetric.put("datatype", dataType4Ck.p1);
        fsinglemetric.put("datalen", dataType4Ck.p2);
        fsinglemetric.put("required", "N");
        fsinglemetric.put("isprimary", "N");
        fsinglemetric.put("isunique", "N");
        return fsinglemetric;
    }

    //源字段类型转换为建表服务使用的类型和长度
    protected Pair<String, String> trunDataType2Ck(String dataType4Pg) {
        // The checks run in order and use substring matching, so the order decides overlapping
        // names. "varchar(100)" gives varchar with length 100, "timestamp" gives datetime,
        // "decimal(34,15)" gives decimal with no length, and "bigint" or "integer" gives long.
        // Anything else becomes varchar 200. A char type must carry its length in parentheses, or
        // the substring call throws.
        if (dataType4Pg.toLowerCase().contains("char")) {
            int start = dataType4Pg.indexOf("(");
            int end = dataType4Pg.indexOf(")");
            return new Pair<>("varchar",dataType4Pg.substring(start + 1, end));
        }else if (dataType4Pg.toLowerCase().contains("time")){
            return new Pair<>("datetime",null);
        }else if (dataType4Pg.toLowerCase().contains("decimal")){
            return new Pair<>("decimal", null);
        }else if (dataType4Pg.toLowerCase().contains("int")){
            return new Pair<>("long",null);
        }
        return new Pair<>("varchar","200");
    }


    /**
     * For every source column, it records the type and scale in dataTypethMap under the column
     * name. Char columns also get their length, as a string, in dataLengthMap. Primary keys are
     * matched on the lowercased column name, and if several columns match, the last one decides
     * impTablePkType.
     */
    private void setFieldLength(List<FieldInfo> fields, List<String> srcPrimaryKey) {
        for (FieldInfo fieldInfo : fields){
            if (fieldInfo.getDataType() != null && fieldInfo.getDataType().toLowerCase().contains("char")){
                dataLengthMap.put(fieldInfo.getFieldName(), getDateLength(fieldInfo) + "");
            }
            Map<String,String> map = new HashMap<>(16);
            map.put("FieldType",fieldInfo.getDataType());
            map.put("FieldScale",fieldInfo.getDataScale()+"");
            dataTypethMap.put(fieldInfo.getFieldName(),map);
            if (srcPrimaryKey.contains(fieldInfo.getFieldName().toLowerCase())){
                impTablePkType = transformFileType(fieldInfo.getDataType(), getDateLength(fieldInfo), fieldInfo.getDataScale());
            }
        }
    }

    /**
     * Calls FieldInfo.getDataLength by reflection. Any failure, including a result that is not a
     * Long, is logged and yields 0.
     */
    private Long getDateLength(FieldInfo fieldInfo) {
        //通过反射取字段长度
        Long length = 0L;
        try {
            Class<?> clazz = Class.forName("kd.bos.db.FieldInfo");
            Method getDataLength = clazz.getDeclaredMethod("getDataLength");
            length = (Long) getDataLength.invoke(fieldInfo);
        } catch (Throwable e) {
            log.error("getDateLength error",e);
        }
        return length;
    }

    /**
     * The name match is exact and case-sensitive, and the first matching column wins; with no
     * match, the passed default comes back unchanged.
     */
    private String getMetricType(List<FieldInfo> fields, String singlemetric, String metricType) {
        for (FieldInfo field : fields){
            if (singlemetric.equals(field.getFieldName())){
                metricType = transformFileType(field.getDataType(),getDateLength(field),field.getDataScale());
                break;
            }
        }
        return metricType;
    }
}
