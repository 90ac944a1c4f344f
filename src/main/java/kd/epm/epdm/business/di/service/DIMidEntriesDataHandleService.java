/*
 * Builds the intermediate table with target columns copied from the source table's own columns
 * rather than from the mapped target dimensions. Like the parent, it starts with fidnew and the
 * mapped source dimension columns and ends with the trace, execute, import, message and status
 * columns. Unlike the parent, it writes no metric or text columns. One _t column is added per
 * source column, except f_sys_primary. Its getTarFieldMap override converts each source type with
 * DataModelFieldDataTypeEnum instead of trunDataType2Ck.
 */
package kd.epm.epdm.business.di.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.FieldInfo;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.Pair;

/**
 * 中间表数据处理，目标字段取自源表字段
 *
 */
public class DIMidEntriesDataHandleService extends DIMidDataHandleService {
    @Override
    protected Map<String, Object> getCopyTableDdl(String compareTable, String singlemetric, String metricType,
                                                  String textfield, String textType,
                                                  Pair<Set<String>, Collection<String>> mappingDim, String dmMainNumber,List<FieldInfo> srcFields) {

        List<String> ignoreDim = Lists.newArrayList("f_sys_primary");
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

        // srcFields is the source table's column list read in createTable, so the target columns
        // follow that table's column order. The skip check compares the exact column name, case
        // included.
        for (FieldInfo fieldInfo : srcFields) {
            if (ignoreDim.contains(fieldInfo.getFieldName())){
                continue;
            }
            Map<String, String> ftar = getTarFieldMap(fieldInfo.getFieldName(), fieldInfo.getDataType());
            // Only a column named exactly fnumber gets the checknum index name added to its field
            // map.
            if ("fnumber".equals(fieldInfo.getFieldName())){
                ftar.put(EpdmDmPresetEnum.idxname.s(), "checknum");
            }
            fields.add(ftar);
        }



        Map<String, String> ftraceid = getIndexFieldMap("ftraceid", compareTable);
        fields.add(ftraceid);

        Map<String, String> fexecuteid = getIndexFieldMap("fexecuteid", compareTable);
        fields.add(fexecuteid);

        Map<String, String> fimpid = new HashMap<>();
        fimpid.put("field", "fimpid");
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

    @Override
    protected Map<String, String> getTarFieldMap(String targetDim, String dataType) {
        Map<String, String> ftar = new HashMap<>();
        ftar.put("field", ("f" + targetDim + "_t").toLowerCase());
        ftar.put("datatype", DataModelFieldDataTypeEnum.iscxToEpdmType(dataType));
        // A length of 200 is set only when the raw type is exactly "varchar". "VARCHAR" or
        // "varchar(50)" gets a null length.
        ftar.put("datalen", dataType.equals("varchar") ? "200" : null);
        ftar.put("required", "N");
        ftar.put("isprimary", "N");
        ftar.put("isunique", "N");
        return ftar;
    }
}
