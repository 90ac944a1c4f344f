/*
 * Backs the integrated-mode design form, where a front-end custom control edits a flow of table,
 * join, field-select, filter, group and calc nodes stored as UiData JSON. The model tree and each
 * reply to the front end go out through SendToVue. The flow config is kept in epdm_dm_cps_model,
 * keyed by the data model id in linkrowid, while schedules and variable settings live in
 * epdm_undm_task, keyed by linkmodelid. getFields walks the flow edges backwards to work out which
 * columns each node outputs. The query, unionModelConvert and getFuncEnvMicroService methods all
 * build on that walk. The class keeps no mutable state apart from its static constants, so every
 * call reads the stored records again.
 */
package kd.epm.epdm.business.integratedmode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.dataengine.DataEngineTaskHelper;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.BizUnionJsonRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.rules.models.PluginCallbackEvent;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskActEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.common.constant.IntegratedModeConstants;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;
import kd.epm.epdm.common.integratedmode.CalcField;
import kd.epm.epdm.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epdm.common.integratedmode.EpdmPluginCallbackEvent;
import kd.epm.epdm.common.integratedmode.FieldSelectNodeConfig;
import kd.epm.epdm.common.integratedmode.FlowEdge;
import kd.epm.epdm.common.integratedmode.FlowNode;
import kd.epm.epdm.common.integratedmode.FlowNodeSerialize;
import kd.epm.epdm.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epdm.common.integratedmode.FuncEnvExt;
import kd.epm.epdm.common.integratedmode.GroupBySummaryField;
import kd.epm.epdm.common.integratedmode.GroupBySummaryTypeEnum;
import kd.epm.epdm.common.integratedmode.IMColumn;
import kd.epm.epdm.common.integratedmode.JoinNodeConfig;
import kd.epm.epdm.common.integratedmode.JoinNodeId;
import kd.epm.epdm.common.integratedmode.SolutionFilterProps;
import kd.epm.epdm.common.integratedmode.TableField;
import kd.epm.epdm.common.integratedmode.TableNodeConfig;
import kd.epm.epdm.common.integratedmode.TreeNode;
import kd.epm.epdm.common.integratedmode.UiData;
import kd.epm.epdm.common.util.CatalogUtil;
import kd.sdk.kingscript.util.Tuple;

/**
 * Static-only helper; every public method reads or writes persisted records or form controls
 * directly, so callers can invoke them in any order once a data model id exists.
 */
public class IntegratedModeHelper {
    /**
     * Both ENTITY_ID and APP_ID are passed to every OperationLogUtil.writeLog call in this class,
     * so changing them changes where save and update logs are filed.
     */
    public static String ENTITY_ID = "epdm_integrated_mode";

    public static String APP_ID = "epdm";

