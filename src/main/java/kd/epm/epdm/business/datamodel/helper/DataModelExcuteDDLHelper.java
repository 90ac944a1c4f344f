/*
 * Runs DDL for a list of data models against the data source of a link. doDDl loads the models,
 * rejects non-table types and preset models, and makes sure each model has a main model record. It
 * then runs executeDDl for each model inside TXUtils.required. executeDDl either reconciles an
 * existing physical table's columns with the main model's preset fields, or builds a new table
 * through createTable and the DataModelMsErHelper service calls. A failure for one model becomes
 * an error entry in the returned OperationResult and does not stop the others. Log writing depends
 * on the flag given to the constructor.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelFieldServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;

public class DataModelExcuteDDLHelper {

    /**
     * When false, writeLog returns at once, so no operation log is written for any outcome; it is
     * set only in the constructor.
     */
    private boolean writeLog;

    public DataModelExcuteDDLHelper(boolean writeLog) {
        this.writeLog = writeLog;
    }

    /**
     * Builds one ValidateResult seeded with the success message and appends one error per failed
     * model. Only ids actually returned by queryDataModel are iterated, so unknown ids are
     * silently absent from the result.
     */
    public OperationResult doDDl(List<Long> resModelIds, String linkNumber, final DataModelMsErHelper dataModelMsErHelper) {
        OperationTypeInfo opName = new OperationTypeInfo("ddl", new MultiLangEnumBridge("执行DDL", "DataModelExcuteDDLHelper_1", "epm-epml-business"));
        MultiLangEnumBridge opDescriotion = null;
        MultiLangEnumBridge successMsg = new MultiLangEnumBridge("执行DDL校验成功。", "DataModelExcuteDDLHelper_7", "epm-epml-business");
        OperationResult operationResult = new OperationResult();
        ValidateResult validateResult = new ValidateResult();
        validateResult.setMessage(successMsg.loadKDString());
        // The same validateResult instance receives every later addErrInoResult call, which is how
        // per-model errors reach the returned OperationResult.
        operationResult.getValidateResult().addValidateError(opName.getName().loadKDString(), validateResult);
        Map<Long, DynamicObject> datamodelMap = DataModelServiceHelper.get().queryDataModel(resModelIds);
        Map<Long, String> datamodelIdNumbers = datamodelMap.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getString("number")));

        // Maps data model id to main model id; it is mutated inside the loop when a main model has
        // to be created first.
        Map<Long, Long> dataModelToMain = DataModelPresetHelper.getDataModelMainIdMap(datamodelIdNumbers.keySet());
        for (Map.Entry<Long, String> entry : datamodelIdNumbers.entrySet()) {
            DynamicObject d = datamodelMap.get(entry.getKey());
            // A missing object yields an empty type, which is handled by the unsupported-type
            // branch below.
            String type = null != d ? d.getString("type") : "";
            if (ResourceTypeEnum.DataTable.getNumber().equals(type) || ResourceTypeEnum.DataComb.getNumber().equals(type)) {
                // Preset models are identified by id alone and are refused before any database
                // work.
                DataModelPresetEnum dataModelPreset = DataModelPresetEnum.getDataModelPreset(entry.getKey());
                if (dataModelPreset != null) {
                    opDescriotion = new MultiLangEnumBridge("预置模型不支持执行ddl。", "DataModelExcuteDDLHelper_4", "epm-epml-business");
                    addErrInoResult(validateResult, String.format("%s：%s", entry.getValue(), opDescriotion.loadKDString()), entry.getKey());
                    writeLog(opName, entry.getValue(), opDescriotion);
                    continue;
                }
                Long dmMainId = dataModelToMain.get(entry.getKey());
                // With no linked main model, one is saved from this data model, and then only this
                // id is re-queried. This lets executeDDl load the main model through
                // dataModelToMain.
                if (IDUtils.isNull(dmMainId)) {
                    MainModelCreateServiceHelper.saveEpdmDataModelFromIscx(d, false, null, true);
                    dataModelToMain.putAll(DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList(entry.getKey())));
                }
                try {
                    TXUtils.required((tx) -> {
                        executeDDl(entry, linkNumber, dataModelMsErHelper, dataModelToMain);
                    });
                } catch (KDBizException e) {
                    addErrInoResult(validateResult, String.format("%s：%s", entry.getValue(), e.getMessage()), entry.getKey());
                    writeLog(opName, entry.getValue(), opDescriotion);
                } catch (Exception e) {
                    // Any other exception also records its raw message in the result, while the
                    // log gets the generic failure text.
                    opDescriotion = new MultiLangEnumBridge( "执行DDL失败。", "DataModelExcuteDDLPlugin_2", "epm-epml-formplugin");
                    addErrInoResult(validateResult, String.format("%s：%s", entry.getValue(), e.getMessage()), entry.getKey());
                    writeLog(opName, entry.getValue(), opDescriotion);
                }
            } else {
                opDescriotion = new MultiLangEnumBridge("仅支持数据表类型的数据模型执行DDL，当前类型为“%s”。", "DataModelExcuteDDLHelper_3", "epm-epml-business", ResourceTypeEnum.get(type).getNumber());
                addErrInoResult(validateResult, String.format("%s：%s", entry.getValue(), opDescriotion.loadKDString()), entry.getKey());
                writeLog(opName, entry.getValue(), opDescriotion);
            }
        }
        return operationResult;
    }

    private void executeDDl(Map.Entry<Long, String> entry, String linkNumber, DataModelMsErHelper dataModelMsErHelper, Map<Long, Long> dataModelToMain) {
        // 获取数据源
        DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);
        String dbRoute = EPDMConstant.getDBRoute().getRouteKey();
        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        if (null == ds) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelCreateServiceHelper_1", "epm-epml-business"), cfg.get("name"), cfg.get("number")));
        }
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        DynamicObject mainModel = BusinessDataServiceHelper.loadSingle(dataModelToMain.get(entry.getKey()), EpdmDatamodelEnum.getFormId());
        String table = mainModel.getString(EpdmDatamodelEnum.table.name());
        Long mainModelId = mainModel.getLong(EpdmDatamodelEnum.id.name());
        String mainModelNumber = mainModel.getString(EpdmDatamodelEnum.number.name());
        Long catalogId = mainModel.getLong(EpdmDatamodelEnum.catalog.name());
        // tableExists drives the branch below: reconcile columns when true, create the table when
        // false.
        boolean tableExists = ddlWrapper.tableExists(ds, table);
        // For main models in the ETL catalog, an existing table with a count of zero or less is
        // dropped and then treated as absent, so the create branch rebuilds it.
        if (tableExists && catalogId.equals(EPDMConstant.ETL_CATALOG_ID)) {
            int count = MainModelCreateServiceHelper.hasData(mainModelId, null, linkNumber, dbRoute);
            if (count <= 0) {
                MainModelCreateServiceHelper.dropTable(table, linkNumber, dbRoute);
                tableExists = false;
            }
        }
        if (tableExists) {
            List<String> columnsNames = ddlWrapper.getColumnNames(ds, table);
            Pair<List<String>, List<String>> pair = compareColumns(dataModelToMain.get(entry.getKey()), columnsNames);
            // Empty lists on both sides mean the table already matches the preset fields, so a
            // repeated DDL is rejected with an error.
            if (CollectionUtils.isEmpty(pair.p1) && CollectionUtils.isEmpty(pair.p2)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s中已存在表%2$s，不允许重复执行DDL。", "DataModelExcuteDDLHelper_8", "epm-epml-business"), linkNumber, table));
            }
            // Each preset field whose lower-cased name is among the missing columns is added
            // through MainModelFieldServiceHelper, with resMainId set to the data model id.
            if (CollectionUtils.isNotEmpty(pair.p1)) {
                DynamicObjectCollection fields = DataModelPresetHelper.queryPreset(mainModelId);
                for (DynamicObject presetField : fields) {
                    if (pair.p1.contains(presetField.getString(EpdmDmPresetEnum.field.name()).toLowerCase(Locale.ROOT))) {
                        Map<String, Object> params = MainModelCreateServiceHelper.createComCols(presetField);
                        params.put("resMainId", entry.getKey());
                        MainModelFieldServiceHelper.add(mainModelId, linkNumber, null, Collections.singletonList(params), false);
                    }
                }
            }
            // Columns present in the table but absent from the preset fields are passed for
            // deletion; the call also runs when the set is empty.
            Set<String> fields = new HashSet<>(4);
            fields.addAll(pair.p2);
            MainModelFieldServiceHelper.delete(mainModelId, fields);
        } else {
            // For SELF and CURRENTDB sources, at least one preset field must be flagged as primary
            // before a table may be created.
            if (ds.getType() == DBTypeEnum.SELF || ds.getType() == DBTypeEnum.CURRENTDB) {
                boolean hasPrimaryKey = isHasPrimaryKey(mainModelId);
                if (!hasPrimaryKey) {
                    throw new KDBizException(String.format(ResManager.loadKDString("苍穹平台规范要求创建数据表必须指定主键，请设置”%1$s“数据模型的主键字段。", "DataModelExcuteDDLHelper_9", "epm-epml-business"), entry.getValue()));
                }
            }
            createTable(dataModelMsErHelper, linkNumber, mainModelNumber, mainModelId);
        }
    }

    /**
     * Does nothing when the helper is null or the number is empty. Otherwise it calls create. For
     * ClickHouse links, a successful create is followed by iscReverse, whose response replaces the
     * first one, so a failure of either step raises the same error. Success is logged only after
     * both steps.
     */
    protected void createTable(final DataModelMsErHelper dataModelMsErHelper, String linkNumber, String dmMainNumber, Long dmMainId) {
        OperationTypeInfo opName = new OperationTypeInfo("ddl", new MultiLangEnumBridge("执行DDL", "DataModelExcuteDDLHelper_1", "epm-epml-business"));
        MultiLangEnumBridge successMsg = new MultiLangEnumBridge("执行DDL成功。", "DataModelExcuteDDLHelper_2", "epm-epml-business");
        if (null != dataModelMsErHelper && StringUtils.isNotEmpty(dmMainNumber)) {
            EPDMDataResponse<Map<String, Object>> response = null;
            try {
                boolean isCK = EPDMConstant.isClickHouse(linkNumber);
                boolean ddlCkByTable = ddlCkByTable(isCK, dmMainId);
                // The create request carries only the number and link from getCreateParams plus
                // the DDLCkByTable flag.
                Map<String, Object> params = getCreateParams(dmMainNumber, linkNumber);
                setDdlCkByTable(params, ddlCkByTable);
                response = dataModelMsErHelper.create(params);
                if (response.isSuccess() && isCK) {
                    Map<String, Object> reverseParam = dataModelMsErHelper.getIscReverseParam(dmMainId, linkNumber);
                    setDdlCkByTable(reverseParam, ddlCkByTable);
                    response = dataModelMsErHelper.iscReverse(reverseParam);
                }
                if (!response.isSuccess()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s执行DDL失败。", "DataModelExcuteDDLHelper_10", "epm-epml-business"), dmMainNumber));
                }
                writeLog(opName, dmMainNumber, successMsg);
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
                writeLog(opName, dmMainNumber, OperationMsgUtil.getException(e.getMessage()));
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s执行DDL失败。", "DataModelExcuteDDLHelper_10", "epm-epml-business"), dmMainNumber));
            }
        }
    }

    /**
     * Holds the keys "number" and "link"; it is protected, so a subclass can override it to send
     * different create parameters.
     */
    protected Map<String, Object> getCreateParams(String number, String linkNumber) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("number", number);
        params.put("link", linkNumber);
        return params;
    }

    /**
     * @param mainId 主键
     * @param tableColumns 物理表字段
     * @return right：物理表多余的字段，left: 预置字段中不存在于物理表字段中
     */
    public Pair<List<String>, List<String>> compareColumns(Long mainId, List<String> tableColumns) {
        // Table columns are lower-cased with String::toLowerCase, while preset names use
        // Locale.ROOT. For example, table [ID, Name, _sys_ver] against preset [id, amount] gives
        // p1 = [amount] and p2 = [name].
        List<String> tableColumnsLower = tableColumns.stream().map(String::toLowerCase).collect(Collectors.toList());
        // These system columns are never reported as extra, even when no preset field lists them.
        Set<String> ignoreFieldSet = new HashSet<>(Arrays.asList("f_sys_primary", "_sys_primary", "_sys_ver", "is_deleted"));
        DynamicObjectCollection fields = DataModelPresetHelper.queryPreset(mainId);
        List<String> presetFields = fields.stream().map(e -> e.getString(EpdmDmPresetEnum.field.s()).toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        // Missing columns keep the preset order and may repeat if a preset name repeats.
        List<String> addFieldList = presetFields.stream().filter(e -> !tableColumnsLower.contains(e)).collect(Collectors.toList());
        List<String> delFieldList = tableColumnsLower.stream().filter(e -> !presetFields.contains(e) && !ignoreFieldSet.contains(e)).collect(Collectors.toList());
        return Pair.onePair(addFieldList, delFieldList);
    }

    /**
     * Returns true at the first preset field flagged isprimary; a model with no preset fields
     * yields false.
     */
    private boolean isHasPrimaryKey(Long dmMainId) {
        DynamicObjectCollection fields = DataModelPresetHelper.queryPreset(dmMainId);
        for (DynamicObject dy : fields) {
            if (dy.getBoolean(EpdmDmPresetEnum.isprimary.name())) {
                return true;
            }
        }
        return false;
    }

    protected void addErrInoResult(ValidateResult validateResult, String errorMsg, Object pkValue) {
        // Each error carries the data model id as its pk value at Error level, tying the message
        // to that model in the validate result.
        OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, pkValue);
        errorInfo.setMessage(errorMsg);
        validateResult.addErrorInfo(errorInfo);
    }
    /**
     * Writes through OperationLogUtil under the app id from getBizAppId and the form "epdm_dm";
     * the description passed may be null.
     */
    protected void writeLog(IOperationTypeInfo opName, String number, MultiLangEnumBridge opDescriotion) {
        if (!writeLog) {
            return;
        }
        OperationLogUtil.writeLog(getBizAppId(), "epdm_dm", opName, opDescriotion);
    }
    /**
     * Protected, so a subclass can override it to log under a different application.
     */
    protected String getBizAppId() {
        return AppTypeEnum.EPDM.getAppNum();
    }
    /**
     * Reads the main model by id and returns true only for a ClickHouse link whose main model type
     * is DataTable. For example, a DataTable model on a non-ClickHouse link gives false.
     */
    protected boolean ddlCkByTable(boolean isCk, Long dmMainId) {
        DynamicObject dmObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(), new QFilter[] { new QFilter(EpdmDatamodelEnum.id.name(), "=", dmMainId) });
        return isCk && Objects.equals(EpdmDatamodelEnum.type.getString(dmObject), ResourceTypeEnum.DataTable.getNumber());
    }
    /**
     * The same key is written into both the create and the reverse parameters, so both service
     * calls see one consistent flag.
     */
    protected void setDdlCkByTable(Map<String, Object> params, boolean ddlCkByTable) {
        params.put("DDLCkByTable", ddlCkByTable);
    }

}
