/*
 * Rebuilds the field list stored in a table resource's "details_tag" JSON from the model's preset
 * rows or a supplied list. It guarantees an "fid" field, adds one extra field for two specific
 * preset models, and derives a digest format from number, name or bill-number fields. The details
 * are then saved through the "save" operation. It also refreshes the "tableexists" flag of
 * imported data models by checking whether each model's table exists in its database route.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.isc.util.misc.Json;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.constant.EPDMPresetFieldConstant;

public class DataModelPresetFormHepler {
    private static final String EPDM_DATAMODEL_PRESET = "epdm_dm_preset";
    /**
     * Each preset row becomes a field map with the private, primary-key and required flags set to
     * "0", and with its name, content label and data type copied. With no preset rows, an empty
     * map is returned and no save happens.
     */
    public static Map<String, Object> updateTableModel(long dataModelId){
        QFilter filter = new QFilter("datamodel","=",dataModelId);
        String selectFields = "id,field,content,datatype";

        List<DynamicObject> dynamicObjects = new ArrayList<>(8);
        List<Map<String, Object>> fields = new ArrayList<>(8);
        DynamicObject[] objects = BusinessDataServiceHelper.load(EPDM_DATAMODEL_PRESET, selectFields, new QFilter[]{filter});
        if(objects == null || objects.length == 0){
            return new HashMap<>(8);
        }
        dynamicObjects = Arrays.asList(objects);
        if(!dynamicObjects.isEmpty()){
            fields = dynamicObjects.stream().map(o->{
                Map<String, Object> field = new HashMap<>(16);
                field.put("is_private","0");
                field.put("is_primary_key","0");
                field.put("field",o.getString("field"));
                field.put("label",o.getString("content"));
                field.put("is_required","0");
                field.put("data_type",o.getString("datatype"));
                return field;
            }).collect(Collectors.toList());
        }
        return updateTableModel(dataModelId,fields);
    }
    public static Map<String, Object> updateTableModel(long id, List< Map<String, Object>> fields){
        if (fields.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("fields为空，必须传入字段内容。",
                    "DataModelPresetFormHepler_1",
                    "epm-epml-business"));
        }

        // An "fid" field is inserted at position 0 only if no field is named exactly "fid", so the
        // list always starts with, or already contains, an fid field.
        Map<String, Object> fid = fields.stream().filter(e -> "fid".equals(e.get("field"))).findFirst().orElseGet(() -> null);
        if (null == fid) {
            fields.add(0, EPDMPresetFieldConstant.FID);
        }

        // These two preset model ids each get one extra field appended at the end of the list.
        if (DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(id)) {
            fields.add(EPDMPresetFieldConstant.VOUCHER_FPKEYID);
        } else if (DataModelPresetEnum.T_EPM_BALANCE.getId().equals(id)) {
            fields.add(EPDMPresetFieldConstant.BALANCE_FCURRENCYID);
        }


        // The resource must be a "DataModel.Table" with the same id as the model. Otherwise the
        // method throws.
        QFilter filter = new QFilter("id", "=", id).and("type", "=", "DataModel.Table");
        DynamicObject object = BusinessDataServiceHelper.loadSingle("iscx_resource", "id,modifier,modifytime,details_tag", new QFilter[]{filter});
        if (object == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("id为%s的资源不存在。",
                    "DataModelPresetFormHepler_2",
                    "epm-epml-business"),id));
        }
        Map<String, Object> details = (Map<String, Object>) Json.toObject(object.getString("details_tag"));
        if (details == null) details = new HashMap<>(8);

        // Each field is rebuilt with normalised flag and string values and a newly generated id.
        // Field ids therefore change on every call.
        List<Map<String, Object>> fields_new = new ArrayList<>(fields.size());
        for (Map<String, Object> field : fields) {
            Map<String, Object> temp = new HashMap<>(16);
            temp.put("is_private", D.x(field.get("is_private")));
            boolean is_primary_key = D.x(field.get("is_primary_key"));
            temp.put("is_primary_key", is_primary_key);
            temp.put("field", D.s(field.get("field")));
            temp.put("is_required", D.x(field.get("is_required")));
            temp.put("label", D.s(field.get("label")));
            temp.put("data_type", D.s(field.get("data_type")));
            temp.put("id", D.s(IDService.get().genLongId()));
            fields_new.add(temp);
        }
        details.put("fields", fields_new);

        // 保存摘要属性格式
        details.put("digest_format", "");
        setDigestFormatForEntity(details);
        // The localized placeholder is written only when `D.s` yields null for the value stored
        // above.
        if (D.s(details.get("digest_format")) == null) {
            details.put("digest_format", ResManager.loadKDString("无", "DataModelPresetFormHepler_3", "epm-epml-business"));
        }

        object.set("details_tag", Json.toString(details));
        OperateOption option = OperateOption.create();
        // The "ishasright" variable is passed as "true" in the options of the save below.
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        String type = object.getDataEntityType().getName();
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", type, new DynamicObject[]{object}, option);
        if (operationResult.isSuccess()) {
            Map<String, Object> temp = new HashMap<>(2);
            temp.put("id", id);
            temp.put("msg", "success");
            return temp;
        } else {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // Only the first error or validation message is reported. When there is none, the
            // overall result message is used.
            if (!allErrorOrValidateInfo.isEmpty()) {
                throw new KDBizException(allErrorOrValidateInfo.get(0).getMessage());
            } else {
                throw new KDBizException(operationResult.getMessage());
            }
        }

    }

    public static void setDigestFormatForEntity(Map<String, Object> details) {
        Object f = details.get("fields");
        if (f instanceof List) {
            List<Map<String, Object>> fields = (List<Map<String, Object>>) f;
            // 摘要字段取 number name billno FNumber FName FBillNo
            Set<String> df = new HashSet<>();
            for (Map<String, Object> field : fields) {
                String prop_name = D.s(field.get("field"));
                // Names are matched case-insensitively but stored as written. For example,
                // "Number" and "fname" would both be collected.
                if ("number".equalsIgnoreCase(prop_name) || "name".equalsIgnoreCase(prop_name)
                        || "billno".equalsIgnoreCase(prop_name) || "FNumber".equalsIgnoreCase(prop_name)
                        || "FName".equalsIgnoreCase(prop_name) || "FBillNo".equalsIgnoreCase(prop_name)) {
                    // A HashSet drops names that are exact duplicates. Its iteration order sets
                    // the order of the digest parts.
                    df.add(prop_name);
                }
            }
            innerSetDigestFormat(details, df);
        }
    }

    /**
     * 设置摘要格式
     *
     * @param details
     * @param df      集合
     */
    private static void innerSetDigestFormat(Map<String, Object> details, Set<String> df) {
        if (!df.isEmpty()) {
            // #{}
            StringBuilder sb = new StringBuilder();
            String[] array = df.toArray(new String[0]);
            // Every name after the first is wrapped in parentheses. For example, the array
            // ["number", "name"] gives "#{number}(#{name})", and a third name adds "(#{x})".
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    sb.append('(');
                }
                sb.append("#{");
                sb.append(array[i]);
                sb.append('}');
                if (i > 0) {
                    sb.append(')');
                }
            }
            details.put("digest_format", sb.toString());
        }
    }

    public static void initImportDataModel(Set<Long> mainModelIdList) {
        if (CollectionUtils.isEmpty(mainModelIdList)) {
            return;
        }
        DynamicObject[] mainModelArray = BusinessDataServiceHelper.load(mainModelIdList.toArray(), EntityMetadataCache.getDataEntityType(EpdmDatamodelEnum.getFormId()));
        for (DynamicObject dy : mainModelArray) {
            String table = dy.getString("table");
            //进行数据库校验
            int atSignIndex;
            String dbRoute;
            // A table value such as "t_data@dwroute" is split at its first "@", giving table
            // "t_data" and route "dwroute". Without an "@", the default EPDM route is used.
            if ((atSignIndex = table.indexOf("@")) >= 0) {
                dbRoute = table.substring(atSignIndex + 1);
                table = table.substring(0, atSignIndex);
            } else {
                dbRoute = EPDMConstant.getDBRoute().getRouteKey();
            }
            boolean tableExists = DB.exitsTable(DBRoute.of(dbRoute), table);
            dy.set("tableexists", tableExists);
        }
        // All loaded models are written back in one update after every table has been checked.
        SaveServiceHelper.update(mainModelArray);
    }

}