    /**
     * Receives the errors that query, tableExists, executeComboTypeCheck and the
     * microservice-style methods catch and turn into return codes instead of rethrowing.
     */
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IntegratedModeHelper.class);

    /**
     * Condition value that marks a filter row as bound to a variable; getFuncEnvMicroService
     * collects only filters whose condition equals it.
     */
    final static String VARIABLE = "variable";

    /**
     * 一体化设计，获取模型树
     *
     * @param view
     * @return
     */
    public static List<TreeNode> getTree(IFormView view) {
        // initDataModelTree must run before getRootWithCache, because the root is read from what
        // the init step put into the tree control's cache. The returned list is flat: the root
        // comes first, then the descendants in depth-first pre-order, each carrying its parent id
        // so the front end can rebuild the hierarchy.
        TreeView treeView = view.getControl("treeviewap");
        DataModelServiceHelper.get()
                .initDataModelTree(treeView, null);

        kd.bos.entity.tree.TreeNode treeNode = AbstractTreeBuilder.getRootWithCache(treeView);

        List<TreeNode> treeNodes = new ArrayList<>(1);
        TreeNode root = new kd.epm.epdm.common.integratedmode.TreeNode(treeNode.getId(), treeNode.getText(),
                treeNode.getLongNumber(), treeNode.getParentid(), treeNode.getType());
        treeNodes.add(root);

        getTree(treeNode, treeNodes);

        return treeNodes;
    }

    /**
     * Recurses over every child. Nodes of type DataView, DataComb and DataEntity are not added,
     * but their children are still visited, so a descendant of a skipped node keeps a parentid
     * that points at a node missing from the list.
     */
    private static void getTree(kd.bos.entity.tree.TreeNode treeNode, List<TreeNode> treeNodes) {
        // Leaves, and nodes whose child list is null or empty, end the recursion.
        if (CollectionUtil.isEmpty(treeNode.getChildren())) {
            return;
        }
        for (int i = 0; i < treeNode.getChildren().size(); i++) {
            kd.bos.entity.tree.TreeNode e = treeNode.getChildren().get(i);
            TreeNode treeNode1 = new TreeNode(e.getId(), e.getText(), e.getLongNumber(), e.getParentid(), e.getType());

            if (!ResourceTypeEnum.DataView.getNumber().equals(treeNode1.getType()) && !ResourceTypeEnum.DataComb.getNumber()
                    .equals(treeNode1.getType()) && !ResourceTypeEnum.DataEntity.getNumber()
                    .equals(treeNode1.getType())) {
                treeNodes.add(treeNode1);
            }
            getTree(e, treeNodes);
        }
    }

    /**
     * 一体化设计，初始化模型树
     *
     * @param view
     */
    public static void treeInit(IFormView view) {
        // Pushes the flattened tree to the front end under the EVENT_TREE_INIT event name, which
        // the front end uses to tell this reply apart from others.
        List<TreeNode> treeNodes = IntegratedModeHelper.getTree(view);
        SendToVue(view, new PluginCallbackEvent<List<TreeNode>>(
                IntegratedModeConstants.RequestType.EVENT_TREE_INIT.name(), treeNodes));
    }

    /**
     * 一体化设计，构造回调数据
     *
     * @param view
     * @param data
     * @param <T>
     */
    public static <T> void SendToVue(IFormView view, PluginCallbackEvent<T> data) {
        // Every callback in this class goes through the custom control "customcontrolap". Each
        // call hands one event object to the control by setting its data.
        CustomControl custom = view.getControl("customcontrolap");
        custom.setData(data);
    }

    /**
     * 一体化设计，保存配置
     *
     * @param view
     * @param config
     */
    public static void saveConfig(IFormView view, String config) {
        // The "datamodel" custom parameter holds the id of the data model being edited, as put
        // there by openForm for combo models. Without it the config is not saved at all.
        Long rowId = (Long) view.getFormShowParameter().getCustomParam("datamodel");
        if (IDUtils.isNull(rowId)) {
            return;
        }
        saveConfig(rowId, config);
    }

    /**
     * 判断编码是否存在
     *
     * @param number
     * @return
     */
    private static boolean queryDataModel(String number) {
        // True when a record with exactly this number already exists in the data model entity;
        // used as the duplicate check before a model is created.
        QFilter qFilter = new QFilter("number", "=", number);
        return QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(), new QFilter[]{qFilter});
    }

    /**
     * 一体化设计，创建模型
     *
     * @param data
     * @param catalog
     * @return
     */
    public static Long saveOrUpdateByLinkedModeId(UiData data, String catalog) {
        // Creates the backing data model through the MainModelService "create" call, then stores
        // the UiData as its config. The duplicate number check runs first, so a taken number fails
        // before any remote call. A caught KDBizException is rethrown as is, so the caller sees
        // the service's own message.
        try {
            String number = data.getNumber();
            // Builds the physical table name: "t_" plus the number, with "epdm_" inserted unless
            // the number already starts with "epdm" in any case. Example: "Sales" gives
            // "t_epdm_Sales", while "EPDM_cost" gives "t_EPDM_cost", because only the check is
            // lowercased and the original case is kept.
            String table = "t_" + (data.getNumber().toLowerCase().startsWith("epdm")
                    ? data.getNumber() : "epdm_" + data.getNumber());
            String name = data.getName();
            boolean b = queryDataModel(number);
            if (b) {
                throw new KDBizException(ResManager.loadKDString("编码已存在。", "NumberRuleUtils_4", "epm-epbs-common"));
            }

            Long rowId = 0L;
            Map<String, Object> params = new HashMap<>(0);
            params.put("number", number);
            params.put("name", name);
            params.put("type", ResourceTypeEnum.DataComb.getNumber());
            params.put("table", table);
            params.put("catalog", catalog);
            params.put("biz", "bcm");
            params.put("appid", "epdm");
            params.put("ispreset", "N");
            // The new model gets a single detail column, fid, built from buildField's defaults
            // with required, isprimary and datatype overridden. That makes it a required long
            // primary key.
            List<Map<String, Object>> details = new ArrayList<>();
            Map<String, Object> overwrite = new HashMap<>();
            overwrite.put("required", "Y");
            overwrite.put("isprimary", "Y");
            overwrite.put("datatype", "long");
            Map<String, Object> fid = buildField("fid", overwrite);
            details.add(fid);
            params.put("details", details);

            // The call goes to the epm cloud and epdm app. On failure, a save-failure log line is
            // written with the number and the service's message is thrown as a KDBizException, so
            // nothing is stored in epdm_dm_cps_model.
            EPDMDataResponse<Map<String, Object>> response = (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                    "epm", "epdm", "MainModelService", "create", new Object[]{params});
            if (!response.isSuccess()) {
                OperationLogUtil.writeLog(APP_ID, ENTITY_ID, (IOperationTypeInfo) OperationTypeEnum.SAVE,
                        OperationMsgUtil.getSaveFialTipWithNumber(number));
                throw new KDBizException(response.getMessage());
            }
            // The new model id is read from the response's "id" entry and written back into the
            // UiData before it is serialized. This way the stored config carries its own id, which
            // query(UiData) later uses to look up variables.
            rowId = IDUtils.toLong(response.getData().get("id").toString());
            data.setId(rowId + "");
            saveConfig(rowId, JSONUtils.toString(data));

            //创建成功后的操作相关
            OperationLogUtil.writeLog(APP_ID, ENTITY_ID, (IOperationTypeInfo) OperationTypeEnum.SAVE,
                    OperationMsgUtil.getSaveSucTipWithNumber(number));
            return rowId;
        } catch (KDBizException ex) {
            throw ex;
        }

    }

    /**
     * 保存配置
     *
     * @param linkedId 模型ID
     * @param config   配置信息
     */
    public static void saveConfig(Long linkedId, String config) {
        try {
            // Upserts the config row in epdm_dm_cps_model whose linkrowid equals linkedId. The
            // JSON is parsed only to get a number for the log message. If parsing yields null, the
            // record id is logged instead.
            UiData data = JSONUtils.parse(config, UiData.class);
            QFilter filter = new QFilter("linkrowid", "=", linkedId);
            // queryOne reads at most one row, so only one config per linkrowid is ever updated
            // even if several exist.
            DynamicObject result = QueryServiceHelper.queryOne("epdm_dm_cps_model", "id,linkrowid,content",
                    new QFilter[]{filter});
            if (Objects.isNull(result)) {
                DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("epdm_dm_cps_model");
                // A new row gets a globally generated id, and the save runs inside
                // TXUtils.requiresNew.
                Long id = DB.genGlobalLongId();
                cfg.set("id", id);
                cfg.set("linkrowid", linkedId);
                cfg.set("content", config);
                TXUtils.requiresNew(tx -> SaveServiceHelper.save(new DynamicObject[]{cfg}));

                //保存成功后的操作相关
                String number = data == null ? id.toString() : data.getNumber();
                OperationLogUtil.writeLog(APP_ID, ENTITY_ID, (IOperationTypeInfo) OperationTypeEnum.SAVE,
                        OperationMsgUtil.getSaveSucTipWithNumber(number));
            } else {
                // The update path loads the full entity by the id found above and overwrites only
                // its content before SaveServiceHelper.update, leaving linkrowid and id unchanged.
                TXUtils.requiresNew(tx -> {
                    DynamicObject task = BusinessDataServiceHelper.loadSingle(result.getLong("id"),
                            "epdm_dm_cps_model");
                    task.set("content", config);
                    SaveServiceHelper.update(task);
                });

                //更新成功后的操作相关
                String number = data == null ? result.getString("id") : data.getNumber();
                OperationLogUtil.writeLog(APP_ID, ENTITY_ID, (IOperationTypeInfo) OperationTypeEnum.UPDATE,
                        OperationMsgUtil.getSaveSucTipWithNumber(number));
            }
        } catch (KDBizException ex) {
            throw ex;
        }

    }

    /**
     * 构建字段
     *
     * @param field
     * @param overwrite
     * @return
     */
    public static Map<String, Object> buildField(String field, Map<String, Object> overwrite) {
        // Builds one column description for MainModelService from a fixed set of defaults:
        // varchar, not required, not primary, not unique, type Title, with the field name also
        // used as content and showfields. Entries of overwrite replace defaults only for keys
        // already present, and unknown keys are dropped. Example: {required:Y, isprimary:Y,
        // datatype:long, foo:1} yields a required long primary column and no foo entry.
        Map<String, Object> detail = new HashMap<>(0);
        detail.put("field", field);
        detail.put("content", field);
        // datatype is taken from overwrite here, so the later overwrite loop sets the same value
        // again only when the key is present.
        detail.put("datatype", overwrite.getOrDefault("datatype", "varchar"));
        detail.put("label", DataModelHelper.transLabelValueByApi("1"));
        detail.put("standard", "0");
        detail.put("reftype", "other");
        detail.put("reffield", "");
        detail.put("ref", "");
        detail.put("showfields", field);
        detail.put("required", "N");
        detail.put("isprimary", "N");
        detail.put("type", "Title");
        detail.put("remark", "");
        detail.put("idxname", "");
        detail.put("idxord", 0);
        detail.put("isunique", "N");
        detail.put("resMainId", 0L);
        if (null != overwrite && !overwrite.isEmpty()) {
            overwrite.forEach((k, v) -> {
                if (detail.containsKey(k)) {
                    detail.put(k, v);
                }
            });
        }
        return detail;
    }

    /**
     * 获取配置
     * @param modelId
     * @return
     */
    public static UiData getUiData(Long modelId) {
        // Never returns null for a missing or empty config. An absent row, or a row with empty
        // content, yields a new empty UiData, and only stored content is parsed.
        QFilter filter = new QFilter("linkrowid", "=", modelId);
        DynamicObject result = QueryServiceHelper.queryOne("epdm_dm_cps_model", "linkrowid,content",
                new QFilter[]{filter});
        if (!Objects.isNull(result)) {
            String content = result.getString("content");
            return StringUtils.isEmpty(content) ? new UiData() : JSONUtils.parse(content, UiData.class);
        }
        return new UiData();
    }

    /**
     * 初始化
     *
     * @param view
     */
    public static void initialize(IFormView view) {
        // Restores the editor state for the data model named by the "datamodel" custom parameter,
        // and does nothing when that parameter is null. It loads the config, copies its model and
        // domain ids into the form's custom params for later handlers, sets the header label, and
        // finally pushes DATA_INIT with the whole config.
        Long dataModelId = (Long) view.getFormShowParameter()
                .getCustomParams()
                .get("datamodel");
        if (IDUtils.isNull(dataModelId)) {
            return;
        }
        UiData data = getUiData(dataModelId);

        Long modelId = IDUtils.toLong(data.getModelId());
        Long domainId = IDUtils.toLong(data.getDomainId());
        // Ids that IDUtils treats as null, such as an empty or missing modelId in the config, are
        // not copied, so later handlers must check that the key exists.
        if (IDUtils.isNotNull(modelId)) {
            view.getFormShowParameter().getCustomParams().put("modelId", modelId);
        }
        if (IDUtils.isNotNull(domainId)) {
            view.getFormShowParameter().getCustomParams().put("domainId", domainId);
        }

        // getBasicInfo returns a tuple of nulls when the data model record is gone, and setLabel
        // then formats those nulls into the header text.
        ThreeTuple<String, String, Long> basicInfo = getBasicInfo(dataModelId);

        setLabel(view, basicInfo.item1, basicInfo.item2);

        PluginCallbackEvent<UiData> info = new PluginCallbackEvent<>(IntegratedModeConstants.ResponseType.DATA_INIT.name(),
                data);
        SendToVue(view, info);

    }

    /**
     * 获取模型信息
     *
     * @param view
     * @param obj
     */
    public static void queryTableInfo(IFormView view, JSONObject obj) {
        // Builds a table FlowNode from a tree node that the front end sends as JSON under "data".
        // Every reply uses EVENT_QUERY_TABLE_INFO and echoes the request's "primaryKey" so the
        // front end can match it to its pending request. When the selection is rejected, an empty
        // JSON object is sent along with an error notification.
        String data = obj.getString("data");
        kd.epm.epdm.common.integratedmode.TreeNode treeNode = JSONUtils.parse(data,
                kd.epm.epdm.common.integratedmode.TreeNode.class);
        if (Objects.isNull(treeNode)) {
            return;
        }
        Map<String, Object> params = new HashMap<>(1);
        long modelId = IDUtils.toLong(treeNode.getId());
        // DataTable nodes are checked against the physical database: if tableExists reports false
        // (including on lookup errors), the node is rejected with a notification.
        if (ResourceTypeEnum.DataTable.getNumber()
                .equals(treeNode.getType()) && !tableExists(treeNode.getNumber())) {
            SendToVue(view, new EpdmPluginCallbackEvent<>(
                    IntegratedModeConstants.RequestType.EVENT_QUERY_TABLE_INFO.name(),
                    new JSONObject(), obj.getString("primaryKey")));
            view.showErrorNotification(ResManager.loadKDString(
                    "模型表不支持使用，请重新选择模型表或切换连接配置重新选择。", "IntegratedModeHelper_4", "epm-epml-business"));
            return;
        }

        // The main-model map may redirect the selected id to another model id. When the map has no
        // entry, the selected id itself is used, so fromModelId equals modelId.
        Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper.getDataModelMainIdMap(
                Collections.singletonList(modelId));

        long fromModelId = dataModelMainIdMap.getOrDefault(modelId, modelId);

        params.put("model", modelId);
        params.put("compatible", true);
        params.put("cols", new ArrayList<>());
        // Asks MainModelService for the model's columns with an empty "cols" list and the
        // compatible flag. When the message is not "OK", the method returns without sending any
        // reply, so the front end gets no answer for that primaryKey.
        EPDMDataResponse<List<Map<String, Object>>> fields = (EPDMDataResponse<List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService(
                "epm", "epdm", "MainModelService", "fields", new Object[]{params});
        if (!"OK".equals(fields.getMessage())) {
            return;
        }
        FlowNode node = new FlowNode();

        List<TableField> tableFields = new ArrayList<>(0);
        List<String> dims = new ArrayList<>(0);
        BizModelBean bizModelById = null;
        // Only DataStruct nodes get dimension data and a memo. For other types, dims stays empty
        // and bizModelById stays null, so no field is flagged isDim or renamed below.
        if (ResourceTypeEnum.DataStruct.getNumber()
                .equals(treeNode.getType())) {
            //模型
            MDModel mdModel = DataModelServiceHelper.get()
                    .queryDataModelBizExt(modelId);
            if (null != mdModel) {
                DIIntegrationUtil.initModelNumber(mdModel);
                List<FieldInfo> dimsFieldInfo = QuotaHelper.get()
                        .getDimsFieldInfo(mdModel.getApp(), mdModel.getShowNumber(), mdModel.getBusModelNumber());

                // Collects the lowercase numbers of NORMAL and EXDEND dimensions only. The later
                // match is case-insensitive because both sides are lowercased.
                dims = dimsFieldInfo.stream()
                        .filter(x -> x.getMdDimTypeEnum() == MDDimTypeEnum.NORMAL || x.getMdDimTypeEnum()
                                == MDDimTypeEnum.EXDEND).map(x -> x.getNumber()
                                .toLowerCase())
                        .collect(Collectors.toList());
                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(mdModel.getModelId());
                bizModelById = epbsModelCache.getBizModelById(mdModel.getBusModelId());
                // Biz models built from a union are rejected here, before the memo is set.
                if (bizModelById.isUnion()) {
                    SendToVue(view, new EpdmPluginCallbackEvent<>(
                            IntegratedModeConstants.RequestType.EVENT_QUERY_TABLE_INFO.name(),
                            new JSONObject(), obj.getString("primaryKey")));
                    view.showErrorNotification(ResManager.loadKDString(
                            "不能使用由组合模型创建的模型。", "IntegratedModeHelper_7", "epm-epml-business"));
                    return;
                }
                String cube = bizModelById.getCube();
                // The memo records cube, modelId, bizModelId and three flags. query(UiData) later
                // reads modelId and bizModelId from the first table node's memo, and returns an
                // error when the memo is missing.
                Map<String, Object> map = new HashMap<>(0);
                map.put("cube", cube);
                map.put("modelId", mdModel.getModelId()
                        .toString());
                map.put("bizModelId", mdModel.getBusModelId()
                        .toString());
                map.put("isExt", bizModelById.isExtMultiModel());
                map.put("isMddx", bizModelById.isMddx());
                map.put("isUnion", bizModelById.isUnion());
                node.setMemo(map);

            }
        }
        Map<String, IBizModelDim> bizModelDimMap = new HashMap<>(0);
        // Maps each biz model dimension key, lowercased, to its original key and dimension id. A
        // column whose name matches a key in any case is then renamed to that key and gets the
        // dimension id as fieldId.
        Map<String, Tuple<String, Long>> transferMap = new HashMap<>(0);
        if (bizModelById != null) {
            bizModelDimMap = bizModelById.getBizModelDimMap();
            for (Map.Entry<String, IBizModelDim> entry : bizModelDimMap.entrySet()) {
                Tuple<String, Long> tuple = new Tuple<>(entry.getKey(), entry.getValue()
                        .getId());
                transferMap.put(entry.getKey()
                        .toLowerCase(), tuple);
            }
        }

        // Converts each returned column into a checked TableField. required defaults to false,
        // remark to empty, and datalen to 0. When the service gives no id, one is made from
        // fromModelId and the column name, e.g. model 123 and column "fyear" give "123--fyear".
        for (Map<String, Object> item : fields.getData()) {
            TableField field = new TableField();
            field.setChecked(true);
            field.setNumber(item.get("field")
                    .toString());
            field.setName(item.get("content")
                    .toString());
            field.setDataType(item.get("datatype")
                    .toString());
            field.setRequired((Boolean) item.getOrDefault("required", false));
            field.setFromTable(treeNode.getNumber());
            String id = item.getOrDefault("id", fromModelId + "--" + field.getNumber())
                    .toString();

            field.setId(id);
            field.setDescription(item.getOrDefault("remark", "")
                    .toString());
            Map<String, Object> map = new HashMap<>(0);
            // The isDim check uses the column name before the rename further down, and the id
            // above was also built before it, so renaming never changes a field's id.
            if (dims.contains(field.getNumber()
                    .toLowerCase())) {
                map.put("isDim", true);
            }

            if (transferMap.containsKey(field.getNumber()
                    .toLowerCase())) {
                Tuple<String, Long> tuple = transferMap.get(field.getNumber()
                        .toLowerCase());
                map.put("fieldId", tuple.getValue());
                field.setNumber(tuple.getKey());
            }
            map.put("dataLen", item.getOrDefault("datalen", 0));
            field.setMemo(map);
            // Keeps only the first field for each id, so two columns resolving to the same id
            // appear once, in service order.
            if (tableFields.stream()
                    .noneMatch(x -> x.getId()
                            .equals(field.getId()))) {
                tableFields.add(field);
            }
        }
        // Both the node id and fromModelId are the resolved main-model id as text, and the tree
        // node's name also serves as the alias.
        node.setId(fromModelId + "");
        node.setName(treeNode.getName());
        node.setNumber(treeNode.getNumber());
        node.setAlias(treeNode.getName());
        node.setModelType(treeNode.getType());
        node.setFromModelId(fromModelId + "");
        TableNodeConfig config = new TableNodeConfig();
        config.setTableFields(tableFields);
        node.setConfig(config);

        EpdmPluginCallbackEvent<Object> info = new EpdmPluginCallbackEvent<>(
                IntegratedModeConstants.RequestType.EVENT_QUERY_TABLE_INFO.name(), node,
                obj.getString("primaryKey"));
        SendToVue(view, info);
    }

    /**
     * 获取字段信息
     *
     * @param nodes
     * @param edges
     * @return
     */
    public static List<TableField> getFields(FlowNodeSerialize node, List<FlowNodeSerialize> nodes,
            List<FlowEdge> edges) {
        // Works out the fields a flow node outputs, recursing to upstream nodes as its type
        // requires. Join nodes find their inputs through JoinNodeId, while filter and calc nodes
        // use the first edge pointing at them. The edges are assumed to hold no cycle back to the
        // node, or the recursion would not end. A null node, or a node with no known config,
        // yields an empty list.
        if (node == null) {
            return new ArrayList<>(0);
        }

        // Table and field-select nodes are leaves of the walk: they return only the checked fields
        // of their own config without looking upstream.
        if (node.getTable() != null) {
            TableNodeConfig config = node.getTable();
            return config.getTableFields()
                    .stream()
                    .filter(TableField::getChecked)
                    .collect(Collectors.toList());
        } else if (node.getJoin() != null) {
            // A join merges the checked outputs of its two input nodes, then applies its own
            // checked flags. Unlike most other branches, it returns unchecked fields as well,
            // which is why callers filter on getChecked again.
            JoinNodeConfig config = node.getJoin();
            JoinNodeId joinNodeId = config.getJoinNodeId();
            if (joinNodeId == null) {
                return new ArrayList<>(0);
            }
            List<TableField> fields = new ArrayList<>();

            FlowNodeSerialize node1 = findNodeById(nodes, joinNodeId.getNode1());
            if (node1 != null) {
                List<TableField> f1 = getFields(node1, nodes, edges);
                if (CollectionUtils.isNotEmpty(f1)) {
                    fields.addAll(f1.stream()
                            .filter(TableField::getChecked)
                            .collect(Collectors.toList()));
                }
            }

            FlowNodeSerialize node2 = findNodeById(nodes, joinNodeId.getNode2());
            if (node2 != null) {
                List<TableField> f2 = getFields(node2, nodes, edges);
                if (CollectionUtils.isNotEmpty(f2)) {
                    fields.addAll(f2.stream()
                            .filter(TableField::getChecked)
                            .collect(Collectors.toList()));
                }
            }

            Map<String, Boolean> map = new HashMap<>(0);
            // The JSON round trip deep-copies the merged fields, so setting checked flags below
            // never changes the TableField objects held by upstream node configs.
            List<TableField> rst = JSONUtils.parseArray(JSONUtils.toString(fields), TableField.class);
            if (CollectionUtils.isNotEmpty(config.getTableFields())) {
                for (TableField field : config.getTableFields()) {
                    // The key joins id and source table, e.g. id "123--fyear" from table "JT1"
                    // becomes "123--fyearJT1". Same-id fields from the two join inputs thus stay
                    // apart as long as their source tables differ. A field with no entry in the
                    // join config stays checked.
                    map.put(field.getId() + field.getFromTable(), field.getChecked());
                }
            }
            if (rst == null) {
                return new ArrayList<>(0);
            }
            for (TableField field : rst) {
                if (map.containsKey(field.getId() + field.getFromTable())) {
                    field.setChecked(map.get(field.getId() + field.getFromTable()));
                }
            }
            return rst;
        } else if (node.getFieldSelect() != null) {
            FieldSelectNodeConfig config = node.getFieldSelect();
            return config.getTableFields()
                    .stream()
                    .filter(TableField::getChecked)
                    .collect(Collectors.toList());
        } else if (node.getFilter() != null) {
            // A filter node passes through its parent's checked fields unchanged, because
            // filtering removes rows, not columns.
            FlowNodeSerialize parent = findNodeParent(node, edges, nodes);
            if (parent == null) {
                return new ArrayList<>(0);
            }
            return getFields(parent, nodes, edges).stream()
                    .filter(TableField::getChecked)
                    .collect(Collectors.toList());
        } else if (node.getGroup() != null) {
            // Group output is the group-by fields as stored (not filtered on checked), plus one
            // field per selected summary type of each summary field. Null entries and entries with
            // no summary types add nothing.
            List<GroupBySummaryField> summaryFields = node.getGroup()
                    .getSummaryFields();
            List<TableField> result = new ArrayList<>(0);
            result.addAll(node.getGroup()
                    .getGroupByFields());
            for (GroupBySummaryField summaryField : summaryFields) {
                if (summaryField == null || summaryField.getSummaryType()
                        .isEmpty()) {
                    continue;
                }
                for (GroupBySummaryTypeEnum type : summaryField.getSummaryType()) {
                    // Each summary type gets its own TableField copied through JSON from the
                    // summary field, so renaming one copy does not touch the others.
                    TableField field = JSONUtils.parse(JSONUtils.toString(summaryField), TableField.class);
                    if (type != GroupBySummaryTypeEnum.Average) {
                        if (field != null) {
                            // A non-average type appends its code to id (after "_"), to number and
                            // to name (in parentheses). For example, a field "amt" with a type
                            // whose code is c becomes number "amtc" with id suffix "_c". Count
                            // yields a long column and every other type a bigdecimal column.
                            field.setId(field.getId() + "_" + type.getCode());
                            field.setNumber(field.getNumber() + type.getCode());
                            field.setName(field.getName() + "(" + type.getCode() + ")");
                            //计数转为long，其他转为bigdecimal
                            if (type == GroupBySummaryTypeEnum.Count) {
                                field.setDataType(DataType.LongType.getName()
                                        .toLowerCase());
                            } else {
                                field.setDataType(DataType.BigDecimalType.getName()
                                        .toLowerCase());
                            }
                            result.add(field);
                        }
                    } else {
                        //add suffix for average
                        if (field != null) {
                            // Average is emitted as a "div" column instead of using its own code;
                            // divConvertTransfer adds the count and sum types that go with it.
                            field.setId(field.getId() + "_div");
                            field.setNumber(field.getNumber() + "div");
                            field.setName(field.getName() + "(div)");
                            field.setDataType(DataType.BigDecimalType.getName()
                                    .toLowerCase());
                            result.add(field);
                        }
                    }
                }

            }
            return result;
        } else if (node.getCalc() != null) {
            // A calc node outputs its parent's checked fields plus one field per calc definition.
            // Each new field is tagged with the calc node's alias number as its source table,
            // checked and not required.
            FlowNodeSerialize parent = findNodeParent(node, edges, nodes);
            if (parent == null) {
                return new ArrayList<>(0);
            }
            List<TableField> parentFields = getFields(parent, nodes, edges).stream()
                    .filter(TableField::getChecked)
                    .collect(Collectors.toList());
            for (CalcField calcField : node.getCalc()
                    .getCalcFields()) {
                TableField f = new TableField();
                f.setId(calcField.getId());
                f.setNumber(calcField.getNumber());
                f.setName(calcField.getName());
                f.setDataType(calcField.getDataType());
                f.setFromTable(node.getAliasNumber());
                f.setChecked(true);
                f.setRequired(false);
                parentFields.add(f);
            }
            return parentFields;
        }
        return new ArrayList<>(0);
    }

    /**
     * Only the first edge whose target is this node counts, so a node with several inbound edges
     * is treated as having the first one's source as its only parent. Null means there is no such
     * edge or the source id has no node.
     */
    private static FlowNodeSerialize findNodeParent(FlowNodeSerialize node, List<FlowEdge> edges, List<FlowNodeSerialize> nodes) {
        FlowEdge edge = edges.stream()
                .filter(e -> e.getTarget().equals(node.getId()))
                .findFirst()
                .orElse(null);
        if (edge == null) {
            return null;
        }
        return findNodeById(nodes, edge.getSource());
    }

    /**
     * Linear search by id that returns the first match, or null when no node has that id.
     */
    private static FlowNodeSerialize findNodeById(List<FlowNodeSerialize> nodes, String id) {
        return nodes
                .stream()
                .filter(n -> n.getId().equals(id))
                .findFirst().orElse(null);
    }

    /**
     * 数据查询，数据源为获取迭代模块的数据
     *
     * @param data
     * @param filter
     * @param max
     * @return
     */
    public static EPDMDataResponse<kd.bos.dataentity.Tuple<List<IMColumn>, List<JSONObject>>> query(UiData data, QFilter filter,
            Integer max, Integer totalPage) {
        // Runs a preview query for a flow and returns column headers plus rows as JSON objects.
        // When every flow node is a table node, the first table is queried directly: as a biz
        // model when it is DataStruct, or as a physical table when it is DataTable. Every other
        // flow is converted to a union JSON request. The result is null when there is no data or
        // no table node. A response code other than 200 becomes 400 with empty data, and a
        // KDBizException becomes 500 with its text.
        if (data == null) {
            return null;
        }
        BizDataModelResponse response = null;
        EPDMDataResponse<kd.bos.dataentity.Tuple<List<IMColumn>, List<JSONObject>>> result = null;
        try {
            Map<String, String> numberName = new HashMap<>(0);
            List<FlowNodeSerialize> tables = data.getFlowNodes()
                    .stream()
                    .filter(x -> x.getType() == FlowNodeTypeEnum.Table)
                    .collect(Collectors.toList());

            if (CollectionUtils.isEmpty(tables)) {
                return null;
            }
            FlowNodeSerialize first = tables.get(0);

            // Variables come from the earliest storage scheme of this data model. Their current
            // values, e.g. "M03" for the period, are substituted while the node's filters are
            // converted.
            List<IMVariableConfig> variables = getVariables(data.getId());
            Map<String, Object> variableNumberValueMap = getVariableNumberValueMap(variables);

            if (tables.size() == data.getFlowNodes()
                    .size() && Objects.equals(first.getModelType(), ResourceTypeEnum.DataStruct.getNumber())) {
                // This path needs the memo that queryTableInfo puts on DataStruct nodes; without
                // it the node must be recreated, which the 500 message asks for.
                if (first.getMemo() == null) {
                    return new EPDMDataResponse<>(500,
                            ResManager.loadKDString("数据格式不正确，请删除节点后重新配置。", "IntegratedModeHelper_1", "epm-epml-business"));
                }
                numberName = DataQueryIMUtils.getFields(data, false);
                // FMONEY is given the measure label so its column keeps a display name and is not
                // dropped by the filter on empty names further down.
                numberName.put("FMONEY", ResManager.loadKDString("度量", "EPDMETLTaskHelper_24", "epm-epml-business"));
                Long modelId = IDUtils.toLong(first.getMemo()
                        .getOrDefault("modelId", "0")
                        .toString());
                Long bizModelId = IDUtils.toLong(first.getMemo()
                        .getOrDefault("bizModelId", "0")
                        .toString());
                // IDUtils.toLong on a missing or "0" entry gives 0, so a memo without both ids is
                // reported as a wrong dimension setup rather than queried.
                if (modelId == 0 || bizModelId == 0) {
                    return new EPDMDataResponse<>(500,
                            ResManager.loadKDString("节点维度体系不正确，请删除后重新配置。", "IntegratedModeHelper_3", "epm-epml-business"));
                }

                BizDataModelRequest request = new BizDataModelRequest(modelId, bizModelId);
                request.setIgnoreId(true);
                if (max != null) {
                    request.getPager()
                            .setPageSize(max);
                }

                if (CollectionUtils.isNotEmpty(first.getTable()
                        .getFilters())) {
                    // The node's own filters are converted with the resolved variable values, and
                    // the caller's filter is ANDed onto the result before it becomes the request's
                    // only filter.
                    QFilter f = FilterConverterService.convertToQFilter(first.getTable()
                            .getFilters(), variableNumberValueMap);
                    if (f != null) {
                        if (filter != null) {
                            f = f.and(filter);
                        }
                        request.setFilters(Collections.singletonList(f));
                    }
                }

                List<TableField> fields = getFields(first, data.getFlowNodes(), data.getFlowEdges());
                List<BizDataModelRequest.SelectField> selectFields = fields.stream()
                        .map(x -> new BizDataModelRequest.SelectField(x.getNumber(), x.getNumber()))
                        .collect(Collectors.toList());
                request.setSelects(selectFields);
                // Every direct query asks for at most 1000 rows through setTop, while max, when
                // given, only sets the page size.
                request.setTop(1000);
                response = BizModelQueryServiceHelper.query(request);
            } else if (tables.size() == data.getFlowNodes()
                    .size() && Objects.equals(first.getModelType(), ResourceTypeEnum.DataTable.getNumber())) {

                numberName = DataQueryIMUtils.getFields(data, false);

                //样表查询
                String tableName = StringUtils.isNotEmpty(first.getNumber()) ? first.getNumber()
                        .split("@",2)[0] : "";

                BizTableRequest request = new BizTableRequest(tableName);
                request.setIgnoreId(true);

                request.setModelId(IDUtils.toLong(first.getFromModelId()));
                if (max != null) {
                    request.getPager()
                            .setPageSize(max);
                }

                if (CollectionUtils.isNotEmpty(first.getTable()
                        .getFilters())) {
                    QFilter f = FilterConverterService.convertToQFilter(first.getTable()
                            .getFilters(), variableNumberValueMap);
                    if (f != null) {
                        String customWhere = f.toString();
                        // The converted filter is passed as text through the data-permission step
                        // for this model. A non-empty result replaces the filter, so permission
                        // rules are applied before the caller's filter is ANDed on.
                        customWhere = DataModelPermHelper.filterRecords(IDUtils.toLong(request.getModelId()),
                                customWhere);
                        if (StringUtils.isNotEmpty(customWhere)) {
                            f = QFilter.of(customWhere);
                        }
                        if (filter != null) {
                            f = f.and(filter);
                        }
                        request.setFilters(Collections.singletonList(f));
                    }
                }

                List<TableField> fields = getFields(first, data.getFlowNodes(), data.getFlowEdges());
                List<BizDataModelRequest.SelectField> selectFields = fields.stream()
                        .map(x -> new BizDataModelRequest.SelectField(x.getNumber(), x.getNumber()))
                        .collect(Collectors.toList());
                request.setSelects(selectFields);
                request.setTop(1000);
                response = BizModelQueryServiceHelper.query(request);

            } else {
                // Mixed flows are compiled by IntegratedModeConverter into one JSON request, with
                // totalPage passed along. Here the caller's filter becomes a HAVING clause,
                // applied after the converted flow rather than on any single source.
                numberName = DataQueryIMUtils.getFields(data, true);
                JSONObject jsonObjects = IntegratedModeConverter.convert(data, variableNumberValueMap, totalPage);
                BizUnionJsonRequest request = new BizUnionJsonRequest(JSONUtils.toString(jsonObjects));
                if (filter != null) {
                    request.setHaving(Collections.singletonList(filter));
                }
                if (max != null) {
                    request.getPager()
                            .setPageSize(max);
                }
                request.setIgnoreId(true);
                response = BizModelQueryServiceHelper.queryUnion(request);
            }
            result = new EPDMDataResponse<>(response.getCode(), response.getMessage());
            List<JSONObject> datas = new ArrayList<>(0);
            List<IMColumn> columns = new ArrayList<>(0);
            // Only a 200 response is unpacked. Columns are derived from the row metadata's
            // aliases, and an absent row meta gives no columns and empty row objects.
            if (result.getCode() == 200) {
                Collection<Object[]> rows = response.getData()
                        .getRows();
                Field[] fields = Objects.isNull(response.getData()
                        .getRowMeta()) ? new Field[0] : response.getData()
                        .getRowMeta()
                        .getFields();
                // Copied into an effectively final local because the lambda below cannot capture
                // numberName, which is reassigned in the branches above.
                Map<String, String> finalNumberName = numberName;
                columns = Arrays.stream(fields)
                        .map(x -> {
                            IMColumn o2 = new IMColumn();
                            o2.setCode(x.getAlias());
                            o2.setName(finalNumberName.getOrDefault(x.getAlias(), ""));
                            o2.setWidth(100);
                            return o2;
                        })
                        .filter(x -> StringUtils.isNotEmpty(x.getName()))
                        .collect(Collectors.toList());
                for (Object[] row : rows) {
                    JSONObject o = new JSONObject();
                    for (int i = 0; i < fields.length; i++) {
                        Field field = fields[i];
                        // Boolean cells become the strings "1" and "0" so the front end gets
                        // uniform text flags, while every other value is put in as returned.
                        if (row[i] instanceof Boolean) {
                            o.put(field.getAlias(), Objects.equals(true, row[i]) ? "1" : "0");
                        } else {
                            o.put(field.getAlias(), row[i]);
                        }
                    }
                    datas.add(o);
                }
            } else {
                logger.error(response.getMessage());
                result.setCode(400);
            }
            result.setData(new kd.bos.dataentity.Tuple<>(columns, datas));
            return result;
        } catch (KDBizException exception) {
            logger.error(exception);
            return new EPDMDataResponse<>(500, exception.toString());
        } finally {
            // The query session is closed whenever one was opened, on success and on a caught
            // exception alike, so cursors are not left open.
            if (null != response && response.getSession() != null) {
                BizModelQueryServiceHelper.close(response.getSession());
            }
        }

    }

    /**
     * 部分条件查询
     * @param modelId
     * @param qFilter
     * @param max
     * @return
     */
    public static EPDMDataResponse<kd.bos.dataentity.Tuple<List<IMColumn>, List<JSONObject>>> query(Long modelId,
            QFilter qFilter, Integer max) {
        // Loads the stored config for a data model and previews it without a page total. It
        // returns null when the id is null, the config row is missing or its content is empty.
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        QFilter filter = new QFilter("linkrowid", "=", modelId);
        DynamicObject result = QueryServiceHelper.queryOne("epdm_dm_cps_model", "id,linkrowid,content",
                new QFilter[]{filter});
        if (result == null) {
            //配置不存在
            return null;
        }
        String content = result.getString("content");
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        UiData data = JSONUtils.parse(content, UiData.class);
        return query(data, qFilter, max, null);
    }

    /**
     * 数据模型列表，点击一体化设计
     *
     * @param plugin
     * @param catalogId
     */
    public static void openForm(AbstractFormPlugin plugin, Long catalogId, Long modelId) {
        // Combo models open their edit form in a main tab whose page id is the list's page id plus
        // the model id, so one model maps to one tab id. Other ids, including null, open the modal
        // add form with the catalog, source_app and shared catalog params, and its close callback
        // is "to_integrated_model".
        Map<String, Object> params = new HashMap<>(16);
        if (IDUtils.isNotNull(modelId) && DataQueryIMUtils.isCombo(modelId)) {
            params.put("datamodel", modelId);
            FormOpener.showForm(plugin, ResourceTypeEnum.DataComb.getEditFormId(), "", params, "refresh_list",
                    ShowType.MainNewTabPage, plugin.getView().getPageId() + modelId);
        } else {
            if (IDUtils.isNotNull(catalogId)) {
                params.put("catalog", catalogId);
            }
            params.put("source_app", "epm");
            params.putAll(CatalogUtil.getCatalogParam());
            FormOpener.showForm(plugin, "epdm_im_list_add", null, params, "to_integrated_model", ShowType.Modal);
        }

    }

    /**
     * 编辑基本信息，点击补充基本信息
     *
     * @param plugin
     * @param params
     */
    public static void editBasicInfoForm(AbstractFormPlugin plugin, Map<String, Object> params) {
        // Reuses the add form in edit mode by adding edit=true to the caller's own map, which the
        // caller therefore sees changed. Closing it fires the "refresh_form" callback.
        params.put("edit", true);
        FormOpener.showForm(plugin, "epdm_im_list_add", ResManager.loadKDString("编辑基本信息", "IntegratedModeHelper_6", "epm-epml-business"),
                params, "refresh_form", ShowType.Modal);
    }

    /**
     * 数据转换
     *
     * @param columns
     * @param rows
     * @return
     */
    public static List<Map<String, Object>> convert2Map(List<IMColumn> columns, List<JSONObject> rows) {
        // Turns query rows into maps keyed by the column's display name, with every value as a
        // string and "" for missing codes. Two columns with the same display name collapse into
        // one key, the later column winning.
        List<Map<String, Object>> list = new ArrayList<>(0);
        for (JSONObject jsonObject : rows) {
            Map<String, Object> map = new HashMap<>(0);
            for (IMColumn column : columns) {
                String name = column.getName();
                String code = column.getCode();
                String value = jsonObject.getOrDefault(code, "")
                        .toString();
                map.put(name, value);
            }
            list.add(map);
        }
        return list;
    }

    /**
     * 模型表是否存在
     *
     * @param number
     * @return
     */
    public static boolean tableExists(String number) {
        try {
            // Resolves the connection from a "table@route" number, e.g. "t_x@r1" checks table
            // "t_x" on route "r1", and otherwise uses EPDM's default route key. Any exception is
            // logged and reported as false, so lookup failures read as a missing table.
            String conn = EPDMConstant.getDBRoute()
                    .getRouteKey();
            String table = number;
            if (number.contains("@") && number.split("@").length > 1) {
                conn = number.split("@")[1];
                table = number.split("@")[0];
            }
            AbsDataSource ds = EpbsDataSourceFactory.getDataSource(conn, true);
            // A data source that comes back without a route is given EPDM's default route before
            // DDLWrapper runs the check.
            if (ds.dbRoute() == null) {
                ds.setDbRoute(EPDMConstant.getDBRoute());
            }
            DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
            return ddlWrapper.tableExists(ds, table);
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * 模型列表，判断所选模型是否包含组合模型
     *
     * @param view
     * @param selectedRows
     * @return
     */
    public static boolean executeComboTypeCheck(IFormView view, ListSelectedRowCollection selectedRows) {
        try {
            // Loads each selected analysis row to find its model, collecting the names of combo
            // models. It returns true when none are found. Otherwise it shows one notification
            // listing the names joined by commas and returns false. An exception is logged and
            // treated as passing, returning true.
            List<String> names = new ArrayList<>(0);
            for (ListSelectedRow row : selectedRows) {
                DynamicObject dy = EpdmAnalysisEnum.get()
                        .loadSingle(row.getPrimaryKeyValue(), true);
                Long id = dy.getLong("model_id");
                String name = dy.getString("model.name");
                if (DataQueryIMUtils.isCombo(id)) {
                    names.add(name);
                }
            }
            if (names.isEmpty()) {
                return true;
            }
            String msg = String.format(
                    ResManager.loadKDString("组合模型%s暂不支持此功能。", "IntegratedModeHelper_5", "epm-epml-business"),
                    String.join(",", names));
            view.showErrorNotification(msg);
            return false;
        } catch (Exception e) {
            logger.error(e);
            return true;
        }
    }

    /**
     * Delegates renaming and re-cataloguing of the data model to MainModelCreateServiceHelper.
     */
    public static void editBasicInfo(Long dataModel, String name, Long catalogId) {
        MainModelCreateServiceHelper.updateModel(dataModel, name, catalogId);
    }

    /**
     * 一体化设计，设置内容行
     *
     * @param view
     * @param number
     * @param name
     */
    public static void setLabel(IFormView view, String number, String name) {
        // Fills the localized "number / name" template with positional arguments and makes the
        // label visible, since it may start hidden.
        String label = String.format(ResManager.loadKDString("编码：%1$s 名称：%2$s", "IntegratedModeHelper_0", "epm-epml-business"),
                number, name);
        ((Label) view.getControl("labelap")).setText(label);
        view.setVisible(true, "labelap");
    }

    /**
     * 获取基本信息
     *
     * @param dataModel
     * @return
     */
    public static ThreeTuple<String, String, Long> getBasicInfo(Long dataModel) {
        // Returns the number, name and catalog id of the data model, or a tuple of three nulls
        // when the record is missing. A number holding "@" is cut before the "@" and then has "t_"
        // removed, e.g. "t_epdm_sales@r1" becomes "epdm_sales".
        DynamicObject res = BusinessDataServiceHelper.loadSingle(dataModel, EpdmDatamodelEnum.getFormId(),
                "number, name, catalog, type, dev_tenant,name");
        if (res == null) {
            return new ThreeTuple<>(null, null, null);
        }
        String number = res.getString("number");
        if (number.contains("@")) {
            number = number.substring(0, number.indexOf("@"))
                    .replace("t_", "");
        }
        String name = res.getString("name");
        Long catalogId = res.getLong("catalog");
        return new ThreeTuple<>(number, name, catalogId);
    }

    /**
     * 去掉0
     *
     * @param str
     * @return
     */
    public static String removeZero(String str) {
        try {
            // Drops leading zeros from numeric schedule parts, e.g. "05" gives "5". Non-numeric
            // parts such as "*" or "?", and null, come back unchanged because the parse exception
            // is caught.
            int i = Integer.parseInt(str);
            return String.valueOf(i);
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * 补齐0
     *
     * @param str
     * @return
     */
    public static String addZero(String str) {
        try {
            // Pads numeric schedule parts to two digits, e.g. "5" gives "05", while "123" stays
            // "123". Non-numeric parts such as "*" come back unchanged. save uses it when writing,
            // and getStorageScheme reverses it with removeZero when reading.
            int i = Integer.parseInt(str);
            return String.format("%02d", i);
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * 根据ID获取存储方案
     *
     * @param id
     * @return
     */
    public static EPDM_UNDM_TASK getStorageSchemeById(Long id) {
        // Looks up one storage scheme by its own id and returns null when it does not exist,
        // unlike getStorageScheme(String), which falls back to defaults.
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject result = QueryServiceHelper.queryOne("epdm_undm_task",
                "number,name,act,type,varcfg,runstatus,depstatus,content,linkmodelid,month,week,day,hour,minute,schedule_id",
                new QFilter[]{filter});
        if (result == null) {
            return null;
        }
        return getStorageScheme(result, result.getString("linkmodelid"));
    }

    /**
     * 根据模型ID获取存储方案
     *
     * @param dataModelId
     * @return
     */
    public static EPDM_UNDM_TASK getStorageScheme(String dataModelId) {
        // Uses the oldest scheme (by createtime) for the data model. When there is none, it
        // returns a default scheme bound to the model instead of null, so callers such as
        // getVariables can read fields without a null check.
        QFilter filter = new QFilter("linkmodelid", "=", IDUtils.toLong(dataModelId));
        DynamicObjectCollection results = QueryServiceHelper.query("epdm_undm_task",
                "number,name,act,type,varcfg,runstatus,depstatus,content,linkmodelid,month,week,day,hour,minute,schedule_id",
                new QFilter[]{filter}, "createtime asc");
        if (CollectionUtils.isEmpty(results)) {
            return getStorageScheme((DynamicObject) null, dataModelId);
        }
        return getStorageScheme(results.get(0), dataModelId);
    }

    /**
     * 获取存储方案
     *
     * @param result
     * @param dataModelId
     * @return
     */
    private static EPDM_UNDM_TASK getStorageScheme(DynamicObject result, String dataModelId) {
        EPDM_UNDM_TASK task = new EPDM_UNDM_TASK();
        // Default scheme values used before any scheme is saved: act "1", type "1", minute "*",
        // hour "1", day, month "*", week "?", and both statuses "0". Number, name, varcfg and
        // content stay unset, which getVariables reads as no variables.
        if (result == null) {
            task.setAct("1");
            task.setType("1");
            task.setMinute("*");
            task.setHour("1");
            task.setDay("*");
            task.setMonth("*");
            task.setWeek("?");
            task.setRunstatus("0");
            task.setDepstatus("0");
            task.setLinkmodelid(IDUtils.toLong(dataModelId));
            return task;
        }
        task.setNumber(result.getString("number"));
        task.setName(result.getString("name"));
        task.setAct(result.getString("act"));
        task.setType(result.getString("type"));
        task.setVarcfg(result.getString("varcfg"));
        task.setRunstatus(result.getString("runstatus"));
        task.setDepstatus(result.getString("depstatus"));
        task.setContent(result.getString("content"));
        task.setLinkmodelid(IDUtils.toLong(result.getString("linkmodelid")));
        // Time parts are read through removeZero, so the two-digit form written by save comes back
        // unpadded, e.g. "01" reads as "1".
        task.setMonth(removeZero(result.getString("month")));
        task.setDay(removeZero(result.getString("day")));
        task.setHour(removeZero(result.getString("hour")));
        task.setMinute(removeZero(result.getString("minute")));
        task.setWeek(result.getString("week"));
        task.setSchedule(result.getString("schedule_id"));
        return task;
    }

    /**
     * 新增存储方案
     *
     * @param item
     * @return
     */
    public static Long save(EPDM_UNDM_TASK item) {
        // Inserts a new storage scheme with a generated id and returns that id. Minute, hour, day
        // and month are padded by addZero, and the current user is stored as creator. The save and
        // its log entry run together inside TXUtils.requiresNew.
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("epdm_undm_task");
        Long id = DB.genGlobalLongId();
        cfg.set("id", id);
        cfg.set("linkmodelid", item.getLinkmodelid());
        cfg.set("act", item.getAct());
        cfg.set("type", item.getType());
        cfg.set("varcfg", item.getVarcfg());
        cfg.set("minute", addZero(item.getMinute()));
        cfg.set("hour", addZero(item.getHour()));
        cfg.set("day", addZero(item.getDay()));
        cfg.set("month", addZero(item.getMonth()));
        cfg.set("week", item.getWeek());
        cfg.set("content", item.getContent());
        cfg.set("name", item.getName());
        cfg.set("number", item.getNumber());
        cfg.set("runstatus", item.getRunstatus());
        cfg.set("depstatus", item.getDepstatus());
        cfg.set("creatorid", RequestContext.get()
                .getCurrUserId());
        cfg.set("schedule", item.getSchedule());
        TXUtils.requiresNew(tx -> {
            SaveServiceHelper.save(new DynamicObject[]{cfg});

            //保存成功后的操作相关
            OperationLogUtil.writeLog(APP_ID, ENTITY_ID, (IOperationTypeInfo) OperationTypeEnum.SAVE,
                    OperationMsgUtil.getSaveSucTipWithNumber(item.getNumber()));
        });
        return id;
    }

    /**
     * 根据模型迭代ID保存或更新存储方案
     *
     * @param item
     * @return
     */
    public static Long saveOrUpdateByLinkedModeId(EPDM_UNDM_TASK item) {
        Long id;
        // Updates the oldest scheme of the linked data model, or inserts one through save when
        // none exists, and returns the scheme id. The update path writes the time parts as given,
        // without addZero, and records the current user as modifier.
        QFilter filter = new QFilter("linkmodelid", "=", IDUtils.toLong(item.getLinkmodelid()));
        DynamicObjectCollection results = QueryServiceHelper.query("epdm_undm_task",
                "id,content", new QFilter[]{filter}, "createtime asc");
        DynamicObject result = CollectionUtils.isEmpty(results) ? null
                : (DynamicObject) results.stream()
                        .findFirst()
                        .orElse(null);
        if (Objects.isNull(result)) {
            id = save(item);
        } else {
            long id1 = result.getLong("id");
            DynamicObject cfg = BusinessDataServiceHelper.loadSingle(Long.valueOf(id1), "epdm_undm_task");
            cfg.set("act", item.getAct());
            cfg.set("type", item.getType());
            cfg.set("minute", item.getMinute());
            cfg.set("hour", item.getHour());
            cfg.set("day", item.getDay());
            cfg.set("month", item.getMonth());
            cfg.set("week", item.getWeek());
            cfg.set("content", item.getContent());
            cfg.set("name", item.getName());
            cfg.set("number", item.getNumber());
            cfg.set("varcfg", item.getVarcfg());
            cfg.set("linkmodelid", item.getLinkmodelid());
            cfg.set("runstatus", item.getRunstatus());
            cfg.set("depstatus", item.getDepstatus());
            cfg.set("modifierid", RequestContext.get()
                    .getCurrUserId());
            cfg.set("schedule", item.getSchedule());
            TXUtils.requiresNew(tx -> {
                SaveServiceHelper.update(cfg);

                //更新成功后的操作相关
                OperationLogUtil.writeLog(APP_ID, ENTITY_ID, (IOperationTypeInfo) OperationTypeEnum.UPDATE,
                        OperationMsgUtil.getSaveSucTipWithNumber(item.getNumber()));
            });
            id = id1;
        }
        return id;
    }

    /**
     * 一体化设计，维护变量
     *
     * @param view
     * @param dataModelId
     */
    public static void updateVariables(IFormView view, String dataModelId, String requestId) {
        // Sends the model's enabled variables back under the caller's requestId as the event name.
        // When there are none, no event is sent at all.
        List<IMVariableConfig> array = getVariables(dataModelId);
        if (CollectionUtils.isEmpty(array)) {
            return;
        }
        SendToVue(view, new PluginCallbackEvent<>(requestId, array));
    }

    /**
     * 获取变量配置
     *
     * @param dataModelId
     * @return
     */
    public static List<IMVariableConfig> getVariables(String dataModelId) {
        // Parses varcfg from the model's oldest storage scheme and keeps only enabled entries. A
        // missing scheme, empty varcfg or a parse result of null all give an empty list, never
        // null.
        EPDM_UNDM_TASK storageScheme = IntegratedModeHelper.getStorageScheme(dataModelId);
        if (Strings.isNullOrEmpty(storageScheme.getVarcfg())) {
            return new ArrayList<>(0);
        }
        List<IMVariableConfig> array = JSONUtils.parseArray(storageScheme.getVarcfg(), IMVariableConfig.class);
        if (CollectionUtils.isEmpty(array)) {
            return new ArrayList<>(0);
        }
        return array.stream()
                .filter(IMVariableConfig::isEnabled)
                .collect(Collectors.toList());
    }

    /**
     * 联合模型数据转换
     *
     * @param json
     * @param varcfg
     * @return
     */
    public static EPDMDataResponse<String> unionModelConvert(String json, String varcfg) {
        // Compiles a flow JSON into the job definition used to store its output. The first output
        // is turned into a DATA_MODEL output carrying model, modelType "2" and the task number,
        // plus a row meta built from the last node's fields. Any exception yields code 500 with
        // its message instead of propagating. With no data, the message is "no data".
        EPDMDataResponse<String> response = new EPDMDataResponse<>(200, "OK");
        try {
            UiData data = JSONUtils.parse(json, UiData.class);
            if (data == null) {
                response.setCode(500);
                response.setMessage("no data");
                return response;
            }
            // Variables come from the varcfg argument rather than a stored scheme, and disabled
            // ones are dropped before their values are resolved.
            List<IMVariableConfig> array = Strings.isNullOrEmpty(varcfg) ? new ArrayList<>(0)
                    : JSONUtils.parseArray(varcfg, IMVariableConfig.class);
            if (array == null) {
                array = new ArrayList<>(0);
            }
            array = array.stream()
                    .filter(IMVariableConfig::isEnabled)
                    .collect(Collectors.toList());
            Map<String, Object> variableNumberValueMap = getVariableNumberValueMap(array);
            JSONObject convert = IntegratedModeConverter.convert(data, variableNumberValueMap, null);
            JSONObject params = new JSONObject();
            params.put("model", data.getId());

            Long modelId = IDUtils.toLong(data.getModelId());
            Long bizModelId = IDUtils.toLong(data.getBizModelId());
            //输出字段名到业务模型字段编码的映射
            Map<String, String> transferMap = new HashMap<>(0);

            // Only when the config names both a model and a biz model that the cache can resolve
            // does the target become the biz model's data model. In that case output column names
            // are also remapped to the biz model's field numbers.
            if (IDUtils.isNotNull(modelId) && IDUtils.isNotNull(bizModelId)) {
                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
                if (epbsModelCache != null) {
                    BizModelBean bizModelById = epbsModelCache.getBizModelById(bizModelId);
                    if (bizModelById != null) {
                        params.put("model", bizModelById.getDataModelId());
                        Map<String, Long> map = new HashMap<>(0);
                        // Maps each table node's alias to its source model id. Checked output
                        // fields are then grouped by the source model of the table they came from.
                        // Fields from a non-table node such as a calc node fall under 0, which
                        // initDataModelFields skips.
                        for (FlowNodeSerialize node : data.getFlowNodes()
                                .stream()
                                .filter(x -> x.getType() == FlowNodeTypeEnum.Table)
                                .collect(Collectors.toList())) {
                            map.put(node.getAliasNumber(), IDUtils.toLong(node.getFromModelId()));
                        }
                        FlowNodeSerialize lastNode = IntegratedModeConverter.getLastNode(data);
                        List<TableField> fieldList = getFields(lastNode, data.getFlowNodes(), data.getFlowEdges());
                        List<TableField> checked = fieldList.stream()
                                .filter(TableField::getChecked)
                                .collect(Collectors.toList());
                        for (Map.Entry<Long, List<TableField>> entry : checked.stream()
                                .collect(Collectors.groupingBy(x -> map.getOrDefault(x.getFromTable(), 0L)))
                                .entrySet()) {
                            Long fromModelId = entry.getKey();
                            List<TableField> fields = entry.getValue();
                            initDataModelFields(modelId, fromModelId, fields, transferMap);
                        }
                    }
                }
            }
            params.put("modelType", "2");
            //处理输出
            JSONArray outputs = convert.getJSONArray("outputs");
            // Only the first output is rewritten. Renames from transferMap apply to row meta
            // names, which are the unique names built by getFieldUniqueName.
            if (!outputs.isEmpty()) {

                JSONObject output = outputs.getJSONObject(0);
                params.put("task", data.getNumber());
                output.put("params", params);

                output.put("type", "DATA_MODEL");
                output.put("rowMeta", getRowMeta2DB(data.getFlowNodes(), data.getFlowEdges()));
                if (!transferMap.isEmpty()) {
                    JSONArray rowMetas = output.getJSONArray("rowMeta");
                    for (int i = 0; i < rowMetas.size(); i++) {
                        JSONObject rowMeta = rowMetas.getJSONObject(i);
                        String fieldName = rowMeta.getString("name");
                        if (transferMap.containsKey(fieldName)) {
                            rowMeta.put("name", transferMap.get(fieldName));
                        }
                    }
                }
            }
            response.setData(JSONUtils.toString(convert));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setCode(500);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /**
     * 获取数据库每列定义
     *
     * @param nodes
     * @param edges
     * @return
     */
    private static List<JSONObject> getRowMeta2DB(List<FlowNodeSerialize> nodes, List<FlowEdge> edges) {
        // The last node is one that some edge targets and no edge leaves; if several qualify, the
        // last one in list order wins. A flow without edges, such as a single table, has no last
        // node and gives an empty row meta.
        List<String> sourceIds = edges.stream()
                .map(FlowEdge::getSource)
                .collect(Collectors.toList());
        List<String> targetIds = edges.stream()
                .map(FlowEdge::getTarget)
                .collect(Collectors.toList());
        FlowNodeSerialize lastNode = null;
        for (FlowNodeSerialize node : nodes) {
            if (targetIds.contains(node.getId()) && !sourceIds.contains(node.getId())) {
                lastNode = node;
            }
        }
        if (lastNode == null) {
            return new ArrayList<>(0);
        }
        List<TableField> fields = getFields(lastNode, nodes, edges);
        return IntegratedModeConverter.convertRowMetaOutput(fields.stream()
                .filter(TableField::getChecked)
                .collect(Collectors.toList()), lastNode.getFieldRenames());
    }

    /**
     * 维度迭代，更新维度映射信息
     *
     * @param modelId
     * @param dataModelId
     * @param fleldList
     */
    protected static void initDataModelFields(long modelId, long dataModelId, List<TableField> fleldList,
            Map<String, String> transferMap) {
        // Fills transferMap with unique output name to target field number. A zero source model
        // adds nothing. A source belonging to a biz model of the same model maps fields by the
        // dimension's database column name. A source in a different model adds nothing. A source
        // that belongs to no biz model maps each field to its own number.
        if (dataModelId == 0) {
            return;
        }
        Pair<Long, Long> bizModelInfo = DataModelHelper.getBizModelInfo(dataModelId);
        if (bizModelInfo != null) {
            //模型
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(bizModelInfo.p1);
            if (modelId == bizModelInfo.p1) {
                //业务模型
                BizModelBean bizModel = modelCache.getBizModelById(bizModelInfo.p2);
                // Indexes dimensions by database column name. When two dimensions share a column
                // name, the first one is kept, so toMap does not throw.
                Map<String, IBizModelDim> dbFieldMap = bizModel.getBizModelDimCollection()
                        .stream()
                        .collect(Collectors.toMap(IBizModelDim::getDbFieldName, o1 -> o1, (o1, o2) -> o1));

                for (TableField field : fleldList) {
                    String outputNumber = getFieldUniqueName(field);
                    // Field numbers are lowercased with an English locale before the lookup, so
                    // matching does not depend on the server's locale.
                    BizModelFieldBean bizModelFieldBean = (BizModelFieldBean) dbFieldMap.get(
                            field.getNumber().toLowerCase(Locale.ENGLISH));
                    if (bizModelFieldBean != null) {
                        try {
                            // A KDBizException while reading the field number leaves that field
                            // out of the mapping instead of failing the whole conversion.
                            transferMap.put(outputNumber, bizModelFieldBean.getNumber());
                        } catch (KDBizException e) {
                            //do nothing
                        }
                    }
                }
            }
        } else {
            for (TableField field : fleldList) {
                transferMap.put(getFieldUniqueName(field), field.getNumber());
            }
        }
    }

    /**
     * 获取方程环境
     *
     * @param dataModelId
     * @return
     */
    public static EPDMDataResponse<Map<String, FuncEnv>> getFuncEnvMicroService(String dataModelId) {

        // Builds the function environment keyed by field number for every variable used in a
        // filter of the stored flow. An id IDUtils treats as null gives code 500 with no message.
        // The flow is read from the storage scheme's content, not from the design config. Any
        // exception yields 500 with its message.
        EPDMDataResponse<Map<String, FuncEnv>> response = new EPDMDataResponse<>(200, "OK");
        try {
            if (IDUtils.isNull(IDUtils.toLong(dataModelId))) {
                response.setCode(500);
                return response;
            }
            //查询变量配置
            List<IMVariableConfig> variables = getVariables(dataModelId);
            UiData uiData = null;
            EPDM_UNDM_TASK storageScheme = IntegratedModeHelper.getStorageScheme(dataModelId);
            if (StringUtils.isNotEmpty(storageScheme.getContent())) {
                uiData = JSONUtils.parse(storageScheme.getContent(), UiData.class);
            }
            if (uiData == null) {
                response.setCode(500);
                response.setMessage("no data");
                return response;
            }
            //使用了哪些变量
            List<FuncEnvExt> usedVariables = new ArrayList<>(0);
            for (FlowNodeSerialize node : uiData.getFlowNodes()) {
                // Output fields are resolved per node so that a variable filter can be tied to the
                // field and source table it filters.
                List<TableField> fields = getFields(node, uiData.getFlowNodes(), uiData.getFlowEdges());
                //found used variables
                List<SolutionFilterProps> collect = new ArrayList<>(0);
                // Only table and filter nodes are searched. A filter row counts as a variable use
                // when its condition is "variable", and its value is taken as the variable number.
                if (node.getTable() != null) {
                    collect.addAll(node.getTable()
                            .getFilters()
                            .stream()
                            .filter(x -> VARIABLE.equals(x.getCondition()))
                            .collect(Collectors.toList()));
                } else if (node.getFilter() != null) {
                    collect.addAll(node.getFilter()
                            .getFilters()
                            .stream()
                            .filter(x -> VARIABLE.equals(x.getCondition()))
                            .collect(Collectors.toList()));
                }
                // A variable filter whose field number is not among the node's output fields is
                // skipped.
                for (SolutionFilterProps x : collect) {
                    Optional<TableField> field = fields.stream()
                            .filter(c -> Objects.equals(c.getNumber(), x.getFieldNumber()))
                            .findFirst();
                    if (!field.isPresent()) {
                        continue;
                    }
                    FuncEnvExt tuple = new FuncEnvExt(x.getValue() + "", field.get()
                            .getNumber(), field.get()
                            .getFromTable());
                    usedVariables.add(tuple);
                }
            }
            //将使用的变量转换为方程环境对象
            Map<String, FuncEnv> result = new HashMap<>(0);
            for (FuncEnvExt props : usedVariables) {
                // Used variables that are not among the enabled variables are skipped. Results are
                // keyed by field number, so when two filters use the same field, the later one
                // wins.
                Optional<IMVariableConfig> first = variables.stream()
                        .filter(x -> Objects.equals(x.getNumber(), props.getVariableNumber()))
                        .findFirst();
                if (!first.isPresent()) {
                    continue;
                }
                IMVariableConfig config = first.get();
                if ("v_period".equals(config.getNumber())) {
                    // The period is the current month plus the offset, clamped to 1..12 and
                    // formatted as "M" and two digits. For example, November with offset +3 gives
                    // 14, clamped to 12, so "M12"; January with offset -2 gives -1, clamped to 1,
                    // so "M01". The year is the current year plus the offset, as text.
                    int monthValue = LocalDate.now()
                            .getMonthValue() + config.getValue()
                            .getOffset();
                    monthValue = Math.max(1, Math.min(12, monthValue));
                    FuncEnv env = new FuncEnv("v_period", String.format("M%02d", monthValue),
                            DataType.StringType);
                    result.put(props.getFieldNumber(), env);
                } else if ("v_year".equals(config.getNumber())) {
                    FuncEnv env = new FuncEnv("v_year",
                            LocalDate.now()
                                    .getYear() + config.getValue()
                                    .getOffset() + "", DataType.StringType);
                    result.put(props.getFieldNumber(), env);
                } else {
                    List<Object> arrays = new ArrayList<>(0);
                    // Other variables become a list of their member numbers, each converted to the
                    // variable's declared data type, for example to BigDecimal for a decimal
                    // variable.
                    DataType dataType = convertStringToDataType(config.getValue()
                            .getDataType());
                    for (String s : config.getValue()
                            .getMemberNumbers()) {
                        arrays.add(DataType.convertValue(dataType, s));
                    }
                    FuncEnv env = new FuncEnv(config.getNumber(), arrays, dataType);
                    result.put(props.getFieldNumber(), env);
                }
            }
            response.setData(result);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setCode(500);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /**
     * 创建模型使用
     *
     * @param variables
     * @return
     */
    public static Map<String, Object> getVariableNumberValueMap(List<IMVariableConfig> variables) {
        // Resolves each variable to the value that filter conversion substitutes: period and year
        // are worked out from today's date as in getFuncEnvMicroService. Every other variable
        // keeps its raw member number list, with no type conversion. A duplicate variable number
        // keeps the later entry.
        Map<String, Object> map = new HashMap<>(0);
        for (IMVariableConfig config : variables) {
            if ("v_period".equals(config.getNumber())) {
                int monthValue = LocalDate.now()
                        .getMonthValue() + config.getValue()
                        .getOffset();
                monthValue = Math.max(1, Math.min(12, monthValue));
                map.put(config.getNumber(), String.format("M%02d", monthValue));
            } else if ("v_year".equals(config.getNumber())) {
                map.put(config.getNumber(), LocalDate.now()
                        .getYear() + config.getValue()
                        .getOffset() + "");
            } else {
                map.put(config.getNumber(), config.getValue()
                        .getMemberNumbers());
            }
        }
        return map;
    }

    /**
     * 数据类型转换
     *
     * @param source
     * @return
     */
    public static DataType convertBizModelErDataTypeEnum2DataType(BizModelErDataTypeEnum source) {
        // RATIO, NUMBER and CURRENCY map to BigDecimal. ENUMTP and STRING map to String, DATETIME
        // to Date, LONG to Long and INTEGER to Integer. Any other value, including null, falls
        // back to String.
        List<BizModelErDataTypeEnum> arrayDecimal = Arrays.asList(BizModelErDataTypeEnum.RATIO,
                BizModelErDataTypeEnum.NUMBER, BizModelErDataTypeEnum.CURRENCY);
        List<BizModelErDataTypeEnum> arrayString = Arrays.asList(BizModelErDataTypeEnum.ENUMTP,
                BizModelErDataTypeEnum.STRING);
        List<BizModelErDataTypeEnum> arrayDate = Collections.singletonList(BizModelErDataTypeEnum.DATETIME);
        List<BizModelErDataTypeEnum> arrayLong = Collections.singletonList(BizModelErDataTypeEnum.LONG);
        List<BizModelErDataTypeEnum> arrayInteger = Collections.singletonList(BizModelErDataTypeEnum.INTEGER);

        if (arrayDecimal.contains(source)) {
            return DataType.BigDecimalType;
        } else if (arrayString.contains(source)) {
            return DataType.StringType;
        } else if (arrayDate.contains(source)) {
            return DataType.DateType;
        } else if (arrayLong.contains(source)) {
            return DataType.LongType;
        } else if (arrayInteger.contains(source)) {
            return DataType.IntegerType;
        } else {
            return DataType.StringType;
        }
    }

    /**
     * 数据类型转换
     *
     * @param dataType
     * @return
     */
    public static DataType convertStringToDataType(String dataType) {
        // Matches exact, case-sensitive names, either the DataType's own name or a
        // DbFieldDateTypeEnum number. Long is recognized only by the DataType name. Anything
        // unmatched, including null, becomes String.
        if (DataType.BigDecimalType.getName()
                .equals(dataType) || DbFieldDateTypeEnum.DECIMAL.getNumber()
                .equals(dataType) || DbFieldDateTypeEnum.BIGDECIMAL.getNumber()
                .equals(dataType)) {
            return DataType.BigDecimalType;
        } else if (DataType.StringType.getName()
                .equals(dataType) || DbFieldDateTypeEnum.VARCHAR.getNumber()
                .equals(dataType)) {
            return DataType.StringType;
        } else if (DataType.DateType.getName()
                .equals(dataType) || DbFieldDateTypeEnum.DATETIME.getNumber()
                .equals(dataType)) {
            return DataType.DateType;
        } else if (DataType.LongType.getName()
                .equals(dataType)) {
            return DataType.LongType;
        } else if (DataType.IntegerType.getName()
                .equals(dataType) || DbFieldDateTypeEnum.INTEGER.getNumber()
                .equals(dataType)) {
            return DataType.IntegerType;
        } else {
            return DataType.StringType;
        }
    }

    /**
     * 是否部署
     *
     * @param dataModelId
     * @return
     */
    public static Boolean isDeploy(Long dataModelId) {
        // True only when the model's oldest storage scheme has depstatus "3" and the data model
        // record reports its table as created. A model with no scheme gets the default depstatus
        // "0" and is therefore false.
        EPDM_UNDM_TASK storageScheme = getStorageScheme(dataModelId + "");
        return "3".equals(storageScheme.getDepstatus()) && isDDL(dataModelId);
    }

    /**
     * 模型表是否已创建
     *
     * @param dataModelId
     * @return
     */
    public static Boolean isDDL(Long dataModelId) {
        // Reads the tableexists flag of the data model record, and a missing record counts as
        // false.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                "tableexists", new QFilter("id", "=", dataModelId).toArray());
        return dynamicObject != null && dynamicObject.getBoolean("tableexists");
    }

    /**
     * 批量判断模型表是否已创建
     *
     * @param dataModelIds
     * @return
     */
    public static Map<Long, Boolean> isDDL(List<Long> dataModelIds) {
        // Ids with no data model record are absent from the map rather than mapped to false, so
        // callers need a default when they look one up.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(),
                "tableexists,id",
                new QFilter("id", "in", dataModelIds).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return new HashMap<>(0);
        }
        return dynamicObjectCollection.stream()
                .collect(Collectors.toMap(x -> x.getLong("id"),
                        x -> x.getBoolean("tableexists")));
    }

    /**
     * 批量判断是否部署
     *
     * @param dataModelIds
     * @return
     */
    public static Map<Long, Boolean> isDeploy(List<Long> dataModelIds) {
        // Unlike the single-id isDeploy, decides by whether the stored design config names a biz
        // model id. Configs with empty content are omitted from the map, and configs that fail to
        // parse or lack a biz model id map to false.
        Map<Long, Boolean> result = new HashMap<>(0);
        QFilter filter = new QFilter("linkrowid", "in", dataModelIds);
        DynamicObjectCollection queries = QueryServiceHelper.query("epdm_dm_cps_model", "linkrowid,content",
                new QFilter[]{filter});
        if (CollectionUtils.isEmpty(queries)) {
            return new HashMap<>(0);
        }
        for (DynamicObject query : queries) {
            String content = query.getString("content");
            Long id = query.getLong("linkrowid");
            if (StringUtils.isEmpty(content)) {
                continue;
            }
            UiData parse = JSONUtils.parse(content, UiData.class);
            if (parse == null || Strings.isNullOrEmpty(parse.getBizModelId())) {
                result.put(id, false);
            } else {
                result.put(id, true);
            }
        }

        return result;
    }

    /**
     * Builds the output name from the field number plus the integer left after removing "JT" from
     * the source table alias, e.g. "fyear" from "JT03" gives "fyear3". When the alias is null or
     * not numeric, the exception is caught and the number alone is returned.
     */
    public static String getFieldUniqueName(TableField field) {
        try {
            return field.getNumber() + Integer.parseInt(field.getFromTable()
                    .replace("JT", ""));
        } catch (Exception e) {
            return field.getNumber();
        }
    }

    /**
     * 汇总节点中平均值字段补充计数与求和
     *
     * @param node
     * @return
     */
    public static FlowNodeSerialize divConvertTransfer(FlowNodeSerialize node) {
        // Returns a deep copy in which every summary field using Average also has Count and Sum,
        // each added only when missing. getFields then emits the count and sum columns next to the
        // "div" column. The input node is never changed. It is returned as is when it has no
        // group, no summary fields, or cannot be copied.
        FlowNodeSerialize newNode = JSONUtils.parse(JSONUtils.toString(node), FlowNodeSerialize.class);
        if (newNode == null || node.getGroup() == null || CollectionUtils.isEmpty(node.getGroup()
                .getSummaryFields())) {
            return node;
        }
        newNode.getGroup()
                .getSummaryFields()
                .forEach(x -> {
                    if (x.getSummaryType()
                            .contains(GroupBySummaryTypeEnum.Average)) {
                        if (!x.getSummaryType()
                                .contains(GroupBySummaryTypeEnum.Count)) {
                            x.getSummaryType()
                                    .add(GroupBySummaryTypeEnum.Count);
                        }
                        if (!x.getSummaryType()
                                .contains(GroupBySummaryTypeEnum.Sum)) {
                            x.getSummaryType()
                                    .add(GroupBySummaryTypeEnum.Sum);
                        }
                    }
                });
        return newNode;
    }

    /**
     * 获取已知的维度
     *
     * @param fields
     * @param node
     * @return
     */
    public static Set<String> getKnownVars(List<TableField> fields, FlowNodeSerialize node) {
        // Collects the numbers of fields that come from other nodes, excluding fields whose source
        // table is this node's own alias, such as a calc node's new fields. The set removes
        // duplicate numbers.
        Set<String> knownVars = fields.stream()
                .filter(x -> !Objects.equals(x.getFromTable(), node.getAliasNumber()))
                .map(TableField::getNumber)
                .collect(Collectors.toSet());
        return knownVars;
    }

    /**
     * 方案执行
     *
     * @param dy
     * @param id
     */
    public static void execute(EPDM_UNDM_TASK dy, Long id) {
        // act "2" runs the job once and any other value schedules it. The job starts on the
        // EPBS_ERALOGR thread pool, so this method returns right away, and errors inside the job
        // do not reach the caller.
        EpdmUndmTaskActEnum act =
                "2".equals(dy.getAct()) ? EpdmUndmTaskActEnum.ONCE : EpdmUndmTaskActEnum.SCHEDULE;
        StorageTypeEnum type = StorageTypeEnum.getEnum(dy.getType());
        ThreadPoolService tps = ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_ERALOGR);
        tps.execute(() -> DataEngineTaskHelper.startTaskJob(id, dy.getContent(), dy.getVarcfg(), act, type));
    }
}
