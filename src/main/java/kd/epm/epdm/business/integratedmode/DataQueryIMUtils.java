/*
 * Sets up a data-query form according to the chosen model's type, fills a field list from an
 * integrated model's flow graph, and runs a filtered query whose rows it flattens into maps.
 * componentsInitialize reads the model's type and stores it in the page cache. It then hides or
 * locks controls, and finally calls componentsInitializeByStruct for the struct-model rules. The
 * field-list overloads rebuild the caller's list only for combined models that are not deployed,
 * using the fields of the last flow node. Type checks and the database-link lookup each run a
 * single-record query.
 */
package kd.epm.epdm.business.integratedmode;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.IMColumn;
import kd.epm.epdm.common.integratedmode.TableField;
import kd.epm.epdm.common.integratedmode.UiData;

/**
 * 集成模式 数据查询工具类
 */
public class DataQueryIMUtils {

    /**
     * 控制组件是否可见、可用
     *
     * @param view
     * @param modelId
     */
    public static void componentsInitialize(IFormView view, Long modelId) {
        // With no model selected the method returns at once, so the page cache and control states
        // keep their previous values.
        DynamicObject dynamicObject = (DynamicObject) view.getModel().getValue("model");
        if (dynamicObject == null) {
            return;
        }
        String type = dynamicObject.getString("type.number");
        // Caching the type number lets later requests on the same page read it without querying
        // the model again.
        view.getPageCache().put("type", type);
        // visible is false only for combined (DataComb) models, which lose the ordering and
        // grouping tabs, count and function controls, and get a locked, preset link.
        Boolean visible = !ResourceTypeEnum.DataComb.getNumber().equals(type);
        view.setVisible(visible, "tab_orders", "tab_groups", "iscount", "func");
        view.setEnable(visible, "link");
        if (!visible) {
            // Looks up the database link numbered "epdm_epml"; if no such record exists the link
            // field is left unchanged.
            DynamicObject dy = QueryServiceHelper.queryOne("isc_database_link", "id", new QFilter("number", "=", "epdm_epml").toArray());
            if (dy != null) {
                view.getModel().setValue("link", dy.getLong("id"));
            }
        }
        // Runs last, so for struct models its hiding of tab_groups overrides the visible=true set
        // a few lines above.
        componentsInitializeByStruct(view, modelId, type);
    }

    /**
     * 取数模型为数据结构模型时，隐藏分组
     * @param view
     * @param modelId
     * @param type
     */
    public static void componentsInitializeByStruct(IFormView view, Long modelId, String type) {
        boolean isStruct = ResourceTypeEnum.DataStruct.getNumber().equals(type);
        if (isStruct) {
            boolean isMDDNoExt = false;
            // A null pair means no business model is linked, and grouping stays visible.
            Pair<Long, Long> modelInfo = DataModelHelper.getBizModelInfo(modelId);
            if (null != modelInfo) {
                //获取业务模型信息
                BizDataModelRequest request = new BizDataModelRequest(modelInfo.p1, modelInfo.p2);
                // Grouping is hidden only when a business model exists and reports
                // isMultiAndNotExtModel.
                isMDDNoExt = null != request.getBizModel() && request.getBizModel().isMultiAndNotExtModel();
            }
            view.setVisible(!isMDDNoExt, "tab_groups");
        }
        //获取字段的下拉框数据
        List<ValueMapItem> items = ((ComboProp) view.getModel().getProperty("gmethod")).getComboItems();
        //数据结构模型时仅SUM可选
        ((ComboEdit) view.getControl("gmethod")).setComboItems(items.stream().map(e -> new ComboItem(null, e.getName(), e.getValue(), isStruct ? "SUM".equals(e.getValue()) : true)).collect(Collectors.toList()));
    }

    /**
     * Acts only when the given type is DataComb and the model is not deployed; otherwise the
     * caller's list is returned untouched. Clearing first makes the result replace the list rather
     * than append to it.
     */
    public static void getFields(Long modelId, String type, List<Map<String, Object>> fields) {
        if (ResourceTypeEnum.DataComb.getNumber().equals(type)) {
            if (!isDeploy(modelId)) {
                fields.clear();
                UiData data = IntegratedModeHelper.getUiData(modelId);
                getFields(data, fields);
            }
        }
    }

    /**
     * Same as the overload above, but costs one extra query because isCombo reads the type from
     * the model record.
     */
    public static void getFields(Long modelId, List<Map<String, Object>> fields) {
        if (isCombo(modelId)){
            if (!isDeploy(modelId)) {
                fields.clear();
                UiData data = IntegratedModeHelper.getUiData(modelId);
                getFields(data, fields);
            }
        }
    }

