/*
 * Builds the column definition the base service uses to create the intermediate (copy) table for a
 * table-type integration. The definition is a parameter map whose "fields" entry is an ordered
 * list of per-column maps. Columns go in a fixed order: the fidnew key, one column per mapped
 * source dimension, a mirrored "_t" column for each target-table column (plus a "_sum" column for
 * numeric ones), and then trace, execution, import id, message and status columns. The target
 * columns are read live through the route named by dmMainNumber, so the intermediate table follows
 * the target table's current structure.
 */
package kd.epm.epdm.business.di.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 表的中间表实现
 *
 */
public class DIMidTableDataHandleService extends DIMidDataHandleService {

	/**
	 * 获取中间表ddl
	 */
	@Override
	protected Map<String, Object> getCopyTableDdl(String compareTable, String singlemetric, String metricType,
			String textfield, String textType, Pair<Set<String>,Collection<String>> mappingDim, String dmMainNumber,
			List<FieldInfo> srcFields) {
		// 基础信息
		Map<String, Object> params = new HashMap<>();
		// The data-model number serves as both the DDL link here and the DB route used below to
		// read the target table's columns.
		params.put("link", dmMainNumber);
		params.put("table", compareTable);
		params.put("biz", "epdm");
		params.put("remark", "");
		params.put("isDefaultNull", true);
		
		List<Map<String, String>> fields = new ArrayList<>(16);
		// 主键
		fields.add(getFieldMap("fidnew", "long", "", "Y", "Y", ""));
		// 维度匹配中所有原维度
		for (String srcDim : mappingDim.p1) {
			Map<String, String> fsrc = getSrcFieldMap(srcDim);
			fields.add(fsrc);
		}

        // scheme is an inherited field, so it must already hold the current scheme or no target
        // table name can be read.
        String tarTable = DIIntegrationUtil.getSchemeParamValue(scheme, DIContextParam.TAR_TABLE);
        //查询目标表
        List<FieldInfo> tarTableFieldInfoList = DIIntegrationUtil.getFieldInfo(DBRoute.of(dmMainNumber), tarTable);

        // f_sys_primary gets no mirror column; fidnew is this table's primary key instead.
        List<String> ignoreDim = Lists.newArrayList("f_sys_primary");
        //生产字段_t做为中间表字段
		for(FieldInfo fieldInfo : tarTableFieldInfoList){
            if(ignoreDim.contains(fieldInfo.getFieldName())){
                continue;
            }
            // For example, a target column "Amount" becomes "famount_t".
            String targetFieldName =  ("f" + fieldInfo.getFieldName() + "_t").toLowerCase();
            String targetFieldType = DataModelFieldDataTypeEnum.iscxToEpdmType(fieldInfo.getDataType());
            String targetFieldLen = D.s(fieldInfo.getDataLength());
            // Only varchar gets the 200 fallback; other types with no length keep an empty
            // datalen.
            if (StringUtils.isEmpty(targetFieldLen) && DataModelFieldDataTypeEnum.VARCHAR.name().toLowerCase(Locale.ENGLISH).equals(targetFieldType)) {
            	// varchar 无长度时默认 200
                targetFieldLen = "200";
            }
            fields.add(getFieldMap(targetFieldName, targetFieldType, targetFieldLen, "N", "N", "N"));
            // A numeric column, such as amount, also gets "famount_sum" with the same type and
            // length. The summing step writes group totals into it.
            if(DataModelFieldDataTypeEnum.isNumberType(fieldInfo.getDataType())){
                String targetFieldNameSum = ("f" + fieldInfo.getFieldName() + "_sum").toLowerCase();
                fields.add(getFieldMap(targetFieldNameSum, targetFieldType, targetFieldLen, "N", "N", "N"));
            }
        }

		// ftraceid later holds the largest fidnew of each summed group, and fexecuteid scopes
		// every query to one run, so both are indexed.
		fields.add(getIndexFieldMap("ftraceid", compareTable));
		fields.add(getIndexFieldMap("fexecuteid", compareTable));
		
		// 导入数据id
		Pair<String, String> dataType4Ck = trunDataType2Ck(impTablePkType);
		// The import-id column copies the import table's key type: p1 is the type and p2 is the
		// length.
		fields.add(getFieldMap("fimpid", dataType4Ck.p1, dataType4Ck.p2, "N", "N", "N"));
		// The 2000 length matches the cap that the integration service applies when it appends
		// messages.
		fields.add(getFieldMap("fmsg", "varchar", "2000", "N", "N", "N"));
		fields.add(getStatusFieldMap("fmatchingstatus"));
		fields.add(getStatusFieldMap("folapstatus"));

		params.put("fields", fields);
		return params;
	}

	/**
	 * The flags are the strings "Y"/"N" and go in the order required, primary, unique, so callers
	 * must keep that positional order.
	 */
	private Map<String, String> getFieldMap(String fieldName, String dataType, String dataLen, String isRequired,
			String isPrimary, String isUnique) {
		Map<String, String> fieldMap = new HashMap<>();
		fieldMap.put("field", fieldName);
		fieldMap.put("datatype", dataType);
		fieldMap.put("datalen", dataLen);
		fieldMap.put("required", isRequired);
		fieldMap.put("isprimary", isPrimary);
		fieldMap.put("isunique", isUnique);
		return fieldMap;
	}
	
}
