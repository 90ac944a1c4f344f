/*
 * Builds the intermediate table with each target column's type chosen from that dimension's data
 * type in the model. The source side, fidnew and the trailing system columns match the parent, and
 * no metric or text columns are written. Dimension attributes come from
 * DIIntegrationUtil.getAllDimPair for the instance's app, model and business model, which doCreate
 * sets before the table is created. Each enum value maps to a type string that getTarFieldMap then
 * converts through trunDataType2Ck.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.FieldInfo;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 中间表数据处理，目标字段类型按维度数据类型确定
 *
 */
public class DIMidExDataHandleService extends DIMidDataHandleService {

    @Override
    protected Map<String, Object> getCopyTableDdl(String compareTable, String singlemetric, String metricType
            , String textfield, String textType,
            Pair<Set<String>, Collection<String>> mappingDim, String dmMainNumber,List<FieldInfo> srcFields) {
        //建表语句
        Map<String, Object> params = new HashMap<>();
        params.put("link", dmMainNumber);
        params.put("table", compareTable);
        params.put("biz", "epdm");
        params.put("remark", "");
        params.put("isDefaultNull", true);
        List<Map<String, String>> fields = new ArrayList<>(16);
        Map<String, String> fid = new HashMap<>(16);
        fid.put("field", "fidnew");
        fid.put("datatype", "long");
        fid.put("required", "Y");
        fid.put("isprimary", "Y");
        fields.add(fid);

        for (String srcDim : mappingDim.p1) {
            Map<String, String> fsrc = getSrcFieldMap(srcDim);
            fields.add(fsrc);
        }

        // The attribute map is keyed by target dimension, and each entry's "dataType" is read as a
        // BizModelErDataTypeEnum. Every mapped target dimension needs an entry here, or the lookup
        // below returns null and reading its data type fails.
        Map<String, Map<String,Object>> dimAttr = DIIntegrationUtil.getAllDimPair(app, modelId, busModelId).p2;
        for (String targetDim : mappingDim.p2) {
            Map<String, Object> attrMap = dimAttr.get(targetDim);
            BizModelErDataTypeEnum mdDimType = (BizModelErDataTypeEnum) attrMap.get("dataType");
            // Currency, ratio and number dimensions become decimal(34,15), which trunDataType2Ck
            // turns into decimal with no length.
            if (BizModelErDataTypeEnum.CURRENCY == mdDimType
                 || BizModelErDataTypeEnum.RATIO == mdDimType
                    || BizModelErDataTypeEnum.NUMBER == mdDimType){
                Map<String, String> ftar = getTarFieldMap(targetDim, "decimal(34,15)");
                fields.add(ftar);
            }else if (BizModelErDataTypeEnum.STRING == mdDimType
                    || BizModelErDataTypeEnum.ENUMTP == mdDimType){
                Map<String, String> ftar = getTarFieldMap(targetDim, "varchar(200)");
                fields.add(ftar);
            }else if (BizModelErDataTypeEnum.DATETIME == mdDimType){
                // "timestamp" matches the time check and becomes a datetime column, while bigint
                // below becomes long.
                Map<String, String> ftar = getTarFieldMap(targetDim, "timestamp");
                fields.add(ftar);
            }else if (BizModelErDataTypeEnum.INTEGER == mdDimType || BizModelErDataTypeEnum.LONG == mdDimType){
                Map<String, String> ftar = getTarFieldMap(targetDim, "bigint");
                fields.add(ftar);
            }else {
                // Any other data type, including a null one, falls back to varchar 200, the same
                // column a string dimension gets.
                Map<String, String> ftar = getTarFieldMap(targetDim, "varchar(200)");
                fields.add(ftar);
            }
        }

        Map<String, String> ftraceid = getIndexFieldMap("ftraceid", compareTable);
        fields.add(ftraceid);

        Map<String, String> fexecuteid = getIndexFieldMap("fexecuteid", compareTable);
        fields.add(fexecuteid);

        Map<String, String> fimpid = new HashMap<>(16);
        fimpid.put("field", "fimpid");
        Pair<String,String> dataType4Ck = trunDataType2Ck(impTablePkType);
        fimpid.put("datatype", dataType4Ck.p1);
        fimpid.put("datalen", dataType4Ck.p2);
        fimpid.put("required", "N");
        fimpid.put("isprimary", "N");
        fimpid.put("isunique", "N");
        fields.add(fimpid);

        Map<String, String> fmsg = new HashMap<>(16);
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


}