    private static void getFields(UiData data, List<Map<String, Object>> fields) {

        // Without a last node there is no output, and the list stays as cleared by the caller.
        FlowNodeSerialize lastNode = IntegratedModeConverter.getLastNode(data);
        if (lastNode == null) {
            return;
        }
        List<TableField> tableFields = IntegratedModeHelper.getFields(lastNode, data.getFlowNodes(), data.getFlowEdges());
        for (TableField tableField : tableFields) {
            // 字段编码由来源表_字段编码组成，只有一个节点时直接用字段编码
            String number = tableField.getFromTable() + '_' + tableField.getNumber();
            // With two or more nodes a field "amt" from table "t1" becomes "t1_amt"; with a single
            // node it stays "amt", since no source can clash.
            if (data.getFlowNodes().size() == 1) {
                number = tableField.getNumber();
            }
            Map<String, Object> map = new HashMap<>(0);
            map.put("is_primary_key", false);
            map.put("field", number);
            map.put("label", tableField.getName());
            map.put("fullnumber", number);
            map.put("id", tableField.getId());
            map.put("data_type", tableField.getDataType());
            map.put("isLeaf", true);
            // The map is built for every field, but only checked fields reach the list.
            if (tableField.getChecked()) {
                fields.add(map);
            }
        }
    }

    /**
     * 获取集成模型的所有字段
     *
     * @param data
     * @param enabledPrefix 是否添加表单编码、字段ID前缀 例如：epdm_001_field_fy_001
     * @return
     */
    public static Map<String, String> getFields(UiData data, boolean enabledPrefix) {
        // Without the prefix, two tables with the same field number share one key, and the later
        // field's name overwrites the earlier one.
        Map<String, String> map = new HashMap<>(0);
        List<TableField> tableFields = getTableFields(data);
        for (TableField tableField : tableFields) {
            String prefix = enabledPrefix ? tableField.getFromTable() + '_' : "";
            if (tableField.getChecked()) {
                map.put(prefix + tableField.getNumber(), tableField.getName());
            }
        }
        return map;
    }

    private static List<TableField> getTableFields(UiData data) {
        FlowNodeSerialize lastNode = IntegratedModeConverter.getLastNode(data);
        if (lastNode == null) {
            // An empty list lets callers loop without a null check when the flow has no last node.
            return new ArrayList<>(0);
        }
        return IntegratedModeHelper.getFields(lastNode, data.getFlowNodes(), data.getFlowEdges());
    }


    public static boolean isCombo(Long modelId) {
        // A missing record yields false rather than an exception.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id, type", new QFilter("id", "=", modelId).toArray());
        return !Objects.isNull(dynamicObject) && ResourceTypeEnum.DataComb.getNumber().equals(dynamicObject.getString("type"));
    }

    public static boolean isDeploy(Long modelId) {
        return IntegratedModeHelper.isDeploy(modelId);
    }

    /**
     * 判断是否为数据结构模型
     * @param modelId
     * @return
     */
    public static boolean isStruct(Long modelId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id, type", new QFilter("id", "=", modelId).toArray());
        return !Objects.isNull(dynamicObject) && ResourceTypeEnum.DataStruct.getNumber().equals(dynamicObject.getString("type"));
    }

    public static List<Map<String, Object>> query(DynamicObject aly) {
        Long modelId = aly.getLong("model_id");
        // The filter is built from the analysis object; the third query argument is passed as
        // null.
        QFilter filter = QueryDesignerControlHelper.buildQueryFilterCB(aly);
        EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query = IntegratedModeHelper.query(modelId, filter, null);
        // A null response, null data or an unsuccessful result all give an empty list, so callers
        // cannot tell failure from no rows.
        if (query != null && query.getData() != null && query.isSuccess()) {
            List<IMColumn> columns = query.getData().item1;
            List<JSONObject> rows = query.getData().item2;
            List<Map<String, Object>> list = new ArrayList<>(0);
            for (JSONObject row : rows) {
                Map<String, Object> map = new HashMap<>(0);
                for (IMColumn column : columns) {
                    // 列名统一以小写形式放置
                    String name = column.getCode()+" / "+column.getName();
                    String code = row.getOrDefault(column.getCode(), "").toString();
                    map.put(name.toLowerCase(), code);
                }
                list.add(map);
            }
            return list;
        }
        return new ArrayList<>(0);
    }
}
