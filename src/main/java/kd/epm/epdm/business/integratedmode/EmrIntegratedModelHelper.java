/*
 * Moves integrated-model definitions to and from union business models. saveToEmr builds a union
 * model bean and one field per checked output field of the last flow node. For each field it
 * resolves the source model id through the alias of its table node, then opens the add-new union
 * model form. saveFromEmr goes the other way: it loads the stored UI JSON for a data model,
 * records the business model id in it, saves it back, and updates the storage scheme's status
 * codes. Errors in saveFromEmr are logged and reported as false.
 */
package kd.epm.epdm.business.integratedmode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.combination.UnionBizModelField;
import kd.epm.epbs.business.model.bizmodel.combination.UnionBizModelFormUtil;
import kd.epm.epbs.business.model.bizmodel.combination.UnionModelBean;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epdm.common.integratedmode.TableField;
import kd.epm.epdm.common.integratedmode.UiData;

/**
 * EMR 集成模式助手
 */
public class EmrIntegratedModelHelper {

    protected final static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(EmrIntegratedModelHelper.class);

    /**
     * 保存到EMR，打开新增联合业务模型表单
     *
     * @param data               业务模型uidata数据
     * @param modelId
     * @param catalogId
     * @param integratedModelId
     */
    public static void saveToEmr(IFormView view, UiData data, long modelId, long domainId, String catalogId, long integratedModelId) {

        // The bean is built before the last-node check, but when the check fails nothing is
        // opened.
        UnionModelBean unionModelBean = new UnionModelBean(integratedModelId, IDUtils.toLong(catalogId), data.getNumber(), new LocaleString(data.getName()));
        List<UnionBizModelField> fields = new ArrayList<>(0);

        FlowNodeSerialize lastNode = IntegratedModeConverter.getLastNode(data);
        if (lastNode == null) {
            return;
        }
        List<TableField> tableFields = IntegratedModeHelper.getFields(lastNode, data.getFlowNodes(), data.getFlowEdges());

        // 记录表格对应的模型ID <1209_mr, 1100>
        Map<String, Long> map = new HashMap<>(0);
        // Only Table nodes carry a source model; a repeated alias keeps the id of the last node
        // seen.
        List<FlowNodeSerialize> tables = data.getFlowNodes().stream().filter(x -> x.getType() == FlowNodeTypeEnum.Table).collect(Collectors.toList());
        for (FlowNodeSerialize node : tables) {
            map.put(node.getAliasNumber(), IDUtils.toLong(node.getFromModelId()));
        }

        List<TableField> checked = tableFields.stream().filter(TableField::getChecked).collect(Collectors.toList());
        for (TableField tableField : checked) {
            // A field whose source table alias has no Table node gets model id 0.
            Long dataModelId = map.getOrDefault(tableField.getFromTable(), 0L);
            // 根据字段映射 获取最后输出字段编码
            String number = IntegratedModeConverter.getRenameMapOutputNumber(tableField, tableField.getNumber(), lastNode.getFieldRenames());
            UnionBizModelField field = new UnionBizModelField(dataModelId, number, new LocaleString(tableField.getName()));
            field.setDbDataType(tableField.getDataType());
            if (tableField.getMemo() != null) {
                // The size comes from the memo's "dataLen", defaulting to "50" when the key is
                // absent; a non-numeric value makes parseInt throw, and the form is not opened.
                field.setFieldSize(Integer.parseInt(tableField.getMemo().getOrDefault("dataLen", "50").toString()));
            }
            field.setMustInput(tableField.getRequired());
            // Every field is created as non-unique, whatever the source defines.
            field.setUnique(false);
            fields.add(field);
        }
        UnionBizModelFormUtil.openAddNewUnionBizModelForm(view, modelId, domainId, unionModelBean, fields);
    }

    /**
     * 保存到当前数据模型
     * @param dataModelId
     * @param bizModelId
     * @return
     */
    public static boolean saveFromEmr(Long dataModelId, Long bizModelId) {
        try {
            // Null ids return false before any query is run.
            if (IDUtils.isNull(dataModelId) || IDUtils.isNull(bizModelId)) {
                return false;
            }
            // 1. 查询集成建模对应的ui数据
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm_cps_model", "id,linkrowid,content", new QFilter("linkrowid", "=", dataModelId).toArray());
            if (dynamicObject == null) {
                return false;
            }
            String content = dynamicObject.getString("content");
            if (StringUtils.isEmpty(content)) {
                return false;
            }
            UiData uiData = JSONUtils.parse(content, UiData.class);
            if (uiData == null) {
                return false;
            }
            // The business model id is stored as a string inside the UI data before the config is
            // saved.
            uiData.setBizModelId(bizModelId.toString());
            IntegratedModeHelper.saveConfig(dataModelId, JSONUtils.toString(uiData));
            // 更新集成建模的存储方案状态
            EPDM_UNDM_TASK storageScheme = IntegratedModeHelper.getStorageScheme(dataModelId.toString());
            // The deployment and run status codes are overwritten together, and the scheme is
            // saved only after the config.
            storageScheme.setDepstatus("3");
            storageScheme.setRunstatus("0");
            IntegratedModeHelper.saveOrUpdateByLinkedModeId(storageScheme);
        } catch (Exception e) {
            // Any exception, including one raised after saveConfig has already run, ends in false,
            // so false does not guarantee that nothing was written.
            logger.error(e);
            return false;
        }
        return true;
    }
}
