/*
 * Writes integrated values as rows into a relational table named by the scheme. beforeOutput fixes
 * the column order to all target dimensions. doOutput turns each value item into a row in that
 * order, converting values to the numeric type the table reports for that column. When the table
 * has an f_sys_primary column, it is appended last and filled with a generated string id per row.
 * Rows are inserted with one parameterised statement.
 */
package kd.epm.epdm.business.di.output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.ctx.ValueList;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

public class DITableOutput extends AbstractDIOutput {

    /**
     * Optional key column, written only when the target table has it.
     */
    public final static String FIELD_SYS_PRIMARY = "f_sys_primary";

    public DITableOutput(DIIIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void beforeOutput() {
        // The column order is the full target dimension list. Each name's position is recorded so
        // that a property key can be turned into an array slot.
        dimNumbers = new ArrayList<>(_ctx.getAllTarDim());
        dimIndexMap = new HashMap<>(dimNumbers.size());
        for (int i = 0; i < dimNumbers.size(); i++) {
            dimIndexMap.put(dimNumbers.get(i), i);
        }
    }

    @Override
    protected void doOutput() {
        ValueList valueList = _ctx.getValueList();
        if (valueList == null || valueList.isEmpty()) {
            return;
        }
        // The scheme record supplies the database route and the target table. The table's field
        // metadata drives the type conversion and decides whether the key column is used.
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(_ctx.getSchema().p1, "epdm_discheme");
        String database = schemeDyn.getString("database");
        DBRoute dbRoute = new DBRoute(database);
        String table = DIIntegrationUtil.getSchemeParamValue(schemeDyn, DIContextParam.TAR_TABLE);
        List<FieldInfo> fieldInfoList = DIIntegrationUtil.getFieldInfo(dbRoute, table);
        Map<String, FieldInfo> fieldInfoMap = fieldInfoList.stream().collect(
                Collectors.toMap(FieldInfo::getFieldName, fieldInfo -> fieldInfo, (a, b) -> a));
        List<String> fieldList = new ArrayList<>(10);
        fieldList.addAll(dimNumbers);
        if (fieldInfoMap.containsKey(FIELD_SYS_PRIMARY)) {
            fieldList.add(FIELD_SYS_PRIMARY);
        }
        List<Object[]> dimValueList = new ArrayList<>(10);
        valueList.getValueList().forEach(valueItem -> {
            Object[] allDims = new Object[fieldList.size()];
            Map<String, Object> properties = ((ValueItem) valueItem).getProperties();
            // idnew is removed so that it is not written as a column; its value is not used here.
            long idnew = (long) properties.remove("idnew");
            properties.forEach((k, v) -> {
                int index = getDimIndex(k);
                // Properties naming a known column are converted according to its decimal, integer
                // or long type. Other types and unknown columns are stored as they are.
                if (fieldInfoMap.containsKey(k)) {
                    String type = DataModelFieldDataTypeEnum.iscxToEpdmType(fieldInfoMap.get(k).getDataType());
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
        // The key goes in the last slot because f_sys_primary was appended after all dimensions.
        if (fieldInfoMap.containsKey(FIELD_SYS_PRIMARY)) {
            for (Object[] valueArray : dimValueList) {
                valueArray[valueArray.length - 1] = ID.genStringId();
            }
        }
        String fields = StringUtils.join(fieldList.toArray(), ",");
        StringBuilder fieldsInx = new StringBuilder();
        int size = fieldList.size();
        // Adds one placeholder per field. For example, fields org, acct and f_sys_primary give
        // insert into T(org,acct,f_sys_primary) values(?,?,?).
        for (int i = 0; i < size; i++) {
            String commaCont = i == size - 1 ? "" : ",";
            fieldsInx.append("?" ).append(commaCont);
        }
        String insertSql = "insert into " + table +
                "(" + fields + ") values(" + fieldsInx + ")";
        // Rows go to batchConsume with 50,000 as the batch size, and each list it hands over runs
        // as one executeBatch of the same statement.
        BatchProcessHelper.batchConsume(dimValueList, 50_000, (dataFromTempList) ->
                DB.executeBatch(dbRoute, insertSql, dataFromTempList));
    }

    @Override
    public boolean isMerge() {
        return false;
    }

    /**
     * Returns an immutable empty list.
     */
    @Override
    public List<String> getIdNews() {
        return Collections.emptyList();
    }
}
