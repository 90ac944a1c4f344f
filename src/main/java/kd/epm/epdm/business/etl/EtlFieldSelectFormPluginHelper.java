/*
 * Supports an ETL field-selection form: a data model's nested JSON field tree is flattened into
 * rows carrying parent ids and dotted full numbers, filtered against selected, allowed and preset
 * lists, and copied into form entry rows by position. getFieldsByDataModel caches the flattened
 * list per thread, buildRow recurses through child fields, and fillData expects its list in the
 * same order and at least as long as the entry collection. The showFieldSelectorForm overloads
 * gather the row number, model id, already-chosen and allowed field lists from the calling form
 * and open the selector with them.
 */
package kd.epm.epdm.business.etl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMETLTaskConstant;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EtlFieldSelectFormPluginHelper {

    /**
     * Flattens the field tree depth-first, appending each kept field before its children so rows
     * follow parent-then-child order. Example: a REF field customer with id 7 and child name
     * becomes two rows, customer with pid 0 and fullnumber customer, then name with pid 7 and
     * fullnumber customer.name. REF and ENTRIES fields bypass the filter and selected checks so
     * their children can still be reached; a field whose full number is a key in presetFixMap is
     * dropped together with its whole subtree.
     */
    public static void buildRow(List<Map<String,Object>> list, JSONArray dataModelFields, Long pid,
                                String parentFullNumber,
                                Map<String,Object> presetFixMap,
                                List<String> selectedList,
                                List<String> filterList){
        if(null == dataModelFields) {
            return;
        }

        /**
         * 1. 构造数据
         */
        for (Object dataModelField : dataModelFields) {
            JSONObject field = (JSONObject) dataModelField;

            Long id = field.getLong("id");
            String fullNumber = field.getString("field");
            String dataType = field.getString("data_type");

            if(null != parentFullNumber){
                fullNumber = parentFullNumber + '.' + fullNumber;
            }

            /**
             * 是否在排除列表中，不要
             */
            if(!"REF".equals(dataType)
                    && !"ENTRIES".equals(dataType)){
                // A null filterList lets every field through; a non-null one, even an empty one,
                // keeps only the full numbers it lists.
                if(null != filterList && !filterList.contains(fullNumber)) {
                    // 不在过滤列表中，不要
                    continue;
                }
                // A null selectedList excludes nothing.
                if(null != selectedList && selectedList.contains(fullNumber)) {
                    // 已经选择了，不要
                    continue;
                }
            }


            // Writes into the source JSONObject itself, so the caller's JSONArray gains the pid
            // and fullnumber keys as well, and the list holds those same objects.
            field.put("pid", pid);
            field.put("fullnumber", fullNumber);

            //进一步处理数据
            if(null == presetFixMap || !presetFixMap.containsKey(fullNumber)) {
                list.add(field);

                // 是否有子节点
                JSONArray fields = field.getJSONArray("fields");
                // The leaf flag depends only on whether a fields array exists, so a parent whose
                // children were all filtered out is still marked as not a leaf.
                if(null != fields) {
                    buildRow(list, fields, id, fullNumber, presetFixMap,selectedList,filterList);
                    field.put("isLeaf", false);
                } else {
                    field.put("isLeaf", true);
                }
            }
        }
    }

    /**
     * 使用线程变量防止重复调用
     */
    public static  List<Map<String,Object>> getFieldsByDataModel(Long dataModelId,List<String> selectedList,List<String> filterList){
        // The cache key holds only the model id, so within one thread a repeat call for the same
        // id returns the list built by the first call, whatever selectedList and filterList it
        // passes.
        return (List<Map<String, Object>>) ThreadCache.get("getFieldsByDataModel-" + dataModelId, () -> {
            // May be null, in which case no field is dropped on the preset ground.
            Map<String, Object> presetFixMap = (Map<String, Object>) EPDMETLTaskConstant.PRESET_DM_FIX_MAPPING.get(dataModelId);
            JSONArray dataModelFields = DataModelServiceHelper.get().getDataModelFields(dataModelId);
            List<Map<String, Object>> list = new ArrayList<>(10);
            // Top-level fields get pid 0 and no parent prefix.
            buildRow(list, dataModelFields, 0L, null,presetFixMap,selectedList,filterList);
            return list;
        });
    }


    /**
     * Copies rows by index: row i of entryEntity receives element i of list, so the entry rows
     * must already exist and list must have at least as many elements, or list.get throws
     * IndexOutOfBoundsException; extra list elements are ignored.
     */
    public static void fillData(List<Map<String,Object>> list, DynamicObjectCollection entryEntity){
        /**
         * 2. 填充行
         */
        for(int i = 0; i < entryEntity.size(); i++){
            Map<String, Object> field = list.get(i);

            DynamicObject dynamicObject = entryEntity.get(i);

            // 字段内部标记
            dynamicObject.set("id", field.get("id"));
            dynamicObject.set("pid", field.get("pid"));
            // 字段全称
            dynamicObject.set("fullnumber", field.get("fullnumber"));
            // 字段编码
            dynamicObject.set("field", field.get("field"));
            // 字段类型
            dynamicObject.set("data_type", field.get("data_type"));

            // "label":"字段显示名称"
            dynamicObject.set("label", field.get("label"));
            dynamicObject.set("is_multiple", field.get("is_multiple"));// 是否多选
            // 是否必填
            dynamicObject.set("is_required", field.get("is_required"));
            // 是否主键字段
            dynamicObject.set("is_primary_key", field.get("is_primary_key"));
            // 是否可修改
            dynamicObject.set("is_private", field.get("is_private"));
            // 是否为叶子节点
            dynamicObject.set("is_leaf", field.get("isLeaf"));
        }
    }

    /**
     * 显示字段选择表单。
     *
     * @param form view
     * @param model  数据模型
     * @param modelName model 字段
     * @param fieldKey 字段选择的。不传null
     * @param entryName model.entry
     * @param filterKey 传递的。不传null
     * @param filterEntry  传递数据的
     * @param row 把内部行放过去
     * @param blackList 黑名单。包含的要过滤掉
     */
    public static void showFieldSelectorForm(AbstractFormPlugin form, IDataModel model,  String modelName, String fieldKey, String entryName,
                                             String filterKey, String filterEntry,
                                             int row, List<String> blackList) {
        IFormView view = form.getView();
        // A model id of 0 means no data model has been picked yet, so the user gets a tip and no
        // form opens.
        long modelId = IDataModelUtils.getDynamicObjectId(modelName, model);
        if(modelId == 0){
            view.showTipNotification(ResManager.loadKDString("请先选择数据模型。", "EtlFieldSelectFormPluginHelper_1", "epm-epml-business",  new Object[0]), 5000);
            return;
        }

        // Delegates to the id-based overload once a real id is known.
        showFieldSelectorForm(form, model, modelId, fieldKey, entryName, filterKey,filterEntry, row, blackList);
    }

    /**
     * Builds the selector's open parameters: customData carries the caller's row under $row,
     * resourceId is the model id, selectList joins blackList with values already in the target
     * entry, and filterList holds the values from the filter entry.
     */
    public static void showFieldSelectorForm(AbstractFormPlugin form, IDataModel model,  long modelId, String fieldKey, String entryName,
                                             String filterKey, String filterEntry,
                                             int row, List<String> blackList) {
        Map<String, Object> param = new HashMap<>(16);

        // 传行号
        Map<String, Object> customData = new HashMap<>(16);
        customData.put("$row", row);
        param.put("customData", customData);

        param.put("resourceId", modelId);

        /**  已选择的。从黑名单开始，从model的entry中获得*/
        List<String> selecedtList = new ArrayList<>(8);
        if(CollectionUtils.isNotEmpty(blackList)) {
            selecedtList.addAll(blackList);
        }

        // Fields already present in the entry are treated like blacklisted ones; for example
        // blackList [a] with entry values b and c gives selectList [a, b, c], duplicates kept. A
        // null fieldKey skips this and leaves only the blacklist.
        if(null != fieldKey) {
            DynamicObjectCollection entryEntity = (DynamicObjectCollection) model.getEntryEntity(entryName);
            if(null != entryEntity && !entryEntity.isEmpty()) {
                List<String> selected = entryEntity.stream().map(row2 -> row2.getString(fieldKey)).collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(selected)) {
                    selecedtList.addAll(selected);
                }
            }
        }

        // selectList is put only when non-empty, so the receiving form sees no key rather than an
        // empty list.
        if(CollectionUtils.isNotEmpty(selecedtList)) {
            param.put("selectList", selecedtList);
        }

        /** 被过滤的 */

        if(null != filterKey){
            // filterList is put only when the filter entry has rows, so an empty or missing filter
            // entry means no filterList key at all.
            DynamicObjectCollection entryEntity = (DynamicObjectCollection) model.getEntryEntity(filterEntry);
            if(null != entryEntity && !entryEntity.isEmpty()) {
                List<String> filterList = entryEntity.stream().map(row2 -> row2.getString(filterKey)).collect(Collectors.toList());
                param.put("filterList", filterList);
            }
        }


        FormOpener.showForm(form, "epdm_etl_field_select", "", param, entryName);
    }


}
