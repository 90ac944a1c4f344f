/*
 * Writes the integration's value rows straight into the business model's cube table, in the
 * database named by the scheme, using batched parameterised inserts. The column list is the
 * model's dimensions, each prefixed with f, plus fid. The remote table's column metadata decides
 * how each value is converted, and every row carries its idnew in the fid column.
 */
package kd.epm.epdm.business.di.output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.ctx.ValueList;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 往远程库插入数据
 */
public class DIEmrRelationOutput extends AbstractDIOutput {

    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DIEmrRelationOutput.class);

    public DIEmrRelationOutput(DIIIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void doOutput() {
        ValueList valueList = _ctx.getValueList();
        if (null == valueList || valueList.isEmpty()) {
            return;
        }
        // The scheme record supplies the database name that routes both the metadata read and the
        // inserts.
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(_ctx.getSchema().p1, "epdm_discheme");
        String database = schemeDyn.getString("database");
        DBRoute dbRoute = new DBRoute(database);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get((Long) _ctx.getModel().p1);
        BizModelBean bizModel = modelCache.getBizModelById((Long) _ctx.getBusModel().p1);
        String table = bizModel.getCube();
        List<FieldInfo> fieldInfoList = DIIntegrationUtil.getFieldInfo(dbRoute, table);
        // Keyed by column name; if the metadata repeats a name, the first entry is kept.
        Map<String, FieldInfo> fieldInfoMap = fieldInfoList.stream()
                .collect(Collectors.toMap(FieldInfo::getFieldName,
                        fieldInfo -> fieldInfo,
                        (a, b) -> a));

        //目标维度
        List<String> fieldList = new ArrayList<>(10);
        // Column order follows dimNumbers, so index i in each row matches getDimIndex; fid is
        // appended last, at index dimNumbers.size().
        dimNumbers.forEach(number -> {
            fieldList.add("f" + number);
        });
        fieldList.add("fid");

        List<Object[]> dimValueList = new ArrayList<>(10);
        valueList.getValueList().forEach(valueItem -> {
            Object[] allDims = new Object[fieldList.size()];
            ValueItem valueItemImpl = (ValueItem) valueItem;
            Map<String, Object> properties = valueItemImpl.getProperties();

            // remove takes idnew out of the map so the loop below sees only dimension keys. Each
            // item must hold idnew as a long, and the item's own property map loses that entry.
            long idnew = (long) properties.remove("idnew");
            allDims[dimNumbers.size()] = idnew;
            properties.forEach((k, v) -> {
                int index = getDimIndex(k);
                // Values for columns found in the table metadata are routed through D.n, D.i or
                // D.l according to the column's mapped data type; any other value goes in
                // unchanged.
                if (fieldInfoMap.containsKey("f" + k)) {
                    String type = DataModelFieldDataTypeEnum.iscxToEpdmType(fieldInfoMap.get("f" + k).getDataType());
                    // 数值转换
                    if (DataModelFieldDataTypeEnum.DECIMAL.name().equalsIgnoreCase(type)) {
                        allDims[index] = D.n(v);
                    } else if (DataModelFieldDataTypeEnum.INTEGER.name().equalsIgnoreCase(type)) {
                        allDims[index] = D.i(v);
                    } else if (DataModelFieldDataTypeEnum.LONG.name().equalsIgnoreCase(type)) {
                        allDims[index] = D.l(v);
                    } else {
                        allDims[index] = v;
                    }
                } else {
                    allDims[index] = v;
                }
            });
            dimValueList.add(allDims);
        });


        String fields = StringUtils.join(fieldList.toArray(), ",");
        StringBuilder fieldsInx = new StringBuilder();
        int size = fieldList.size();
        // One placeholder per column: for three dimensions plus fid this gives ?,?,?,? for fields
        // fA,fB,fC,fid.
        for (int i = 0; i < size; i++) {
            String commaCont = i == size - 1 ? "" : ",";
            fieldsInx.append("?").append(commaCont);
        }
        String insertSql = "insert into " + table + "(" + fields
                + ") values(" + fieldsInx + ")";
        // Rows are sent in batches of at most 50000, so 120000 rows run as three executeBatch
        // calls.
        BatchProcessHelper.batchConsume(dimValueList, 50000, dataFromTempList ->
                DB.executeBatch(dbRoute, insertSql, dataFromTempList));
    }

    @Override
    public boolean isMerge() {
        return false;
    }

    @Override
    public List<String> getIdNews() {
        return Collections.emptyList();
    }
}
