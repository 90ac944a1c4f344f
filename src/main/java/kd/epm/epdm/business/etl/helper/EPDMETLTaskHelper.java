/*
 * Static helpers behind collection (ETL) tasks. They read task parameters, start runs from the
 * parameter popup's return data, and classify a task's source and target types from either a form
 * model or a loaded task record. For multidimensional targets, deployMultiDsTarget builds the mid
 * table in a fixed order: genDataModelAndDdl creates or updates the data model and runs its DDL,
 * genGroupingAggrModel makes sure the shared aggregate model exists, buildMidTableCustomizedForm
 * deploys a form, and then the task is saved. The mid table name from getMultiDsMidTable links
 * those steps to midTableExists and getSysPKField. Several lookups and the counters for long field
 * names live in the per-thread ThreadCache, so cached results last only within one thread.
 */
package kd.epm.epdm.business.etl.helper;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.business.rules.enums.ScopeMemberTypeEnum;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epdm.business.api.AppOpenApiHelper;
import kd.epm.epdm.business.check.factory.CheckCommonFactory;
import kd.epm.epdm.business.datamodel.helper.DataModelExcuteDDLHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.di.bo.DIResult;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.enums.ISImpModeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.service.DISaveConfigService;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.service.AbstractDISchemeBoService;
import kd.epm.epdm.business.etl.service.DISchemeBoServiceFactory;
import kd.epm.epdm.business.etl.service.EntityConvertToScriptService;
import kd.epm.epdm.business.etl.service.GenWebapiScriptService;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.business.etl.vo.TableDataClearRange;
import kd.epm.epdm.business.fieldrange.BcmDimension;
import kd.epm.epdm.business.fieldrange.EbDimension;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.enums.ETLTargetTypeEnum;
import kd.epm.epdm.common.enums.OperationTypeEnum;
import kd.epm.epdm.common.enums.form.EpdmDsMultiEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.common.util.MetadataUtil;

public class EPDMETLTaskHelper {

    /**
     * Keys of each parameter map built by getParamConfigById; collectionPageBack reads NUMBER and
     * overwrites VALUE through them, so renaming a key changes what those maps carry.
     */
    public static final String NUMBER="number";
    public static final String VALUE ="value";
    public static final String NAME="name";
    public static final String TYPE="type";
    public static final String DESC="desc";


    // 表类型目标，筛选字段忽略
    public static final Set<String> tarIgnoreFields = new HashSet<>(Arrays.asList(ErTableColEnum.BATCHNO.getCode(),ErTableColEnum.COLLECTTASK.getCode()));
    // 采集任务所属的行业分类
    public static final Long ETL_CATEGORY_ID = 7686577343970153157L;
    /**
     * Logger used by syncEntriesFields to record the service exception before the failure notice
     * is shown.
     */
    protected final static Log log = LogFactory.getLog(EPDMETLTaskHelper.class);

    /**
     * 筛选条件运算符编码对应的显示格式
     */
    private static final Map<String, String> OPER_MAP = MapInitHelper.ofMap("0", "IN(\"%s\")",
            "1", "IN(\"%s\")", "2", "LIKE(\"%s\")",
            "3", "MORETHAN(\"%s\")", "4", "LESSTHAN(\"%s\")");




    /**
     * Column of a clear-range picker row that holds field-scope JSON; createFromDoc parses it into
     * a RuleScopeDim.
     */
    private static final String ColFieldStr="fieldstr";
    /**
     * Display pattern name[items] used by convertRuleScopeDimToShowValue; for example, Org with
     * items East and West renders as Org[East,West].
     */
    private final static String FORMATE_STR="%s[%s]";

    /**
     * @param changeValueFunc 修改值的函数
     */
    public static List<Map<String, Object>> getParamConfigById(long id, Consumer<Map<String, Object>> changeValueFunc){
        // Queries the params entry rows of one task, skipping rows whose param number is null, and
        // turns each row into a map under the NUMBER, VALUE, NAME, TYPE and DESC keys.
        // changeValueFunc runs on every map before the map is added, so it must not be null;
        // collectionPageBack uses it to replace the stored value with the value the user entered.
        // A task with no such rows, or an unknown id, gives an empty list.
        List<Map<String, Object>> list = new LinkedList<>();
        String number = "params.param_number";
        String name = "params.param_name";
        String type = "params.param_type";
        String desc = "params.param_desc";
        String value = "params.param_value";
        String selectFields = String.join(",", number, name, type, desc, value);
        QFilter idFiter = new QFilter("id", QCP.equals, id);
        QFilter paramNumberFilter = new QFilter(number, "is not null", null);
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_etl_task", selectFields, new QFilter[]{idFiter, paramNumberFilter});
        for (DynamicObject dynamicObject : query) {
            Map<String, Object> fieldMap = new HashMap<>(16);
            fieldMap.put(NUMBER, dynamicObject.getString(number));
            fieldMap.put(VALUE, dynamicObject.getString(value));
            fieldMap.put(NAME, dynamicObject.getString(name));
            fieldMap.put(TYPE, dynamicObject.getString(type));
            fieldMap.put(DESC, dynamicObject.getString(desc));
            changeValueFunc.accept(fieldMap);
            list.add(fieldMap);
        }
        return list;

    }

    /**
     * Delegates to DataModelHelper to fetch the params of several tasks in one call.
     */
    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds){
        return DataModelHelper.getParamsByTaskIds(taskIds);
    }

    /**
     * 常量工具类，不允许实例化
     */
    private EPDMETLTaskHelper(){
        // Blocks instantiation by throwing an IllegalStateException whose localized message names
        // this class; every member is static.
        String msg = String.format((ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。",
                "EPDMETLTaskHelper_1", "epm-epml-business")),getClass().getName());
        throw new IllegalStateException(msg);
    }

    /**
     * Back-fills fvcid on a task's mapping rows. A row qualifies when vc_rule is set and
     * vc_rule_hidden is null, and its vc id is found by matching vc_rule, source column and target
     * column against epdm_etl_vc_form through getVcId. Rows whose lookup yields no id are left
     * untouched, and the method returns early when nothing qualifies. All updates run in one batch
     * on the task's DB route.
     */
    public static void upgradeVcId(Long etlTaskId) {
        // load
        DynamicObject etltask = BusinessDataServiceHelper.loadSingle(etlTaskId, "epdm_etl_task","id,mapping_entries,mapping_entries.src_column,mapping_entries.tar_column,mapping_entries.vc_rule,mapping_entries.vc_rule_hidden");
        DynamicObjectCollection mappingEntries = etltask.getDynamicObjectCollection("mapping_entries");

        // Keyed by entry primary key. Each tuple holds vc_rule, src_column and tar_column as p1,
        // p2 and p3, which is the argument order getVcId expects.
        Map<Long,Tuple<String,String,String>> upgrade = new HashMap<>(mappingEntries.size());
        if (mappingEntries != null) {
            for (DynamicObject obj : mappingEntries) {
                String vc_rule = obj.getString("vc_rule");
                Object vc_rule_hidden = obj.get("vc_rule_hidden");
                String src_column = obj.getString("src_column");
                String tar_column = obj.getString("tar_column");
                if (StringUtils.isNotEmpty(vc_rule) && null == vc_rule_hidden){
                    upgrade.put((Long)obj.getPkValue(),Tuple.create(vc_rule,src_column,tar_column));
                }
            }
        }
        if (MapUtils.isEmpty(upgrade))
            return ;

        // 查询vcid
        List<Object[]> params=new ArrayList<>(16);
        for (Map.Entry<Long,Tuple<String,String,String>> entry:upgrade.entrySet()){
            Long vcid = getVcId(entry.getValue().p1, entry.getValue().p2, entry.getValue().p3);
            if (IDUtils.isNull(vcid))
                continue;
            // The parameter order matches the SQL placeholders: the new vc id comes first, then
            // the entry id for the where clause.
            params.add(new Object[]{vcid,entry.getKey()});
        }

        // 没有可升级的数据
        if (CollectionUtils.isEmpty(params)) {
            return;
        }

        // update
        String sql="update t_epdm_etl_mapping set fvcid=? where fentryid=?";
        try{
            // Any failure of the batch is rethrown as one localized business error. The caller
            // gets that message and not the database exception text.
            DB.executeBatch(MetadataUtil.getDBRouteByMeta("epdm_etl_task"),sql,params);
        }catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("历史数据vcid升级异常，请联系管理员。",
                    "EPDMETLTaskHelper_2", "epm-epml-business"));
        }

    }

    /**
     * Identifies one value-conversion record by its number plus its source and target field.
     * getVcId takes the single match returned by queryOne.
     */
    public static QFilter getVcUniqueFilter(String number,String srcField,String tarField){
        QFilter filter = new QFilter(NUMBER, QCP.equals, number);
        filter.and("src_field", QCP.equals, srcField);
        filter.and("tar_field", QCP.equals, tarField);
        return filter;
    }

    /**
     * Returns the id of the matching epdm_etl_vc_form record, or null when none matches;
     * upgradeVcId treats null as a row to skip.
     */
    public static Long getVcId(String number,String srcField,String tarField){
        QFilter filter = getVcUniqueFilter(number, srcField, tarField);
        DynamicObject vc = QueryServiceHelper.queryOne("epdm_etl_vc_form", "id", filter.toArray());
        return null != vc ? vc.getLong("id") : null;
    }

    /**
     * 弹窗回调封装
     */
    public static MultiLangEnumBridge collectionPageBack(IFormView formView, Object returnData, Consumer<Object> succConsumer) {
        // Starts one task run from the parameter popup's return data and reports the outcome on
        // the form. The map must hold the task id under id. The method removes that key, so the
        // caller's map is changed, and the remaining entries are the entered values keyed by
        // parameter number. A missing task, a status other than Deployed, or a non-200 code from
        // setRunningParams each show an error. The returned message is what callers log, and a
        // null returnData returns null.
        if (null == returnData)
            return null;

        Map<?,?> map=(Map<?,?>)returnData;
        Long id=(Long)map.remove("id");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task", "number,status", new QFilter[]{new QFilter("id", QCP.equals, id)});
        if (null == dynamicObject) {
            MultiLangEnumBridge msg = new MultiLangEnumBridge("采集任务不存在（%s）。", "EPDMETLTaskHelper_3", "epm-epml-business", id);
            formView.showErrorNotification(msg.loadKDString());
            return msg;
        }

        String number = dynamicObject.getString("number");
        ETLStatusEnum statusEnum = ETLStatusEnum.getByNumber(dynamicObject.getString("status"));
        // Only deployed tasks may start. For an unknown status string statusEnum is null, and the
        // message then shows an empty status name.
        if (statusEnum != ETLStatusEnum.Deployed) {
            MultiLangEnumBridge msg = new MultiLangEnumBridge("编码：%1$s，采集任务状态为%2$s，请先部署。", "EPDMETLTaskHelper_4", "epm-epml-business", number, null != statusEnum ? statusEnum.getName() : "");
            formView.showErrorNotification(msg.loadKDString());
            return msg;
        }

        RunningConfig conf=new RunningConfig();
        conf.setTaskId(id);
        // Each configured parameter takes the value the user entered for its number; a parameter
        // that the popup did not return gets null.
        List<Map<String, Object>> list = EPDMETLTaskHelper.getParamConfigById(id, fieldMap -> fieldMap.put(VALUE, map.get(fieldMap.get(NUMBER))));

        conf.setParams(conf.listToParams(list));
        EtlRunningConfigService configService=new EtlRunningConfigService();
        RunningStatus runningStatus=configService.setRunningParams(conf);
        MultiLangEnumBridge msg;
        // 200 is the success code of RunningStatus. Any other code appends the service message to
        // the error notice. succConsumer, when given, runs only after success and receives null.
        if(200==runningStatus.getCode()) {
            msg = new MultiLangEnumBridge("编码：%s，采集任务启动成功。", "EPDMETLTaskHelper_5", "epm-epml-business", number);
            formView.showSuccessNotification(msg.loadKDString());
            if (null != succConsumer)
                succConsumer.accept(null);
        }else {
            msg = new MultiLangEnumBridge("编码：%s，采集任务启动失败。", "EPDMETLTaskHelper_6", "epm-epml-business", number);
            formView.showErrorNotification(msg.loadKDString() + runningStatus.getMessage());
        }

        return msg;
    }

    /**
     * Handles the popup return for one task or many. With a multiids key, each value is the
     * parameter map of one task and is started on its own; otherwise the whole map is one task.
     * Every attempt, successful or not, is written to the operation log as COLLECT_ETL with the
     * form's app id and formId.
     */
    public static void etlCollectionPageBack(IFormView formView, Object returnData, String formId) {
        if (null == returnData)
            return ;

        Map<?,?> map=(Map<?,?>)returnData;
        boolean isMulti=map.containsKey("multiids");
        if (isMulti) {
            Map<Long, Map<String, Object>> muitlTask = (Map<Long, Map<String, Object>>)map.get("multiids");
            for (Map.Entry<Long, Map<String, Object>> entry : muitlTask.entrySet()) {
                MultiLangEnumBridge resultMsg = collectionPageBack(formView, entry.getValue(), null);
                OperationLogUtil.writeLog(formView.getFormShowParameter().getAppId(), formId, OperationTypeEnum.COLLECT_ETL, resultMsg);
            }
        }
        else {
            MultiLangEnumBridge resultMsg = collectionPageBack(formView, map, null);
            OperationLogUtil.writeLog(formView.getFormShowParameter().getAppId(), formId, OperationTypeEnum.COLLECT_ETL, resultMsg);
        }
    }

    /**
     * Loads the isc_database_link record of type self whose source app is epm.
     */
    public static DynamicObject getSelfDbLink(){
        QFilter filter =new QFilter("database_type",QCP.equals,"self");
        filter.and(new QFilter("source_app",QCP.equals, "epm"));
        DynamicObject dataLink = BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter[]{filter});
        return dataLink;
    }

    /**
     * Picks the database link that holds the ETL mid tables. It prefers the epm link of type KDB
     * numbered etl_kdb and falls back to the epm link of type self. The result is cached in the
     * thread cache under a fixed key, so later calls in the same thread reuse it.
     * genDataModelAndDdl, midTableExists, executeDDL and getSysPKField all read the link through
     * this method.
     */
    public static DynamicObject getMidTableDbLink() {
        String entityName = "isc_database_link";
        return (DynamicObject) ThreadCache.get("EPDMETLTaskHelper_" + entityName, () -> {
            QFilter filter =new QFilter("source_app", QCP.equals, "epm");
            QFilter kdbFilter = new QFilter("database_type", QCP.equals, "KDB").and("number", QCP.equals, "etl_kdb");
            boolean kdbExist = QueryServiceHelper.exists(entityName, new QFilter[]{filter, kdbFilter});
            if (kdbExist) {
                return BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{filter, kdbFilter});
            }
            QFilter selfFilter = new QFilter("database_type", QCP.equals,"self");
            return BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{filter, selfFilter});
        });
    }

    /**
     * Opens the data preview for the current wizard step. Steps 0 and 1 preview the source model
     * with its result fields, order and filters. Step 2 previews the target model with its target
     * fields and no order or filter. Any other step leaves the model unset and ends at the "select
     * a data model" error. Multidimensional sources or targets get a tip and no preview.
     */
    public static void viewData(AbstractFormPlugin formPlugin,IFormView view,IDataModel model) {
        DynamicObject modelObject = null, linkObject = null;
        DynamicObjectCollection fieldEntity = null;
        String fieldKey = null, labelKey = null, orderBy = "", where = "";
        Map<String, Object> param = new HashMap<>(16);
        // optstep is cast straight to int, so the model must hold a non-null integer here.
        int step = (int) model.getValue("optstep");
        if (0 == step || 1 == step) {
            if (isMultiDsSrc(model)) {
                view.showTipNotification(ResManager.loadKDString("多维数据源暂不支持数据预览。", "EPDMETLTaskHelper_7", "epm-epml-business"));
                return ;
            }

            modelObject = (DynamicObject) model.getValue("datamodesrc");
            linkObject = (DynamicObject) model.getValue("linksrc");
            fieldEntity = model.getEntryEntity("result_fields");

            fieldKey = "field_name";
            labelKey = "field_label";
            orderBy = EPDMETLTaskHelper.getOrder(model);
            where = EPDMETLTaskHelper.getWhere(model);
        }
        else if (2 == step) {
            if (isMultiDsTarget(model)) {
                view.showTipNotification(ResManager.loadKDString("多维数据源暂不支持数据预览。", "EPDMETLTaskHelper_7", "epm-epml-business"));
                return ;
            }

            modelObject = (DynamicObject) model.getValue("datamodetar");
            linkObject = (DynamicObject) model.getValue("linktar");
            fieldEntity = model.getEntryEntity("tar_fields");

            fieldKey = "field_name_tar";
            labelKey = "field_label_tar";
        }

        
        if (null == modelObject || modelObject.getLong("id") <= 0) {
            MultiLangEnumBridge opDescriotion = new MultiLangEnumBridge("请选择数据模型。",
                    "EtlTaskFormPlugin_10", "epm-epml-formplugin");
            view.showErrorNotification(opDescriotion.toString());
            return;
        }
        if (null == linkObject || linkObject.getLong("id") <= 0) {
            MultiLangEnumBridge opDescriotion = new MultiLangEnumBridge("请选择连接配置。",
                    "EtlTaskFormPlugin_11", "epm-epml-formplugin");
            view.showErrorNotification(opDescriotion.toString());
            return;
        }
        boolean isClickHouse = EPDMConstant.isClickHouse(linkObject);
        if (null != fieldEntity && !fieldEntity.isEmpty()) {
            Map<String, Integer> fieldMap = new HashMap<>();

            // 显示字段名称
            LinkedList<String> headers = new LinkedList<>();

            for (DynamicObject dy : fieldEntity) {
                // For links that EPDMConstant.isClickHouse reports, each column is aliased to its
                // own name and the headers use raw names. Other links use the label as the header
                // and fall back to the name when the label is empty. The map values of 1 are the
                // same for every field; only the keys carry the column expressions.
                if (isClickHouse) {
                    fieldMap.put(dy.getString(fieldKey) + " AS " + dy.getString(fieldKey), 1);
                    headers.add(dy.getString(fieldKey));
                } else {
                    fieldMap.put(dy.getString(fieldKey), 1);
                    String labelValue = dy.getString(labelKey);
                    if (StringUtils.isEmpty(labelValue)) {
                        headers.add(dy.getString(fieldKey));
                    } else {
                        headers.add(labelValue);
                    }
                }
            }
            param.put("fields", fieldMap);
            param.put("headers", headers);
        } else {
            param.put("fields", null);
            param.put("headers", null);
        }



        param.put("order", orderBy);
        param.put("where", where);
        // The preview form receives only ids for the chosen link and model, plus the field,
        // header, order and where settings; its close callback key is viewdata.
        param.put("dblink", linkObject.getLong("id"));
        param.put("datamodel", modelObject.getLong("id"));
        FormOpener.showForm(formPlugin, "epdm_etl_data_view", "", param, "viewdata");
    }

    /**
     * The order clause is built from the order_by_fields entry by EtlDataViewHelper.
     */
    private static String getOrder(IDataModel model) {
        return EtlDataViewHelper.getOrderFromFilterEntity(model.getEntryEntity("order_by_fields"));
    }

    /**
     * The where clause is built from the filters entry by EtlDataViewHelper, with null as the
     * second argument.
     */
    private static String getWhere(IDataModel model) {
        return EtlDataViewHelper.getWhereFromFilterEntity(model.getEntryEntity("filters"), null);
    }

    /**
     * 是否多维数据源类型
     * @param object 模型 or 实体对象
     */
    public static boolean isMultiDsTarget(Object object){
        // True for both MULTIDS and BCMEXT targets. isMultiDsTar checks MULTIDS alone and
        // isBcmExtTarget checks BCMEXT alone. Like getTarget, it accepts either a form model or a
        // task record.
        return ETLTargetTypeEnum.MULTIDS.getNumber().equals(getTarget(object))|| ETLTargetTypeEnum.BCMEXT.getNumber().equals(getTarget(object));
    }
    public static boolean isMultiDsTar(Object object){
        return ETLTargetTypeEnum.MULTIDS.getNumber().equals(getTarget(object));
    }
    public static boolean isBcmExtTarget(Object object) {
        return ETLTargetTypeEnum.BCMEXT.getNumber().equals(getTarget(object));
    }
    /**
     * Table-like targets are voucher, balance, cash flow, MD data and other. An empty or unknown
     * tartype matches none of them.
     */
    public static boolean isTableTarget(Object object){
        return ETLTargetTypeEnum.VOUCHER.getNumber().equals(getTarget(object))
                || ETLTargetTypeEnum.BALANCE.getNumber().equals(getTarget(object))
                || ETLTargetTypeEnum.CASHFLOW.getNumber().equals(getTarget(object))
                || ETLTargetTypeEnum.MDDATA.getNumber().equals(getTarget(object))
                || ETLTargetTypeEnum.OTHER.getNumber().equals(getTarget(object));
    }
    public static boolean isEntriesTarget(Object object){
        return ETLTargetTypeEnum.ENTRIES.getNumber().equals(getTarget(object));
    }

    /**
     * Reads tartype from a form model or a task record. Any other object, null included, yields an
     * empty string, so every is...Target check returns false for it.
     */
    public static String getTarget(Object object){
        String tarType = "";
        if(object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            tarType=D.s(model.getValue("tartype"));
        }
        else if(object instanceof DynamicObject){
            DynamicObject dy=(DynamicObject) object;
            tarType=dy.getString("tartype");
        }
        return tarType;
    }

    /**
     * 多维表运行时生产的表名（去@之前的数据）
     */
    public static String getMultiDsMidTableRuning(DynamicObject task){
        // Returns the number of the task's mid data model, or of its target data model when no mid
        // model is set, cut before the first @. For example, mid_sales@x gives mid_sales. An @ at
        // position 0 is kept, because the cut needs pos > 0. The result is empty when neither
        // model is set.
        String number="";
        Object dataModelMid=IDataModelUtils.getObjectValue (task, "datamodelmid");
        Object dataModelTar=IDataModelUtils.getObjectValue (task, "datamodetar");
        if(dataModelMid!=null) {
            number=((DynamicObject)dataModelMid).getString("number");
        }
        else if(dataModelTar!=null) {
            number=( (DynamicObject) dataModelTar).getString("number");
        }
        if(StringUtils.isNotEmpty(number)){
            int pos = number.indexOf("@");
            if(pos>0){
                number=number.substring(0,pos);
            }
        }
        return number;
    }

    /**
     * 多维中间表编码：etl_ + 目标体系编码（定义面板目标）或任务编码，最长22位
     */
    public static String getMultiDsMidTable(DynamicObject task){
        // The name is lower-cased, and hyphens become underscores, before the 22-character cap.
        // For example, task number Sales-Plan-A1 gives etl_sales-plan-a1, then etl_sales_plan_a1,
        // which has 17 characters and is kept. A longer name is cut to its first 22 characters.
        String prefix="etl";
        String number;
        if(isEntriesTarget(task)) {
            // Entries targets name the table after the target model's shownumber, so tasks that
            // share that model share one mid table. An empty shownumber leaves just etl_.
            String modelTarNumber = D.s(IDataModelUtils.getEntityValue(task, "modeltar", "shownumber"));
            number=prefix + "_" + (StringUtils.isEmpty(modelTarNumber)?"":modelTarNumber.toLowerCase(Locale.ROOT));
        }
        else {

            number = prefix + "_" + task.getString("number").toLowerCase(Locale.ROOT);
        }
        number=number.replace("-","_");
        return number.length()>22 ? number.substring(0,22) : number;
    }

    public static void genDataModelAndDdl(DynamicObject task) {
        // Creates or updates the mid-table data model named by getMultiDsMidTable, whose physical
        // table is t_ plus that name. It then runs the model's DDL and points the task's
        // datamodelmid at the resulting model. The field list comes from getFieldEntry, which for
        // table sources also saves the mid-to-source field map. The task is changed only in memory
        // here; deployMultiDsTarget saves it afterwards.
        String number= (String) getMultiDsMidTable(task);
        String name=task.getString("name");
        String tableName="t_"+number;
        String remark=name;
        // 行业分类：常用
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(EPDMETLTaskHelper.ETL_CATEGORY_ID,"iscx_catalog");
        DynamicObjectCollection entries=getFieldEntry(task);
        DynamicObject modelObject=BusinessDataServiceHelper.loadSingle(
                EpdmDatamodelEnum.getFormId(),
                new QFilter[]{new QFilter("number", QCP.equals, number)});

        // No model with this number exists yet. The method fills the table info from the fields,
        // marks fbatchno for indexing, and saves the model and its reverse-generated resource
        // inside TXUtils.required, so both happen in one transaction.
        if (modelObject == null) {

            Map<String, Object> tableInfos = MainModelCreateServiceHelper.fillTableInfo(number, name, tableName, catalog.getLong("id"), remark, entries);

            // 创建时设置resid
            Long resMainId = ID.genLongId();
            // The resource main id is generated up front, so the saved model and the iscReverse
            // call share the same id.
            tableInfos.put("resMainId",resMainId);
            addMidTableIndex((List<Map<String, Object>>) tableInfos.get("details"));
            TXUtils.required(tx -> {
                DynamicObject dataModel= MainModelCreateServiceHelper.saveModel(tableInfos);
                MainModelCreateServiceHelper.iscReverse(true,tableName,dataModel.get("name"),catalog,ResourceTypeEnum.DataTable.getName(),
                        remark,entries,resMainId,false,"epm",null,null);
            });
        }
        else {
            // 更新数据模型
            Long mainModelId =modelObject.getLong("id");
            Map<Long, Long> idMap = DataModelPresetHelper.getDataModelResMainIdMap(Lists.newArrayList(mainModelId));
            // For an existing model, it is updated in place with its existing resource main id.
            // iscReverse is then told whether the physical table already exists on the mid-table
            // link.
            MainModelCreateServiceHelper.updateModel(mainModelId,name,tableName,catalog,remark,entries,idMap.get(mainModelId));

            boolean tableExists = midTableExists(task);
            MainModelCreateServiceHelper.iscReverse(false,tableName,modelObject.get("name"),catalog,ResourceTypeEnum.DataTable.getName(),
                    remark,entries,null,tableExists, "epm",idMap.get(mainModelId),null);

        }

        // Re-queried by number because the create path keeps the saved model only inside the
        // transaction lambda. Both paths meet here to resolve the resource model id for the DDL.
        modelObject=QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,number", new QFilter[]{new QFilter("number", QCP.equals, number)});
        Long mainModelId =modelObject.getLong("id");
        Map<Long, Long> idMap = DataModelPresetHelper.getDataModelResMainIdMap(Lists.newArrayList(mainModelId));
        Long resModelId=idMap.get(mainModelId);

        // The DDL runs only after the model is saved, because executeDDL works from the resource
        // model id resolved just above.
        executeDDL(resModelId);
        // 回写中间数据模型
        if (DBTypeEnum.KD_CLICKHOUSE == DBTypeEnum.getBy(EPDMETLTaskHelper.getMidTableDbLink().getString("database_type"))){
            // 如果是CK，则找到主档
            QFilter entityFilter =new QFilter("table",QCP.equals,tableName).and("type",QCP.equals, ResourceTypeEnum.DataEntity.getNumber()).and("catalog",QCP.equals,ETL_CATEGORY_ID);
            // When the mid link's database_type maps to DBTypeEnum.KD_CLICKHOUSE, datamodelmid
            // becomes the DataEntity model on the same table in the ETL catalog. If no such model
            // is found, datamodelmid keeps its previous value.
            DynamicObject entityDm = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id", new QFilter[]{entityFilter});
            if(entityDm!=null){
                idMap = DataModelPresetHelper.getDataModelResMainIdMap(Lists.newArrayList(entityDm.getLong("id")));
                Long resEntityId=idMap.get(entityDm.getLong("id"));
                task.set("datamodelmid", BusinessDataServiceHelper.loadSingle(resEntityId,"epdm_dm"));
            }
        }else { // 否则找到本模型
            // Other link types use the model just built and then build its resource model on the
            // mid-table link under the ETL catalog.
            task.set("datamodelmid", BusinessDataServiceHelper.loadSingle(resModelId,"epdm_dm"));
            String minModelNum = task.getDynamicObject("datamodelmid").getString("number");
            ResEditorUtil.buildResModel(getMidTableDbLink(),
                    Lists.newArrayList(minModelNum),catalog.getLong("id"));
        }
    }

    /**
     * Checks whether t_ plus the task's mid table name exists on the mid-table link, which is
     * resolved through MainModelServiceHelper.getLink and the platform DB route. Throws a
     * localized error naming the link when no data source can be obtained.
     */
    public static boolean midTableExists(DynamicObject etlTaskInfo){
        DynamicObject databaselink = getMidTableDbLink();
        String linkNumber = databaselink.getString("number");
        DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);
        String dbRoute = EPDMConstant.getDBRoute().getRouteKey();
        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        if (null==ds) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。",
                    "MainModelCreateServiceHelper_1", "epm-epml-business"), cfg.get("name"), cfg.get("number")));
        }
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        return ddlWrapper.tableExists(ds,"t_"+getMultiDsMidTable(etlTaskInfo));
    }

    /**
     * 对中间表批次号字段加索引
     */
    public static void addMidTableIndex(List<Map<String, Object>> fields ){
        // Marks the fbatchno field row with index name system by setting the idxname key; other
        // rows are untouched. The maps are changed in place. Only the create path of
        // genDataModelAndDdl applies it, so an updated model gets no index from here.
        String idxName1="system";
        List<String> indexFields = Lists.newArrayList("fbatchno");
        for (Map<String, Object> field : fields) {
            if(indexFields.contains(field.get("field"))){
                field.put(EpdmDmPresetEnum.idxname.s(),idxName1);
            }
        }
    }

    /**
     * 新增分组聚合信息模型表，已存在则跳过
     */
    public static void genGroupingAggrModel(){

        // 如果存在 则直接返回
        if(null!=qryDefaultAggrModel()){
            // An existing grouping_aggr model in the ETL catalog means nothing needs doing, so
            // repeated deploys do not create a second one.
            return ;
        }

        // Builds a one-column model on table t_grouping_aggr: fid as a long primary key, with the
        // number also used as the name and remark. The model and its reverse-generated resource
        // are saved in one transaction.
        String number="grouping_aggr";
        String tableName="t_"+number;
        // 行业分类：常用
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(EPDMETLTaskHelper.ETL_CATEGORY_ID,"iscx_catalog");

        // 组合一个字段
        DynamicObjectCollection entries=new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("epdm_dm_preset"),null);
        DynamicObject dynamicObject1 = entries.addNew();
        dynamicObject1.set("field","fid");
        dynamicObject1.set("content","fid");
        dynamicObject1.set("datatype","long");
        dynamicObject1.set("required",false);
        dynamicObject1.set("isprimary",true);

        Map<String, Object> tableInfos = MainModelCreateServiceHelper.fillTableInfo(number, number, tableName, catalog.getLong("id"), number, entries);

        // 创建时设置resid
        Long resMainId = IDService.get().genLongId();
        tableInfos.put("resMainId",resMainId);
        TXUtils.required(tx -> {
            DynamicObject dataModel= MainModelCreateServiceHelper.saveModel(tableInfos);
            MainModelCreateServiceHelper.iscReverse(true,tableName,dataModel.get("name"),catalog,number,entries,resMainId,false,"epm",null);
        });
    }

    /**
     * Looks up the grouping_aggr data model by number within the ETL catalog. A null result is
     * what makes genGroupingAggrModel create it.
     */
    public static DynamicObject qryDefaultAggrModel(){
        QFilter filter = new QFilter("number", QCP.equals, "grouping_aggr");
        filter.and("catalog", QCP.equals, ETL_CATEGORY_ID);
        DynamicObject model=QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),"id",new QFilter[]{filter});
        return model;
    }

    /**
     * Maps the grouping_aggr model to its resource model id. It assumes the model exists;
     * genGroupingAggrModel, run during deployMultiDsTarget, creates it.
     */
    public static Long getDefaultAggrModelResId(){
        DynamicObject model = qryDefaultAggrModel();
        Long mainModelId =model.getLong("id");
        Map<Long, Long> idMap = DataModelPresetHelper.getDataModelResMainIdMap(Lists.newArrayList(mainModelId));
        return idMap.get(mainModelId);
    }

    /**
     * Chooses the mid-table field list from the source and target types. WebAPI or
     * multidimensional sources use the api_result rows. Otherwise, entries targets use tar_fields,
     * and every other task uses result_fields. The source check comes first, so a WebAPI task with
     * an entries target still takes api_result.
     */
    public static DynamicObjectCollection getFieldEntry(DynamicObject task){
        if("webapi".equals(task.getString("sourcetype"))
                || isMultiDsSrc(task)){ // web api或多维数据源
            return EPDMETLTaskHelper.webApiFieldsToCollection(task.getDynamicObjectCollection("api_result"));
        }
        else if(isEntriesTarget(task)){
            return EPDMETLTaskHelper.tarFieldsToCollection(task);
        }
        else {
            return EPDMETLTaskHelper.modelFieldsToCollection(task);
        }
    }

    /**
     * Converts API result rows into epdm_dm_preset rows. Names pass through
     * formatMidTableFieldName, labels become content, and varchar gets length 200. No row is
     * marked primary here, even one named fid; addCommonFields appends fid as the primary key only
     * when no row already has that name.
     */
    public static DynamicObjectCollection webApiFieldsToCollection(DynamicObjectCollection apiResults){
        Set<String> modelFieldSet = new LinkedHashSet<>(16);
        DynamicObjectCollection collection=new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("epdm_dm_preset"),null);
        for (DynamicObject resultField : apiResults) {
            String field = formatMidTableFieldName(resultField.getString("result_field_name"));
            modelFieldSet.add(field);
            String dataType = resultField.getString("result_data_type");
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", field);
            dynamicObject.set("content", resultField.getString("result_field_label"));
            dynamicObject.set("datatype", dataType);
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", false);
            if ("varchar".equals(dataType)) {
                dynamicObject.set("datalen", 200);
            }
        }

        addCommonFields(collection,modelFieldSet);
        return collection;
    }

    /**
     * Works like webApiFieldsToCollection but reads result_fields, with three differences. Source
     * types are converted by DataModelFieldDataTypeEnum, and REF becomes long. A row named fid is
     * primary. It also saves the map from mid-table field name to original source field name, so
     * each call writes to epdm_etl_task_mid.
     */
    public static DynamicObjectCollection modelFieldsToCollection(DynamicObject task){
        Set<String> modelFieldSet = new LinkedHashSet<>(16);
        Set<String> contentSet = new HashSet<>(16);

        DynamicObjectCollection resultFields = task.getDynamicObjectCollection("result_fields");

        DynamicObjectCollection collection=new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("epdm_dm_preset"),null);

        Map<String, String> midToSrcFieldMap = new HashMap<>(16);

        for (DynamicObject resultField : resultFields) {
            String field = formatMidTableFieldName(resultField.getString("field_name"));
            String dataType = resultField.getString("data_type");
            String content = resultField.getString("field_label");

            dataType = DataModelFieldDataTypeEnum.iscxToEpdmType(dataType);
            if("REF".equalsIgnoreCase(dataType)){
                dataType="long";
            }
            modelFieldSet.add(field);
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", field);

            // Duplicate labels are made unique by prefixing the field name. For example, if fname
            // and forg_name are both labelled Name, the second row's content becomes
            // forg_name_Name; only the first occurrence keeps the bare label.
            dynamicObject.set("content", contentSet.contains(content)?field+"_"+content : content);
            contentSet.add(content);

            dynamicObject.set("datatype", dataType);
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", field.equals("fid"));
            if ("varchar".equals(dataType)) {
                dynamicObject.set("datalen", 200);
            }

            // Keys are the formatted mid-table names and values are the raw source names; for
            // example, forg_number maps to org.number.
            midToSrcFieldMap.put(field,resultField.getString("field_name"));
        }

        addCommonFields(collection,modelFieldSet);

        // 将中间表字段与来源模型字段的对应关系进行保存，
        // 保存到实体：epdm_etl_task_mid
        saveMidToSrcFieldMapping(task, midToSrcFieldMap);

        return collection;
    }
    /**
     * 处理中间表字段命名过长的问题
     * @param oldFieldName 原字段名
     */
    public static String formatMidTableFieldName(String oldFieldName) {
        // Makes a source field name usable as a mid-table column. Dots become underscores; a name
        // longer than 22 characters is then shortened; any other name gets an f prefix unless it
        // already starts with f. For example, org.number becomes forg_number, and fid stays fid.
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(oldFieldName)) {
            return oldFieldName;
        }
        oldFieldName = oldFieldName.replace(".", "_");
        // 字段名最大长度22，超长时截取前20位并追加两位序号
        int maxLength = 22;
        // A long name keeps its first 20 characters plus a two-digit counter per 20-character
        // stem, tracked in the thread cache. The first long name with stem S becomes S01, and
        // another distinct name with the same stem becomes S02. Repeating the first name returns
        // S01 from its own cache entry. The counters live only in the current thread, and
        // shortened names get no f prefix.
        if (oldFieldName.length() > maxLength) {
            Object fullFieldCacheValue = ThreadCache.get("EPDMETLTaskHelper.formatMidTableFieldName." + oldFieldName);
            if (null != fullFieldCacheValue) {
                return D.s(fullFieldCacheValue);
            }
            String subFieldKey = oldFieldName.substring(0, maxLength - 2);
            Object subFieldCacheValue = ThreadCache.get("EPDMETLTaskHelper.formatMidTableFieldName." + subFieldKey);
            String suffix;
            if (subFieldCacheValue == null) {
                suffix = "01";
            } else {
                int count = Integer.parseInt(subFieldCacheValue.toString()) + 1;
                // The count is padded to two digits, so counts up to 99 keep the shortened name at
                // 22 characters.
                suffix = String.format("%02d", count);
            }
            ThreadCache.put("EPDMETLTaskHelper.formatMidTableFieldName." + subFieldKey, suffix);
            ThreadCache.put("EPDMETLTaskHelper.formatMidTableFieldName." + oldFieldName, subFieldKey + suffix);
            return subFieldKey + suffix;
        }
        // 默认以f开头
        if (!oldFieldName.startsWith("f")) {
            oldFieldName = "f" + oldFieldName;
        }
        return oldFieldName;
    }

    /**
     * Builds the field list from tar_fields for entries targets. Target field names are used as
     * they are, without formatMidTableFieldName, and types go through DataModelFieldDataTypeEnum.
     * A field named fid is primary, and the common fields are appended as in the other builders.
     */
    public static DynamicObjectCollection tarFieldsToCollection(DynamicObject task){
        Set<String> tarFieldSet = new LinkedHashSet<>(16);

        DynamicObjectCollection tarFields = task.getDynamicObjectCollection("tar_fields");
        DynamicObjectCollection collection=new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("epdm_dm_preset"),null);
        for (DynamicObject tarField : tarFields) {
            String field = tarField.getString("field_name_tar");
            String dataType = tarField.getString("data_type_tar");
            dataType = DataModelFieldDataTypeEnum.iscxToEpdmType(dataType);
            tarFieldSet.add(field);

            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", field);
            dynamicObject.set("content", tarField.getString("field_label_tar"));
            dynamicObject.set("datatype", dataType);
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", field.equals("fid"));
            if ("varchar".equals(dataType)) {
                dynamicObject.set("datalen", 200);
            }
        }

        addCommonFields(collection,tarFieldSet);
        return collection;
    }

    /**
     * Appends the columns every mid table needs, each only when the name set lacks it: fid as a
     * long primary key, fbatchno as varchar 200, fcreatetime as datetime, and the collect-task
     * column as varchar 200. The set must already list every name added to the collection, since
     * it is the only guard against repeats. A null set adds nothing.
     */
    private static void addCommonFields(DynamicObjectCollection collection,Set<String> modelFieldSet){
        // 补充中间表缺少的公共字段
        if (modelFieldSet != null && !modelFieldSet.contains("fid")) {
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", "fid");
            dynamicObject.set("content", "fid");
            dynamicObject.set("datatype", "long");
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", true);
        }
        if (modelFieldSet != null && !modelFieldSet.contains("fbatchno")) {
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", "fbatchno");
            dynamicObject.set("content", "fbatchno");
            dynamicObject.set("datatype", "varchar");
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", false);
            dynamicObject.set("datalen", 200);
        }
        if(modelFieldSet!=null && !modelFieldSet.contains("fcreatetime")){
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", "fcreatetime");
            dynamicObject.set("content", "fcreatetime");
            dynamicObject.set("datatype", "datetime");
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", false);
        }
        if (modelFieldSet != null && !modelFieldSet.contains(ErTableColEnum.COLLECTTASK.getCode())) {
            DynamicObject dynamicObject = collection.addNew();
            dynamicObject.set("field", ErTableColEnum.COLLECTTASK.getCode());
            dynamicObject.set("content", ErTableColEnum.COLLECTTASK.getCode());
            dynamicObject.set("datatype", "varchar");
            dynamicObject.set("datalen", 200);
            dynamicObject.set("required", false);
            dynamicObject.set("isprimary", false);
        }
    }

    /**
     * Runs the DDL of one resource model against the mid-table link, which is identified by its
     * number. The DataModelMsErHelper is set up for the EPDM app and the epdm_dm_excuteddl form.
     * The flag isDefaultNull=1 is put in the thread cache just before doDDl, in the same thread.
     */
    private static void executeDDL(Long resModelId){
        DynamicObject databaselink = getMidTableDbLink();

        List<Long> resModelIds=Lists.newArrayList(resModelId);

        String linkNumber = databaselink.getString("number");

        DataModelMsErHelper dataModelMsErHelper=new DataModelMsErHelper();
        dataModelMsErHelper.init(AppTypeEnum.EPDM.getAppNum(), "epdm_dm_excuteddl");
        ThreadCache.put("isDefaultNull", "1");
        (new DataModelExcuteDDLHelper(true)).doDDl(resModelIds,linkNumber,dataModelMsErHelper);
    }


    /**
     * Recomputes mappedtype for one mapping row when row is 0 or more, or for every row when row
     * is negative. It then refreshes which target columns stay editable and redraws the mapping
     * grid. Target dimension types are read once and shared by all rows.
     */
    public static void changeMappedType(IFormView view,IDataModel model,int row){
        DynamicObjectCollection mappingEntry = model.getEntryEntity("mapping_entries");
        Map<String, String> mdDimTypeMap = getTarFieldDimType(model);
        if (row >= 0) {
            DynamicObject mapping =(DynamicObject) mappingEntry.get(row);
            changeMappedTypeOneRow(mapping,mdDimTypeMap);
        }
        else {
            for (DynamicObject mapping: mappingEntry){
                changeMappedTypeOneRow(mapping,mdDimTypeMap);
            }
        }
        enableTarColumn(view,model);
        view.updateView("mapping_entries");
    }

    /**
     * Derives mappedtype from the row in priority order. A null row or a SPECIAL row is left
     * alone, so a manual special mapping survives recomputation.
     */
    public static void changeMappedTypeOneRow(DynamicObject mapping,Map<String, String> mdDimTypeMap){
        if(mapping==null){
            return ;
        }
        if(DimMappTypeEnum.SPECIAL.getCode().equals(mapping.getString("mappedtype"))){
            return ;
        }
        String tarColumn = mapping.getString("tar_column");
        // fmoney counts as a measure only when its dimension type is MEASURE. getTarFieldDimType
        // retypes fmoney to 1 for extended EMR models, so for those it falls through to the later
        // branches.
        if ("fmoney".equalsIgnoreCase(tarColumn) && mdDimTypeMap.containsKey(tarColumn) &&
                MDDimTypeEnum.MEASURE.getType().equals(mdDimTypeMap.get(tarColumn))) {
            mapping.set("mappedtype", DimMappTypeEnum.MEASURE.getCode());
        }
        else if (StringUtils.isNotEmpty(mapping.getString("fixed_value"))) {
            // A fixed value wins over a source column; such a row maps to the target default.
            mapping.set("mappedtype", DimMappTypeEnum.TARGET_DEFAULT.getCode());
        } else if (StringUtils.isNotEmpty(mapping.getString("src_column"))) {
            // A comma after the first character of the target column means several target columns
            // and gives COMBO; for example, year,period. A single name gives SIMPLE. With neither
            // a fixed value nor a source column, the type is cleared.
            if(tarColumn.indexOf(",")>0){
                mapping.set("mappedtype", DimMappTypeEnum.COMBO.getCode());
            }
            else {
                mapping.set("mappedtype", DimMappTypeEnum.SIMPLE.getCode());
            }
        }
        else {
            mapping.set("mappedtype","");
        }
    }

    /**
     * Deploy sequence for multidimensional targets. The order matters: genDataModelAndDdl sets
     * datamodelmid on the task, the form step rebuilds the same field list, and only the final
     * save persists the task with that field.
     */
    public static void deployMultiDsTarget(DynamicObject etlTaskInfo){
        // 自动创建临时表和数据模型
        //服务端动态创建中间数据表
        genDataModelAndDdl(etlTaskInfo);
        genGroupingAggrModel();
        buildMidTableCustomizedForm( etlTaskInfo);
        SaveServiceHelper.save(new DynamicObject[]{etlTaskInfo});
    }

    /**
     * 构建定制化表单
     */
    public static void buildMidTableCustomizedForm(DynamicObject etlTaskInfo) {
        // Deploys a form whose number equals the mid table name and whose table is t_ plus that
        // name. An already registered number is loaded; otherwise a new BaseFormModel is created
        // in app epdm. Each field from getFieldEntry except fid is added with a field class chosen
        // by its data type, and other types, varchar included, become text fields. The field list
        // is recomputed here, so for table sources the mid-to-source map is saved again.
        String number = EPDMETLTaskHelper.getMultiDsMidTable(etlTaskInfo);
        CustomizedFormBuilder customizedFormBuilder;
        // 加载或创建定制化表单
        if (MetadataDao.checkNumber(number)) {
            customizedFormBuilder = CustomizedFormBuilder.loadFormModelMeta(number);
        }else {
            customizedFormBuilder=new CustomizedFormBuilder();
            customizedFormBuilder.setFormNumber(number);
            customizedFormBuilder.setFormName(number);
            customizedFormBuilder.setBizAppNum("epdm");
            customizedFormBuilder.setTableName("t_"+number);
            customizedFormBuilder.setParentFormId(null);
            customizedFormBuilder.setBizUnitNum("epdm_etl_dynamic");
            customizedFormBuilder.setFormModelType("BaseFormModel");
            customizedFormBuilder.createNewMetadata();
        }

        DynamicObjectCollection entries = EPDMETLTaskHelper.getFieldEntry(etlTaskInfo);
        if(entries!=null && entries.size() > 0){
            for (DynamicObject row:entries){
                String field = row.getString("field");
                if ("fid".equalsIgnoreCase(field)) {
                    continue;
                }
                String content = row.getString("content");
                String datatype = row.getString("datatype");
                switch (datatype){
                    case "integer":
                        customizedFormBuilder.addEntityField(searchFormFieldType(java.lang.Integer.class), null, field, content, field, null);
                        break;
                    case "long":
                        customizedFormBuilder.addEntityField(searchFormFieldType(java.lang.Long.class), null, field, content, field, null);
                        break;
                    case "datetime":
                        customizedFormBuilder.addEntityField(searchFormFieldType(Date.class), null, field, content, field, null);
                        break;
                    case "decimal":
                        customizedFormBuilder.addEntityField(searchFormFieldType(BigDecimal.class), null, field, content, field, null);
                        break;
                    default:
                        customizedFormBuilder.addEntityField(searchFormFieldType(String.class), null, field, content, field, null);
                        break;
                }
            }
        }
        customizedFormBuilder.deployMetadata();
    }

    /**
     * EPDM类型转换为定制化表单类型
     */
    public static Class<? extends Field> searchFormFieldType(Class<?> propertyType) {
        // Maps a Java type to a form field class: BigDecimal and double kinds to decimal; Integer,
        // int, Long and long to big int; DynamicObject to base data; Date to date-time; boolean
        // kinds to checkbox; anything else to text.
        if (propertyType == BigDecimal.class || propertyType == Double.class || propertyType == double.class) {
            return DecimalField.class;
        } else if (propertyType == Integer.class || propertyType == int.class || propertyType == Long.class || propertyType == long.class) {
            return BigIntField.class;
        } else if (propertyType == DynamicObject.class) {
            return BasedataField.class;
        } else if (propertyType == Date.class) {
            return DateTimeField.class;
        } else if (propertyType == Boolean.class || propertyType == boolean.class) {
            return CheckBoxField.class;
        } else {
            return TextField.class;
        }
    }

    /**
     * Builds the data-integration scheme for the task through the service that the factory picks,
     * then saves it. An unsuccessful result is rethrown as a business error carrying the result's
     * message.
     */
    public static void saveDiConfig(DynamicObject etlTaskInfo){
        // 保存时，构建一个diScheme(diSchemeBo),
        AbstractDISchemeBoService diSchemeBOService = DISchemeBoServiceFactory.getDISchemeBoService(etlTaskInfo);

        // 然后调用saveDiScheme保存
        DISaveConfigService diSaveConfigService= new DISaveConfigService();
        DIResult diResult = diSaveConfigService.saveConfig(diSchemeBOService.buildDiSchemeBO());
        if(!diResult.isSuccess()){
            throw new KDBizException(diResult.getMessage());
        }
    }

    /**
     * Returns a map from target column to source column for each mapping whose target is the year,
     * the period or an entity dimension of the target model; other mappings are ignored. A later
     * mapping with the same target replaces an earlier one. Throws through getBaseDimList when any
     * of those dimensions is missing.
     */
    public static Map<String, String> inputParamCheck(DynamicObject etlTaskInfo,boolean exception){
        List<String> memberList =getBaseDimList(etlTaskInfo);

        Map<String, String> map = new HashMap<>(16);
        DynamicObjectCollection mappingEntry = etlTaskInfo.getDynamicObjectCollection("mapping_entries");
        for(DynamicObject mapping: mappingEntry){
            String tarColumn = mapping.getString("tar_column");
            String srcColumn = mapping.getString("src_column");
            if(!memberList.contains(tarColumn)){
                continue;
            }

            map.put(tarColumn,srcColumn);
        }

        return map;
    }

    /**
     * Collects the first year dimension number, the first period dimension number and every entity
     * dimension number of the target model. emptyException is true, so a model lacking any of the
     * three throws before the list is built.
     */
    private static List<String> getBaseDimList(DynamicObject etlTaskInfo){
        // 年、期间及组织维度的编码
        Long modelId  = etlTaskInfo.getLong("modeltar_id");
        Long bizModelId   = etlTaskInfo.getLong("bizmodeltarid");
        String app = etlTaskInfo.getString("apptar");

        String yearMember = getDimMemberNum(modelId,bizModelId,app,DimTypeEnum.Year,true).get(0);
        String periodMember = getDimMemberNum(modelId,bizModelId,app,DimTypeEnum.Period,true).get(0);
        List<String> orgMemberList = getDimMemberNum(modelId,bizModelId,app,DimTypeEnum.Entity,true);

        List<String> memberList =Lists.newArrayList(yearMember,periodMember);
        memberList.addAll(orgMemberList);
        return memberList;
    }

    /**
     * For multidimensional targets, locks tar_column on mapping rows whose target is a loaded
     * target field, and locks membermap on rows whose target is a measure. Each matched field is
     * removed from the working list, so only the first row per target field is locked; a later row
     * with the same target stays editable.
     */
    public static void enableTarColumn(IFormView view,IDataModel model ){
        if(isMultiDsTarget(model)){
            List<String> tarFields = IDataModelUtils.getEntryColValueList(model,
                    "tar_fields", "field_name_tar") ;
            Map<String, String> tarDimTypeMap = getTarFieldDimType(model);
            DynamicObjectCollection mappingEntries = model.getEntryEntity("mapping_entries");
            for (int i = 0; i < mappingEntries.size(); i++) {
                String tarColumn = ((DynamicObject)mappingEntries.get(i)).getString("tar_column");
                if(tarFields.contains(tarColumn)) {
                    view.setEnable(Boolean.FALSE,i,"tar_column");
                    tarFields.removeIf(f->f.equals(tarColumn));
                }
                if (tarDimTypeMap.containsKey(tarColumn) && MDDimTypeEnum.MEASURE.getType().equals(tarDimTypeMap.get(tarColumn))) {
                    view.setEnable(Boolean.FALSE,i,"membermap");
                }
            }
        }
    }

    /**
     * True only when sourcetype is multids. Like getSrc, it accepts a form model or a task record.
     */
    public static boolean isMultiDsSrc(Object object){
        return "multids".equals(getSrc(object) );
    }
    public static boolean isWebAPISrc(Object object){
        return "webapi".equals(getSrc(object) );
    }

    /**
     * Mirrors getTarget for sourcetype: it returns an empty string for objects that are neither a
     * form model nor a task record.
     */
    private static String getSrc(Object object){
        String srcType = "";
        if(object instanceof IDataModel) {
            IDataModel model = (IDataModel) object;
            srcType=D.s(model.getValue("sourcetype"));
        }
        else if(object instanceof DynamicObject){
            DynamicObject dy=(DynamicObject) object;
            srcType=dy.getString("sourcetype");
        }
        return srcType;
    }

    /**
     * Self-type links send multiDsVisible, syncDim, deployMultiDsSrc and getBizModelNumber down
     * their app-and-model branch, and make qryDims pass no link to the app API.
     */
    public static boolean isSelf(DynamicObject databaseLink){
        return "self".equals(databaseLink.getString("database_type"));
    }

    /**
     * Sets which fields of the source or target side are visible when that side is
     * multidimensional; otherwise it does nothing. All the fields are hidden first. With no link,
     * only the data source picker is shown. A self link shows app and model, plus the data model
     * fields when the app is EMR. Any other link shows the data source picker.
     */
    public static void multiDsVisible(IFormView view, IDataModel model, boolean isSrc){

        if(isSrc && !isMultiDsSrc(model)){
            return ;
        }

        if(!isSrc && !isMultiDsTarget(model)){
            return ;
        }

        String linkField=isSrc?"linksrc":"linktar";
        String appField=isSrc?"appsrc":"apptar";
        String modelField=isSrc?"modelsrc":"modeltar";
        String multiDsField=isSrc?"multidssrc":"multids";

        String dataModelField=isSrc?"datamodesrc":"datamodetar";
        String dataModelNameField=isSrc?"basedatapropfield":"basedatapropfield1";

        // 先隐藏，按有多维源目标、无多维源目标显示
        view.setVisible(Boolean.FALSE,new String[]{appField,modelField,dataModelField,dataModelNameField,multiDsField});
        DynamicObject linkSrc=(DynamicObject)model.getValue(linkField);
        if(linkSrc==null){//不选择连接，只显示多维数据源
            view.setVisible(Boolean.TRUE,new String[]{multiDsField});
        }
        else if(isSelf(linkSrc)){// 本体系--》显示指定模型字段
            view.setVisible(Boolean.TRUE,new String[]{appField,modelField});
            String appSrc=D.s(model.getValue(appField));

            // With no app chosen yet, the EMR check cannot run, so only app and model stay
            // visible.
            if(StringUtils.isEmpty(appSrc)) {
                return ;
            }
            AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(appSrc);
            boolean isEmr = (appTypeEnum == AppTypeEnum.EMR);
            if(isEmr) {// 如果是管报，再显示数据模型字段
                view.setVisible(Boolean.TRUE,new String[]{dataModelField,dataModelNameField});
            }
        }
        else {// 有选择连接，只显示多维数据源
            view.setVisible(Boolean.TRUE,new String[]{multiDsField});
        }
    }

    /**
     * Reloads dimension rows into api_result on the source side or tar_fields on the target side.
     * With a self link, it asks the chosen app for the dimensions of the chosen model and biz
     * model. Otherwise, it copies the dimension entries of the selected multidimensional data
     * source. Each missing prerequisite shows a tip and stops before any rows are deleted.
     */
    public static void syncDim(IFormView view, IDataModel model, boolean isSrc){

        String linkField=isSrc?"linksrc":"linktar";
        String appField=isSrc?"appsrc":"apptar";
        String modelField=isSrc?"modelsrc":"modeltar";
        String bizModelField=isSrc?"bizmodelsrcid":"bizmodeltarid";
        String multiDsField=isSrc?"multidssrc":"multids";

        String tarEntry=isSrc?"api_result":"tar_fields";
        String tarFieldName=isSrc?"result_field_name":"field_name_tar";
        String tarFieldLabel=isSrc?"result_field_label":"field_label_tar";
        String tarDataType=isSrc?"result_data_type":"data_type_tar";

        String bizmodel_basedata = isSrc ? "bizmodelsrc_basedata" : "bizmodeltar_basedata";

        DynamicObject link=(DynamicObject)model.getValue(linkField);
        if(link==null){
            view.showTipNotification(ResManager.loadKDString("请先选择连接配置","EPDMETLTaskHelper_10", "epm-epml-business"));
            return ;
        }

        if(isSelf(link)){// 本体系--》指定模型字段
            String app=D.s(model.getValue(appField));
            if(StringUtils.isEmpty(app)) {
                view.showTipNotification(ResManager.loadKDString("请先选择应用","EPDMETLTaskHelper_11", "epm-epml-business"));
                return ;
            }
            DynamicObject modelValue=(DynamicObject)model.getValue(modelField);
            if(modelValue==null){
                view.showTipNotification(ResManager.loadKDString("请填写体系信息。", "EPDMETLTaskHelper_12", "epm-epml-business"));
                return ;
            }
            // A biz model is required for EMR. For other apps a missing one only leaves the biz
            // model number empty.
            DynamicObject bizModel=qryBizModelById(D.l(model.getValue(bizModelField)),app);
            if(AppTypeEnum.EMR.getAppNum().equals(app)&& bizModel==null){
                view.showTipNotification(ResManager.loadKDString("请先填写多维模型信息","EPDMETLTaskHelper_13", "epm-epml-business"));
                return ;
            }
            //web api src, app管报 or 作报 支持扩展模型, 需要显示选中的扩展模型的维度
            String bizModelNum = bizModel == null ? "" : bizModel.getString("number");

            // BGMD takes the biz model number from the selected data set and stops with a tip when
            // none is chosen. BCM uses the extended model's number when one is selected, and
            // otherwise keeps the biz model number.
            if (isBgmd(app)) {
                if(!checkbizmodelsrcBasedata(view, null, bizmodel_basedata)){
                    return;
                }
                DynamicObject bizModelBasedataValue = (DynamicObject) model.getValue(bizmodel_basedata);
                bizModelNum = bizModelBasedataValue.getString("number");
            } else if (isBcm(app)) {
                DynamicObject extmodeltar_basedata = (DynamicObject) model.getValue("extmodeltar_basedata");
                if (extmodeltar_basedata != null) {
                    bizModelNum = extmodeltar_basedata.getString("number");
                }
            }

            // Existing rows are cleared before the query, so an empty result leaves the entry
            // empty and shows the "no dimension" tip.
            model.deleteEntryData(tarEntry);
            ArrayList<HashMap> dimsData = qryDims(link, app, modelValue.getString("shownumber"), bizModelNum);
            if(CollectionUtils.isNotEmpty( dimsData) ){
                model.batchCreateNewEntryRow(tarEntry,dimsData.size());
                for (int i = 0; i < dimsData.size(); i++) {
                    model.setValue(tarFieldName, dimsData.get(i).get("number"),i );
                    model.setValue(tarFieldLabel, dimsData.get(i).get("name") ,i );
                    model.setValue(tarDataType, "string",i );  // 目前只支持string类型
                    if(!isSrc){// 给类型赋值
                        String mddimtype=(String)dimsData.get(i).get("mdDimType");
                        // Target rows take mddimtype from the app's answer, defaulting to 1 when
                        // it is missing; source rows have no type column.
                        model.setValue("mddimtype",StringUtils.isNotEmpty(mddimtype)?mddimtype:"1",i );
                    }

                }
                // 管报，管报须特殊处理，需要增加fmoney字段
                if(!isSrc) {
                    // Runs after all dimension rows exist, because addFmoneyDimTar does nothing on
                    // an empty tar_fields.
                    addFmoneyDimTar(view, model);
                }
                view.showSuccessNotification(ResManager.loadKDString("同步成功", "EPDMETLTaskHelper_14", "epm-epml-business"));
            }
            else {
                view.showTipNotification(ResManager.loadKDString("维度信息为空", "EPDMETLTaskHelper_15", "epm-epml-business"));
            }
        }
        else {// 表选择的多维数据源

            DynamicObject multiDs=(DynamicObject)model.getValue(multiDsField);
            if(multiDs==null){
                view.showTipNotification(ResManager.loadKDString("请先选择多维数据源", "EPDMETLTaskHelper_16", "epm-epml-business"));
                return ;
            }

            // The data source is loaded by id to read its entryentity rows, which carry dimnumber,
            // dimname and mddimtype.
            DynamicObject multidsFull=BusinessDataServiceHelper.loadSingle(multiDs.getLong("id"), EpdmDsMultiEnum.id.ID());
            model.deleteEntryData(tarEntry);
            DynamicObjectCollection dimColl = multidsFull.getDynamicObjectCollection("entryentity");
            if (dimColl != null && !dimColl.isEmpty()) {
                model.batchCreateNewEntryRow(tarEntry, dimColl.size());
                for (int i = 0; i < dimColl.size(); i++) {
                    DynamicObject dim = dimColl.get(i);

                    model.setValue(tarFieldName, dim.getString("dimnumber"), i);
                    model.setValue(tarFieldLabel, dim.getString("dimname"), i);
                    model.setValue(tarDataType, "string",i );  // 目前只支持string类型
                    if (!isSrc) {// 给类型赋值
                        model.setValue("mddimtype",dim.get("mddimtype"),i );
                    }
                }
            }
            // Unlike the self branch, this branch shows success even when the data source has no
            // dimension rows.
            view.showSuccessNotification(ResManager.loadKDString("同步成功", "EPDMETLTaskHelper_14", "epm-epml-business"));

        }

    }

    /**
     * Asks the app's open API for the dimensions of a model and biz model. It passes no link for a
     * self link and the full link record otherwise. Any exception becomes a localized "source app
     * not supported" error naming the app. It returns an empty list unless the result has status
     * true and non-empty data; each element is a map read by number, name and mdDimType.
     */
    public static ArrayList<HashMap> qryDims(DynamicObject link,String app,String modelShowNum,String bizModelNum){
        ArrayList<HashMap> dimsData=new ArrayList<>(10);
        DynamicObject databaseLinkFull = BusinessDataServiceHelper.loadSingle(Long.valueOf(link.getLong("id")), "isc_database_link");
        CustomApiResult dims;
        try {
            dims=AppOpenApiHelper.get(app).queryDims(app,modelShowNum,bizModelNum,isSelf(databaseLinkFull) ? null : databaseLinkFull);
        }catch (Exception e){
            throw new KDBizException(String.format(ResManager.loadKDString("来源应用暂不支持%1$s，请重新选择。", "EPDMETLTaskHelper_22", "epm-epml-business"),
                    AppTypeEnum.getEnumByAppnum(app).getDesc()));
        }
        if(dims!=null && dims.isStatus() && dims.getData()!=null &&
                CollectionUtils.isNotEmpty((List)dims.getData())){
            dimsData=(ArrayList<HashMap>)dims.getData();
        }
        return dimsData;
    }

    /**
     * 管报多维（非扩展）模型目标，在已载入的维度字段后单独添加度量字段fmoney
     */
    public static void addFmoneyDimTar(IFormView view,IDataModel model){
        // Appends an fmoney row to tar_fields, labelled as the measure, typed decimal, with
        // mddimtype 3. This happens only for EMR targets, only after dimensions are loaded, and
        // only when the model cache reports the biz model as multidimensional and not extended.
        String app=D.s(IDataModelUtils.getObjectValue(model,"apptar"));
        if(!AppTypeEnum.EMR.getAppNum().equals(app)){
            return ;
        }

        DynamicObjectCollection tarFields = model.getEntryEntity("tar_fields");

        // 只有维度的时候才会加载出该字段
        if(tarFields==null || tarFields.isEmpty()){
            return ;
        }

        Long modelId = D.l(IDataModelUtils.getModelValue("modeltar", model, "id"));
        Long bizModelId = D.l(IDataModelUtils.getObjectValue(model, "bizmodeltarid"));

        if(isMultiAndNotExtModel(modelId,bizModelId)) {
            int row= model.createNewEntryRow("tar_fields");
            model.setValue("field_name_tar", "fmoney", row);
            model.setValue("field_label_tar", ResManager.loadKDString("度量", "EPDMETLTaskHelper_24", "epm-epml-business"), row);
            model.setValue("data_type_tar", "decimal", row);
            model.setValue("mddimtype","3",row );
        }
    }

    /**
     * 是否多维（非扩展）模型
     */
    private static boolean isMultiAndNotExtModel(Long modelId,Long bizModelId){
        // Reads the flag from the cached model; the model id and the biz model id must both
        // resolve in ModelCacheHelper.
        EpbsModelCache epbsModelCache = (EpbsModelCache) ModelCacheHelper.get(modelId);
        return  epbsModelCache.getBizModelById(bizModelId).isMultiAndNotExtModel();
    }

    /**
     * 来源结果字段增加度量字段fmoney
     */
    public static void addFmoneyDim(IFormView view, IDataModel model){
        // Appends an fmoney decimal row to the source api_result and redraws it. An empty result
        // list gets nothing, so the measure follows loaded dimensions, and repeated calls add
        // repeated rows.
        DynamicObjectCollection apiResultColl = model.getEntryEntity("api_result");
        if (apiResultColl == null || apiResultColl.isEmpty()) {
            return ;
        }
        DynamicObject moneyDim = apiResultColl.addNew();
        moneyDim.set("result_field_name","fmoney");
        moneyDim.set("result_field_label","fmoney");
        moneyDim.set("result_data_type","decimal");
        view.updateView("api_result");
    }
    /**
     * Prepares a task with a multidimensional source for running. It checks the query parameters
     * the source app needs, binds a fixed WebAPI record as the only dependency under alias
     * api_query, generates the query script from the parameters, and saves the task. EMR sources
     * must be multidimensional, non-extended models.
     */
    public static void deployMultiDsSrc(DynamicObject etlTaskInfo) {
        Long modelId=etlTaskInfo.getLong("modelsrc.id");
        Long bizModelId=etlTaskInfo.getLong("bizmodelsrcid");
        //管报多维模型，需要判断是否扩展模型 支持管报非扩展模型
        if (AppTypeEnum.EMR.getAppNum().equals(etlTaskInfo.getString("appsrc"))){
            if(!isMultiAndNotExtModel(modelId,bizModelId)){
                throw new KDBizException(ResManager.loadKDString("暂不支持来源为管报拓展多维模型。",
                        "EPDMETLTaskHelper_26", "epm-epml-business"));
            }
        }
        // Parameter numbers in api_param and params are lower-cased in place and saved with the
        // task, so the checks and the generated script compare lower-case names.
        Map<String,DynamicObject> paramFieldMap=new HashMap<>(16);
        DynamicObjectCollection apiParamColl = etlTaskInfo.getDynamicObjectCollection("api_param");
        for (DynamicObject param : apiParamColl){
            String paramField = param.getString("param_field_name").toLowerCase(Locale.ROOT);
            param.set("param_field_name",paramField);// 统一成小写
            paramFieldMap.put(paramField,param);
        }
        DynamicObjectCollection paramColl = etlTaskInfo.getDynamicObjectCollection("params");
        for (DynamicObject param : paramColl){
            String paramField = param.getString("param_number").toLowerCase(Locale.ROOT);
            param.set("param_number",paramField);
        }

        // Defaults to year, period, scenario and entity. A self link with a non-BGMD app replaces
        // year and period with the model's own dimension numbers, lower-cased. Other links take
        // the app from the selected data source and keep the defaults.
        String yearMember = "year";
        String periodMember = "period";
        String scenarioMember = "scenario";
        String entityMember = "entity";
        DynamicObject linksrc = etlTaskInfo.getDynamicObject("linksrc");
        String app;
        if (EPDMETLTaskHelper.isSelf(linksrc)) {
            app = etlTaskInfo.getString("appsrc");
            if (!EPDMETLTaskHelper.isBgmd(app)) {
                // 非预算应用取模型中的年、期间维度编码
                yearMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Year, true).get(0).toLowerCase(Locale.ROOT);
                periodMember = getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Period, true).get(0).toLowerCase(Locale.ROOT);
            }
        } else {
            app = etlTaskInfo.getDynamicObject("multidssrc").getString("app");
        }
        // 管报app,校验年、期间
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            // EMR needs both year and period parameters, and each must be single-valued; for
            // example, a year parameter flagged as multiple is rejected.
            if (!paramFieldMap.keySet().containsAll(Lists.newArrayList(yearMember, periodMember))) {
                throw new KDBizException(ResManager.loadKDString("查询参数里须包含财年和期间。",
                        "EPDMETLTaskHelper_17", "epm-epml-business"));
            }
            if (paramFieldMap.get(yearMember).getBoolean("param_is_multiple") || paramFieldMap.get(periodMember).getBoolean("param_is_multiple")) {
                throw new KDBizException(ResManager.loadKDString("查询参数里财年和期间不允许多值。",
                        "EPDMETLTaskHelper_19", "epm-epml-business"));
            }
        } else if (AppTypeEnum.CM.getAppNum().equals(app)) {
            // CM needs year, period, scenario and entity parameters, and all four must be
            // single-valued.
            if (!paramFieldMap.keySet().containsAll(Lists.newArrayList(yearMember, periodMember, scenarioMember, entityMember))) {
                throw new KDBizException(ResManager.loadKDString("查询参数须包含财年、期间、情景、组织。",
                        "EPDMETLTaskHelper_20", "epm-epml-business"));
            }
            if (paramFieldMap.get(yearMember).getBoolean("param_is_multiple") || paramFieldMap.get(periodMember).getBoolean("param_is_multiple")
                    || paramFieldMap.get(scenarioMember).getBoolean("param_is_multiple") || paramFieldMap.get(entityMember).getBoolean("param_is_multiple")) {
                throw new KDBizException(ResManager.loadKDString("查询参数里财年、期间、情景、组织不允许多值。",
                        "EPDMETLTaskHelper_21", "epm-epml-business"));
            }
        }
        // The WebAPI record is fixed by id; if it is missing, deployment stops before anything is
        // saved.
        DynamicObject webApi = BusinessDataServiceHelper.loadSingle(2190744244187084800L, "isc_apic_webapi");
        if (webApi == null) {
            throw new KDBizException(ResManager.loadKDString("找不到对应WebAPI资源。",
                    "EPDMETLTaskHelper_18", "epm-epml-business"));
        }
        etlTaskInfo.set("webapi", webApi);
        DynamicObjectCollection webApiDepends = etlTaskInfo.getDynamicObjectCollection("web_api_depends");
        // Dependencies are cleared first, so a redeploy leaves exactly one dependency row, with
        // connector $src.
        webApiDepends.clear();
        DynamicObject depends = webApiDepends.addNew();
        depends.set("depence_api", webApi);
        depends.set("depens_api_alias", "api_query");
        depends.set("depence_api_connector", "$src");

        GenWebapiScriptService genWebapiScriptService=new GenWebapiScriptService();
        // The script is generated from the resolved year, period and scenario numbers; entity is
        // not passed to the generator.
        etlTaskInfo.set("query_script_tag",genWebapiScriptService.genScript(etlTaskInfo, yearMember,periodMember,scenarioMember));
        SaveServiceHelper.save(new DynamicObject[]{etlTaskInfo});
    }

    /**
     * For multidimensional targets, hides srcdefaultsetting for EMR apps and for CM apps with an
     * extended target model selected, and shows it otherwise. Other target types leave its
     * visibility unchanged.
     */
    public static void srcDefaultSettingVisible(IFormView view,IDataModel model){
        if(isMultiDsTarget(model)) {
            String app = D.s(model.getValue("apptar"));
            Object extmodeltar_basedata = view.getModel().getValue("extmodeltar_basedata");
            if (AppTypeEnum.EMR.getAppNum().equals(app) || (AppTypeEnum.CM.getAppNum().equals(app) && extmodeltar_basedata != null)) {
                view.setVisible(false, new String[]{"srcdefaultsetting"});
            }else{
                view.setVisible(true, new String[]{"srcdefaultsetting"});
            }
        }
    }

    /**
     * tar_fields中的维度类型
     * @param obj: view(IDataModel) / DynamicObject
     * @return map(kv:维度编码-维度mddimtype)
     */
    public static Map<String,String> getTarFieldDimType(Object obj){
        // Maps each tar_fields name to its mddimtype, from a form model or a task record; any
        // other object gives an empty map. For EMR targets whose biz model has isextmulti set,
        // fmoney is retyped to 1, so changeMappedTypeOneRow and enableTarColumn do not treat it as
        // a measure. Duplicate names keep the type of the last row.
        DynamicObjectCollection tarFields;
        Long bizModelId;
        String appTar;
        if(obj instanceof IDataModel) {
            IDataModel model = (IDataModel) obj;
            tarFields = model.getEntryEntity("tar_fields");
            bizModelId=D.l(model.getValue("bizmodeltarid"));
            appTar=D.s(model.getValue("apptar"));
        }
        else if (obj instanceof DynamicObject){
            DynamicObject dy=(DynamicObject)obj;
            tarFields = dy.getDynamicObjectCollection("tar_fields");
            bizModelId=dy.getLong("bizmodeltarid");
            appTar=dy.getString("apptar");
        }
        else {
            return new HashMap<>(16);
        }

        Map<String, String> mdDimTypeMap = new HashMap<>(16);
        tarFields.forEach(tar -> mdDimTypeMap.put(tar.getString("field_name_tar"), tar.getString("mddimtype")));
        if (AppTypeEnum.EMR.getAppNum().equalsIgnoreCase(appTar)) {
            // 目前只有管报需要判断独立扩展模型
            DynamicObject bizModel=qryBizModelById(bizModelId, AppTypeEnum.EMR.getAppNum());
            if(bizModel!=null && bizModel.getBoolean("isextmulti") && mdDimTypeMap.containsKey("fmoney")){
                mdDimTypeMap.put("fmoney","1");
            }
        }
        return mdDimTypeMap;
    }
    /**
     * Returns the dimension numbers of one type from DIIntegrationUtil. When that result is empty
     * and emptyException is set, it throws an error naming the type; otherwise it returns the
     * result unchanged.
     */
    public static List<String> getDimMemberNum(Long modelId, Long bizModelId, String app, DimTypeEnum type, boolean emptyException){
        List<String> memberNumList = DIIntegrationUtil.getDimenNumberByType(modelId,bizModelId,app,type);
        if(CollectionUtils.isEmpty(memberNumList) && emptyException) { // 报错
            throw new KDBizException(String.format(ResManager.loadKDString("多维模型找不到%1$s维度信息。",
                    "EPDMETLTaskHelper_23", "epm-epml-business"), type.getName().getLocaleString()));
        }
        return memberNumList;
    }

    /**
     * Looks up a biz model: for EMR in emr_bizmodel, for BGMD in eb_dataset, and for CM through
     * the CM service; other apps get null. It returns null without any lookup when the
     * emr_bizmodel entity is not present or the id is 0, whatever the app. Results are cached per
     * thread under emr_bizmodel plus the id, a key that does not include the app.
     */
    public static DynamicObject qryBizModelById(Long bizModelId, String appNum) {
        String entityName = "emr_bizmodel";
        if (!IDataModelUtils.entryExists(entityName) || bizModelId == 0L) {
            return null;
        }
        return (DynamicObject) ThreadCache.get(entityName + bizModelId, () -> {
            if (AppTypeEnum.EMR.getAppNum().equals(appNum)) {
                QFilter filter = new QFilter("id", "=", bizModelId);
                DynamicObject bizModel = QueryServiceHelper.queryOne(entityName, "id,number,name,cubenumber,isextmulti,type", new QFilter[]{filter});
                return bizModel;
            } else {
                if (AppTypeEnum.BGMD.getAppNum().equals(appNum)) {
                    return getEbBizModel(bizModelId);
                } else if (AppTypeEnum.CM.getAppNum().equals(appNum)) {
                    return (DynamicObject) getBcmBizModel(bizModelId);
                }
            }
            return null;
        });
    }

    /**
     * Builds an unsaved eb_dataset object carrying only the number and name returned by the CM
     * service. A failed call throws with the service message. The generic return type lets callers
     * cast the result as needed.
     */
    protected static <T> T getBcmBizModel(Long bizModelId) {
        EpbsOperationResult result = AppBizServiceHelper.proxy(AppTypeEnum.CM).getExtModelInfoById(bizModelId);
        if (result.isSuccess()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) result.getData();
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
            object.set("number", data.get("number"));
            object.set("name", data.get("name"));
            return (T) object;
        } else {
            throw new KDBizException(result.getMsg());
        }
    }

    /**
     * 选择体系后需要改变app对应的模型
     */
    public static QFilter getModelQFilter(IDataModel model, String appField, String modelIdField){
        // Restricts the data model picker to DataStruct models of the chosen app and model, mapped
        // to their resource main ids. A filter on id 0 serves as the empty choice when the app or
        // model is unset, or when no model matches.
        QFilter emptyFilter = new QFilter("id", QCP.equals, 0L);
        String app = D.s(model.getValue(appField));
        Long modelId = D.l(model.getValue(modelIdField));

        if (StringUtils.isEmpty(app) || 0 == modelId) {
            return emptyFilter;
        }
        Collection<Long> dmIds= DataModelServiceHelper.get().getDataModelIdByAppModel(ResourceTypeEnum.DataStruct,app,modelId);
        if(CollectionUtils.isEmpty(dmIds)){
            return emptyFilter;
        }
        Map<Long, Long> dmIdMap= DataModelPresetHelper.getDataModelResMainIdMap(dmIds);
        return new QFilter("id",QCP.in,dmIdMap.values());
    }

    /**
     * Sets the biz model id field from the selected data model: its main id is mapped to a data
     * model id, and the business extension of that model supplies the biz model id. A zero id or
     * an unmapped id sets 0. A mapped id without an extension leaves the field unchanged.
     */
    public static void updateBizModelId(IDataModel model, String dataModelIdField, String bizModelIdField) {
        // value from datamodef7，corresponding main_id
        Long mainId = D.l(model.getValue(dataModelIdField));
        if (mainId == 0L) {
            model.setValue(bizModelIdField, 0L);
        }
        Map<Long, Long> dmIdMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainId));
        if (dmIdMap.isEmpty()) {
            model.setValue(bizModelIdField, 0L);
        } else if (dmIdMap.containsKey(mainId)) {
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(dmIdMap.get(mainId));
            if(mdModel != null){
                model.setValue(bizModelIdField, mdModel.getBusModelId());
            }
        }
    }

    /**
     * Tasks that load through the mid table use datamodelmid: multidimensional targets, tasks with
     * member mapping or aggregation, and entries targets. All other tasks use datamodetar.
     * getSysPKField uses the same condition.
     */
    public static DynamicObject getTargetDataModel(DynamicObject taskInfo) {
        if (isMultiDsTarget(taskInfo) || hasMemberMap(taskInfo) || isEntriesTarget(taskInfo)) {
            return taskInfo.getDynamicObject("datamodelmid");
        } else {
            return taskInfo.getDynamicObject("datamodetar");
        }
    }

    /**
     * Offers EMR, CM and RPT by default, narrowed to the apps that DIMemberMapHelper validates.
     * Each item shows the localized description and stores the app number.
     */
    public static List<ComboItem> initAppComboItem() {
        return initAppComboItem(Lists.newArrayList(AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.RPT));
    }

    public static List<ComboItem> initAppComboItem(List<AppTypeEnum> appTypeEnums) {
        List<AppTypeEnum> initAppList = DIMemberMapHelper.get().getAppTypesByValidate(appTypeEnums);
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (AppTypeEnum initApp : initAppList) {
            comboItems.add(new ComboItem(initApp.getDescWithLocale(), initApp.getAppNum()));
        }
        return comboItems;
    }

    public static boolean isBgmd(IDataModel dataModel, String appkey){
        String app = (String) dataModel.getValue(appkey);
        return EPDMETLTaskHelper.isBgmd(app);
    }
    public static boolean isBcm(IDataModel dataModel, String appkey){
        String app = (String) dataModel.getValue(appkey);
        return EPDMETLTaskHelper.isBcm(app);
    }
    public static boolean isEmr(IDataModel dataModel, String appFieldKey){
        return isEmr((String)dataModel.getValue(appFieldKey));
    }
    public static boolean isEmr(String app){
        return AppTypeEnum.EMR.getAppNum().equals(app);
    }
    /**
     * BGMD and BCM membership is decided by DIMemberMapHelper, unlike isEmr, which compares the
     * app number directly.
     */
    public static boolean isBgmd(String app){
        return DIMemberMapHelper.get().isEb(app);
    }
    public static boolean isBcm(String app){
        return DIMemberMapHelper.get().isBcm(app);
    }


    /**
     * When the base data field ckey is empty, shows msg, cancels the F7 event if one is given so
     * the picker does not open, and returns false. Returns true otherwise.
     */
    public static boolean checkBasedataNotNull(IFormView formView, String ckey, String msg, BeforeF7SelectEvent beforeF7SelectEvent){
        DynamicObject basedata = (DynamicObject)formView.getModel().getValue(ckey);
        if(basedata == null){
            formView.showTipNotification(msg);
            if (null != beforeF7SelectEvent)
                beforeF7SelectEvent.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * The check overloads share checkBasedataNotNull with fixed localized messages; the default
     * keys are modelsrc and bizmodelsrc_basedata.
     */
    public static boolean checkModelsrc(IFormView formView, BeforeF7SelectEvent beforeF7SelectEvent){
        return checkModelsrc(formView, beforeF7SelectEvent, "modelsrc");
    }

    public static boolean checkModelsrc(IFormView formView, BeforeF7SelectEvent beforeF7SelectEvent, String ckey){
        return checkBasedataNotNull(formView, ckey, ResManager.loadKDString("请填写体系信息。", "EPDMETLTaskHelper_12", "epm-epml-business"), beforeF7SelectEvent);
    }

    public static boolean checkbizmodelsrcBasedata(IFormView formView, BeforeF7SelectEvent beforeF7SelectEvent){
        return checkbizmodelsrcBasedata(formView, beforeF7SelectEvent, "bizmodelsrc_basedata");
    }

    public static boolean checkbizmodelsrcBasedata(IFormView formView, BeforeF7SelectEvent beforeF7SelectEvent, String ckey) {
        return checkBasedataNotNull(formView, ckey, ResManager.loadKDString("请选择数据集。","EPDMETLTaskHelper_25", "epm-epml-business"), beforeF7SelectEvent);
    }

    /**
     * With a self source link, the number comes from the eb_dataset record with id bizmodelsrcid.
     * With any other link, or none, it comes from bizmodelnum of the selected multidimensional
     * data source. Returns an empty string when either lookup finds nothing.
     */
    public static String getBizModelNumber(DynamicObject etlTaskInfo) {
        DynamicObject linkSrc = etlTaskInfo.getDynamicObject("linksrc");

        String bizModelNumber = "";
        if (linkSrc != null && EPDMETLTaskHelper.isSelf(linkSrc)) {
            DynamicObject bizModel = getBizModelNumber(etlTaskInfo, "bizmodelsrcid");
            if (bizModel != null) {
                bizModelNumber = bizModel.getString("number");
            }
        } else {
            DynamicObject multiDs = etlTaskInfo.getDynamicObject("multidssrc");
            if (multiDs != null) {
                DynamicObject multiDsFull = BusinessDataServiceHelper.loadSingle(multiDs.getLong("id"), "epdm_ds_multi");
                if (multiDsFull != null) {
                    bizModelNumber = multiDsFull.getString("bizmodelnum");
                }
            }
        }
        return bizModelNumber;
    }

    public static DynamicObject getBizModelNumber(DynamicObject etlTaskInfo,String bizmodelField){
        Long bizmodelsrcid = etlTaskInfo.getLong(bizmodelField);
        return getEbBizModel(bizmodelsrcid);
    }
    /**
     * Returns null for an id that IDUtils.isNull rejects. Otherwise it returns the eb_dataset id
     * and number, or null when no record matches.
     */
    public static DynamicObject getEbBizModel(Long bizmodelid){
        if(IDUtils.isNull(bizmodelid)){
            return null;
        }
        DynamicObject bizModel=QueryServiceHelper.queryOne("eb_dataset","id,number",new QFilter("id", QCP.equals,bizmodelid).toArray());
        return bizModel;
    }

    /**
     * Finds the system primary key column of the table the task writes to. Mid-table tasks use the
     * mid table on the mid-table link; other tasks use the target model's table on the target
     * link. Self and CURRENTDB links use the platform data source on the EPDM route; other links
     * open a data source from the link itself.
     */
    public static String getSysPKField(DynamicObject etlTaskInfo){
        DynamicObject linkTar;
        String table;
        if(isMultiDsTarget(etlTaskInfo) || hasMemberMap(etlTaskInfo) || isEntriesTarget(etlTaskInfo)){
            linkTar = EPDMETLTaskHelper.getMidTableDbLink();
            table="t_" + EPDMETLTaskHelper.getMultiDsMidTable(etlTaskInfo);
        }
        else {
            linkTar=etlTaskInfo.getDynamicObject("linktar");
            table= (String) DataModelPresetHelper.getTableByDatamodel(etlTaskInfo.getDynamicObject("datamodetar")).p1;
        }

        String dbType = linkTar.getString("database_type");
        AbsDataSource ds;
        if ("self".equalsIgnoreCase(dbType) || "CURRENTDB".equalsIgnoreCase(dbType)) {
            ds = EpbsDataSourceFactory.getDataSource(EPDMConstant.getDBRoute().getRouteKey(), true);
        } else {
            ds = DbQueryUtils.getDataSource(linkTar, EPDMConstant.getDBRoute().getRouteKey());
        }
        CUDWrapper wrapper = CUDWrapper.factory(ds);

        return wrapper.getSysPrimary(ds, table);
    }

    /**
     * 按主键顺序拼接变量编码，以逗号分隔
     */
    public static String getMultiVarString( List<Object> pkList){
        // Returns the numbers of the epdm_etl_task_var records with the given ids, joined by
        // commas in pkList order rather than query order. Ids with no record are skipped, and a
        // repeated id repeats its number. An empty list gives an empty string without running a
        // query.
        if(pkList.isEmpty()){
            return "";
        }
        DynamicObjectCollection varColl = QueryServiceHelper.query
                ("epdm_etl_task_var","id,number,value_fixed",
                        new QFilter[] { new QFilter("id", QCP.in, pkList.toArray())});

        StringJoiner values=new StringJoiner(",");
        for (Object pk:pkList){
            for(DynamicObject varObj:varColl){
                if(varObj.getLong("id")==D.l(pk)) {
                    values.add(varObj.getString("number"));
                }
            }
        }
        return values.toString();
    }
    /**
     * Wraps the row's parameter number in <% and %>; for example, org_number_abc becomes
     * <%org_number_abc%>.
     */
    public static String getVarString(DynamicObject filterRowObj) {
        String value = EPDMETLTaskHelper.getParamNumber(filterRowObj.getString("filter_column"), filterRowObj.getString("filter_compare"));
        value="<%" + value + "%>";
        return value;
    }
    /**
     * Builds the parameter number from the filter column and the compare type's enum constant
     * name, joined by an underscore, lower-cased, with dots turned into underscores. For example,
     * column org.number with a constant named ABC gives org_number_abc.
     */
    public static String getParamNumber(String filter_column,String filter_compare){
        CompareTypeEnum compareType = CompareTypeEnum.get(filter_compare);
        String value = (filter_column + "_" + compareType.name()).toLowerCase(Locale.ROOT);
        if(! StringUtils.isEmpty(value)){
            value=value.replace(".","_");
        }
        return value;
    }

    /**
     * Clears both the fixed value and the linked variables of a filter row.
     */
    public static void cleanVarString(DynamicObject filterRowObj) {
        filterRowObj.set("filter_value_fixed", "");
        filterRowObj.set("vars_basedata", null);
    }

    /**
     * Returns a localized message when the filter row lacks a column or a compare type, and empty
     * otherwise; the overload below also shows that message as a tip.
     */
    public static Optional<String> checkFilterByIsVar(DynamicObject filterRowObj) {
        if(StringUtils.isEmpty(filterRowObj.getString("filter_column")) ||
                StringUtils.isEmpty(filterRowObj.getString("filter_compare"))){
            String msg = ResManager.loadKDString("请选择：条件字段和比较方式。", "EtlTaskFormPlugin_2", "epm-epml-formplugin");
            return Optional.of(msg);
        }

        return Optional.empty();
    }
    public static Optional<String> checkFilterByIsVar(IFormView formView,DynamicObject filterRowObj) {
        Optional<String> result=checkFilterByIsVar(filterRowObj);
        if(result.isPresent()){
            formView.showTipNotification(result.get());
        }
        return result;
    }

    /**
     * Rebuilds the importmode combo so that replace import is visible only for BCM apps with a
     * MULTIDS or BCMEXT target, or for EMR and BGMD apps with a MULTIDS target; all other items
     * stay visible. If the current value is no longer visible, it is replaced by one visible value
     * taken from a HashSet, so which value is picked follows no set order. Nothing is reset when
     * no item is visible.
     */
    public static void importmodeVisible(IFormView view,String apptar){
        ComboEdit comboEdit = (ComboEdit)view.getControl("importmode");
        List<ValueMapItem> oldComboItems = ((ComboProp)comboEdit.getProperty()).getComboItems();
        List<ComboItem> comboItems = new ArrayList<>(oldComboItems.size());

        // 原值不在可见选项中时需重置
        String oldValue = (String)view.getModel().getValue("importmode");
        Set<String> newValues = new HashSet<>(16);
        // && binds before ||, so this reads as (BCM and a multidimensional target) or ((EMR or
        // BGMD) and a MULTIDS target).
        boolean showReplaceModel = isBcm(apptar) && isMultiDsTarget(view.getModel()) ||
                (isEmr(apptar)||isBgmd(apptar)) && isMultiDsTar(view.getModel());
        for(ValueMapItem m: oldComboItems) {
            boolean visible = !ISImpModeEnum.REPLACEIMPORT.getCode().equals(m.getValue()) || showReplaceModel;
            if(visible){
                // 添加有效值
                newValues.add(m.getValue());
            }
            comboItems.add(new ComboItem(null, m.getName(), m.getValue(), visible));
        }

        // 改变原值
        comboEdit.setComboItems(comboItems);
        if (!newValues.contains(oldValue) && !newValues.isEmpty()) {
            view.getModel().setValue("importmode",newValues.iterator().next());
        }
    }

    /**
     * Maps each variable number to its id. When several records share a number, the first one
     * returned is kept instead of failing on the duplicate key.
     */
    public static Map<String, Long> queryTaskVarIdByNumber(Collection<String> numbers) {
        DynamicObjectCollection list = QueryServiceHelper.query("epdm_etl_task_var", "id,number", new QFilter("number", QCP.in, numbers.toArray()).toArray());
        return list.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id"), (o1, o2) -> o1));
    }

    /**
     * True when any mapping row has a member map; otherwise the isaggr flag decides. That flag is
     * read only when the task has mapping rows, so a task with no rows returns false even with
     * isaggr set. Objects other than a task record or a form model return false.
     */
    public static boolean hasMemberMap(Object etlTaskInfo){
        DynamicObjectCollection mappingEntries = null;
        if(etlTaskInfo instanceof DynamicObject){
            mappingEntries=((DynamicObject) etlTaskInfo).getDynamicObjectCollection("mapping_entries");
        }
        else if(etlTaskInfo instanceof IDataModel){
            mappingEntries=((IDataModel) etlTaskInfo).getEntryEntity("mapping_entries");
        }

        if(null!=mappingEntries && !mappingEntries.isEmpty()){
            for (DynamicObject mapping : mappingEntries) {
                Object memberMap = mapping.getDynamicObject("membermap");
                if (null != memberMap) {
                    return true;
                }
            }
            return D.x(IDataModelUtils.getObjectValue(etlTaskInfo, "isaggr"));
        }
        return false;
    }

    /**
     * Only entity-type sources qualify; the script service then decides whether the query must be
     * converted to a script.
     */
    public static boolean isEntitySearchAndNeedAddScript(DynamicObject etlTaskInfo) {
        if (!isEntitySrc(etlTaskInfo))
            return false;
        EntityConvertToScriptService instance = EntityConvertToScriptService.getInstance(etlTaskInfo);
        return instance.isNeedToConvert();
    }

    /**
     * True when datamodesrc is set and the epdm_dm record it points to has the DataEntity type. A
     * missing id, a missing record or an unsupported object gives false.
     */
    public static boolean isEntitySrc(Object etlTaskInfo){
        Object dataModelSrcId;
        if(etlTaskInfo instanceof DynamicObject){
            dataModelSrcId=IDataModelUtils.getEntityValue((DynamicObject)etlTaskInfo,"datamodesrc","id");
        }
        else if(etlTaskInfo instanceof IDataModel){
            dataModelSrcId= IDataModelUtils.getDynamicObjectId("datamodesrc", (IDataModel) etlTaskInfo);
        }
        else{
            return false;
        }

        if(dataModelSrcId==null){
            return false;
        }
        DynamicObject dataModelSrc = QueryServiceHelper.queryOne("epdm_dm", "type", new QFilter("id",QCP.equals,dataModelSrcId).toArray());
        if(dataModelSrc==null){
            return false;
        }

        String dtype = dataModelSrc.getString("type");
        return ResourceTypeEnum.DataEntity.getNumber().equals(dtype);
    }

    /**
     * For replace import only, requires either a saved epdm_cleardataconfig row for the task or a
     * non-empty otherdim, and throws otherwise. Other import modes pass without a check.
     */
    public static void cleanDataConfigCheck(DynamicObject etlTaskInfo) {
        String importMode = etlTaskInfo.getString("importmode");
        // 只有覆盖导入方式 (本期生效) 必须存在条件
        if(ISImpModeEnum.REPLACEIMPORT.getCode().equals(importMode)){
            Long taskId = etlTaskInfo.getLong("id");
            if(!QueryServiceHelper.exists("epdm_cleardataconfig",new QFilter("collecttask",QCP.equals,taskId).toArray())
                    && StringUtils.isEmpty(etlTaskInfo.getString("otherdim"))){
                throw new KDBizException(ResManager.loadKDString("目标：指定其他替换维度字段不能为空。",
                        "EPDMETLTaskHelper_31", "epm-epml-business"));
            }
        }
    }
    /**
     * Requires a timestamp field and rejects sub-property paths, which it detects by a dot, as in
     * org.modifytime.
     */
    public static void scriptSearchCheck(DynamicObject etlTaskInfo) {
        String tsField = etlTaskInfo.getString("ts_field");
        if(StringUtils.isEmpty(tsField)){
            throw new KDBizException(ResManager.loadKDString("来源：时间戳字段不能为空。",
                    "EPDMETLTaskHelper_27", "epm-epml-business"));
        }
        // 暂不支持子属性字段
        if(tsField.contains(".")){
            throw new KDBizException(ResManager.loadKDString("来源：时间戳字段不能选择子属性字段。",
                    "EPDMETLTaskHelper_28", "epm-epml-business"));
        }
    }

    /**
     * 根据模型字段控制面板目标字段同步
     */
    public static void syncEntriesFields(IFormView view, IDataModel model) {
        // Rebuilds tar_fields for entries targets from the sync fields that the target app's
        // service reports for the selected model. Rows are cleared first. A missing model record,
        // or an empty result, still reports success and leaves the entry empty. A service failure
        // is logged and reported as a failure.
        if (model.getValue("modeltar") == null) {
            view.showTipNotification(ResManager.loadKDString("请填写体系信息。", "EPDMETLTaskHelper_12", "epm-epml-business"));
            return;
        }

        String tarEntry = "tar_fields";
        String appTar = D.s(model.getValue("apptar"));
        model.deleteEntryData(tarEntry);
        // 多维体系
        QFilter qfmodel = new QFilter("id", QCP.equals, IDataModelUtils.getModelValue("modeltar", model, "id"));
        DynamicObject result = QueryServiceHelper.queryOne("epbs_model", "id, number, shownumber", qfmodel.toArray());
        if (result == null) {
            view.showSuccessNotification(ResManager.loadKDString("同步成功。", "EPDMETLTaskHelper_29", "epm-epml-business"));
            return;
        }

        // The MDModel carries the app, the model id and the shownumber with an empty biz model,
        // and is flagged as a CM or EB table by default.
        MDModel mdModel = new MDModel(appTar,result.getLong("id"),result.getString("showNumber"),0L,"");
        // 默认的表是cm或者eb
        mdModel.setCmOrEb(true);

        Map<String, kd.epm.epdm.business.check.model.ddl.Field> fieldsMap;
        try {
            fieldsMap = CheckCommonFactory.getMsService(AppTypeEnum.getEnumByAppnum(appTar)).getEntryModelSyncFields("",0L, "",mdModel);
        }catch (Exception ex) {
            log.error("EPDMETLTaskHelper.syncEntriesFields:",ex);
            view.showErrorNotification(ResManager.loadKDString("同步失败。", "EPDMETLTaskHelper_30", "epm-epml-business"));
            return;
        }
        if (fieldsMap == null || fieldsMap.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("同步成功。", "EPDMETLTaskHelper_29", "epm-epml-business"));
            return;
        }
        // 默认的第一个字段都是fid
        model.insertEntryRow(tarEntry,0);
        // Row 0 is reserved for fid as long. The batch then appends one row per reported field,
        // written from row 1 on, so the entry ends with the field count plus one rows.
        model.setValue("field_name_tar", "fid",0);
        model.setValue("field_label_tar", "fid",0);
        model.setValue("data_type_tar","long",0);

        int i = 1;
        model.batchCreateNewEntryRow(tarEntry, fieldsMap.size());
        for (Map.Entry<String, kd.epm.epdm.business.check.model.ddl.Field> entry : fieldsMap.entrySet()) {
            model.setValue("field_name_tar", entry.getValue().getField(), i);
            model.setValue("field_label_tar", entry.getValue().getContent().getLocaleValue(), i);
            model.setValue("data_type_tar", entry.getValue().getDataType(), i);
            // mddimtype is taken from each field's label property.
            model.setValue("mddimtype",entry.getValue().getLabel(), i );
            i++;
        }
        view.showSuccessNotification(ResManager.loadKDString("同步成功。", "EPDMETLTaskHelper_29", "epm-epml-business"));
    }

    /**
     * Lists the input parameters a run asks for. It takes the task's params, dropping those linked
     * to a variable unless the task is a script query. It adds one synthetic multi-valued
     * parameter per filter that has variables, numbered as the filter column plus _in (for example
     * org_in) with value 1. When the task has neither params nor filters, it returns the task's
     * own params collection; otherwise it returns a new collection.
     */
    public static DynamicObjectCollection getEtlInputParam(DynamicObject taskInfo) {

        DynamicObjectCollection inputPrams = new DynamicObjectCollection();
        DynamicObjectCollection params = taskInfo.getDynamicObjectCollection("params");
        if(params.isEmpty() && taskInfo.getDynamicObjectCollection("filters").isEmpty()){
            return params;
        }
        // 参数关联了变量，且不是脚本查询的，则不要
        for(DynamicObject param:params){
            DynamicObject varBaseData = param.getDynamicObject("param_var_basedata");
            if(varBaseData!=null && !EPDMETLTaskHelper.isScriptQuery(taskInfo)){
                continue;
            }
            inputPrams.add(param);
        }

        for (DynamicObject filter : taskInfo.getDynamicObjectCollection("filters")) {
            DynamicObjectCollection varBaseDatas = filter.getDynamicObjectCollection("vars_basedata");
            if (varBaseDatas.isEmpty()) {
                continue;
            }
            // Synthetic rows reuse the params entry type, so they carry the same properties as
            // real parameter rows; they are not added to the task.
            DynamicObject input = new DynamicObject(params.getDynamicObjectType());
            input.set("param_number", filter.getString("filter_column")  + "_in");
            input.set("param_name", filter.getString("filter_label"));
            input.set("param_type", filter.getString("filter_type"));
            input.set("param_value", "1");
            input.set("ismultiple",1);
            inputPrams.add(input);
        }
        return inputPrams;
    }


    /**
     * True only for OTHER targets whose target data model maps to a model registered under the EMR
     * app. The answer is cached per thread by data model id.
     */
    public static boolean isEmrRelationTarget(DynamicObject etlTaskInfo) {
        String tarType = etlTaskInfo.getString("tartype");
        if(!ETLTargetTypeEnum.OTHER.getNumber().equals(tarType)) {
            return false;
        }

        Long dataModelTarId = etlTaskInfo.getLong("datamodetar_id");
        return (Boolean)ThreadCache.get("EPDMETLTaskHelper.isEmrRelationTarget." + dataModelTarId, () -> {
            Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(dataModelTarId));
            DynamicObject epmDataModel = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.appid.s(), new QFilter("id", QCP.equals, dataModelMainIdMap.get(dataModelTarId)).toArray());
            return epmDataModel != null && AppTypeEnum.EMR.getAppNum().equals(epmDataModel.getString(EpdmDatamodelEnum.appid.s()));
        });
    }

    /**
     * Applies the same check to table sources through datamodesrc, cached per thread by data model
     * id under a separate key.
     */
    public static boolean isEmrRelationSrc(DynamicObject etlTaskInfo){
        String sourceType = etlTaskInfo.getString("sourcetype");
        if(!"table".equals(sourceType)){
            return false;
        }
        Long dataModelId = etlTaskInfo.getLong("datamodesrc_id");
        return (Boolean)ThreadCache.get("EPDMETLTaskHelper.isEmrRelationSrc." + dataModelId, ()->{
            Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(dataModelId));
                DynamicObject epmDataModel = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId()
                        , EpdmDatamodelEnum.appid.s()
                        , new QFilter("id", QCP.equals, dataModelMainIdMap.get(dataModelId)).toArray());
            return epmDataModel!=null && AppTypeEnum.EMR.getAppNum().equals(epmDataModel.getString(EpdmDatamodelEnum.appid.s()));
        });
    }

    /**
     * Opens epdm_vouchercollection modally in add-new mode. The target data model id is passed
     * under the custom key tartype, and the close callback is bound to the plugin and callback
     * key.
     */
    public static void openEtlCollectionPage(AbstractListPlugin plugin, Long tarDataModelId, String caption, String callback) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epdm_vouchercollection");
        showParameter.setCaption(caption);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("tartype", tarDataModelId);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, callback));
        plugin.getView().showForm(showParameter);
    }

    /**
     * Finds the epdm_dm record numbered as the task number plus _param, for example T01_param; the
     * record is expected to exist.
     */
    public static Long qryTaskStructParamId(String taskNumber){
        QFilter filter=new QFilter("number", QCP.equals,taskNumber+"_param");
        DynamicObject model=QueryServiceHelper.queryOne("epdm_dm","id",new QFilter[]{filter});
        return model.getLong("id");
    }


    /**
     * Stores a table clear range from the picker rows. The JSON list goes to clearrangevalue, and
     * a readable summary goes to clearrange, with each row shown as name[compare,value] and rows
     * joined by semicolons; for example, Org[in,A];Year[eq,B].
     */
    public static void closedCallBackForRangeSelect(IDataModel iDataModel, DynamicObjectCollection collection) {
        List<TableDataClearRange> rangeList = new ArrayList<>(10);
        StringJoiner joiner = new StringJoiner(";");
        for (DynamicObject item : collection) {
            TableDataClearRange range = new TableDataClearRange();
            range.setId(item.getLong("id"));
            range.setField(item.getString("field"));
            range.setName(item.getString("name"));
            range.setDataType(item.getString("datatype"));
            range.setCompareType(item.getString("comparetype"));
            range.setValue(item.getString("value"));
            rangeList.add(range);
            joiner.add(String.format("%s[%s,%s]", range.getName(), range.getCompareType(), range.getValue()));
        }
        String value = JSONUtils.toString(rangeList);
        iDataModel.setValue("clearrange", joiner.toString());
        iDataModel.setValue("clearrangevalue", value);
    }

    /**
     * Stores an EMR clear range. Picker rows become scope dimensions, and every domain dimension
     * of the biz model must have a scope; otherwise a business error lists the missing names. It
     * returns quietly when the target has no business extension or no biz model. With the OLAP
     * callback key, otherdim also gets the summary, cut to 30 characters plus ... when longer.
     */
    public static void closedCallBackForEMRRangeSelect(IDataModel iDataModel, DynamicObjectCollection collection, String callBackKey) {
        boolean isOlap = "clearrange_emr_olap".equals(callBackKey);
        MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel((Long) IDataModelUtils.getModelValue("datamodetar", iDataModel, "id"));
        if(mdModel==null){
            return ;
        }

        List<RuleScopeDim> scopes = createFromDoc(collection);
        EpbsModelCache modelCache = (EpbsModelCache) ModelCacheHelper.get(mdModel.getModelId());
        BizModelBean bizModel = modelCache.getBizModelById(mdModel.getBusModelId());
        if(bizModel==null){
            return ;
        }

        // Starts from all domain dimensions, keyed by number, and removes those the user scoped;
        // whatever remains is missing.
        Map<String, String> doMainDimMap = bizModel.getBizModelDimMap().values().stream().filter(IBizModelDim::isFromDomain).collect(Collectors.toMap(IBizModelDim::getNumber, IBean::getNameString));
        for(RuleScopeDim scope : scopes) {
            doMainDimMap.remove(scope.getNumber());
        }

        if(!doMainDimMap.isEmpty()){
            throw new KDBizException(new ErrorCode("IgnoreCatch", ResManager.loadKDString("请选择%s维度的成员。","EPDMETLTaskHelper_32","epm-epml-business",doMainDimMap.values().toString())));
        }
        String showName = convertRuleScopeDimToShowValue(scopes);
        String value = JSONUtils.toString(scopes);
        if(isOlap ){
            iDataModel.setValue("otherdim",showName!=null&&showName.length()>30?showName.substring(0,30)+"...":showName);
        }

        iDataModel.setValue("clearrange", showName);
        iDataModel.setValue("clearrangevalue", value);
    }

    /**
     * Stores a BGMD or BCM clear range: the JSON string is saved as clearrangevalue, and a summary
     * of the items' display strings goes to otherdim. Items with empty display strings are
     * skipped. For example, items A and B give A,B, and once the summary passes 30 characters it
     * is cut to 30 and ... is appended. A null string changes nothing.
     */
    public static void closedCallBackForEbRangeSelect(IFormView formView, String valueStr) {
        if (valueStr != null) {
            List<Item> itemList = ObjectSerialUtil.parseObject4Nested(valueStr, List.class, Item.class);
            IDataModel iDataModel = formView.getModel();
            StringBuilder sb = new StringBuilder();
            for (Item item : itemList) {
                String itemVal = item.getValShowStr(true);
                if (!StringUtils.isNotEmpty(itemVal)) {
                    continue;
                }
                sb.append(itemVal).append(',');
                if (sb.length() > 30) {
                    sb.setLength(30);
                    sb.append("...");
                    break;
                }
            }
            // Drops the trailing comma left by the last append; a truncated summary ends in ...
            // and is not affected.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
                sb.setLength(sb.length() - 1);
            }
            iDataModel.setValue("otherdim", sb.toString());
            iDataModel.setValue("clearrangevalue", valueStr);
        }
    }

    /**
     * Opens the clear-range picker for the target app: the EMR rule-factor picker, or the
     * field-range picker for BGMD and BCM. Other apps open nothing, and neither does a builder
     * that returns null after showing a tip.
     */
    public static void openClearDataPage(IFormView formView, IFormPlugin formPlugin) {
        IDataModel model = formView.getModel();

        FormShowParameter formShowParameter = null;
        String targetAppNumber = (String) model.getValue("apptar");
        if (EPDMETLTaskHelper.isEmr(targetAppNumber)) {
            formShowParameter = buildClearDataPageParam4Emr(formView, model, formPlugin);
        } else if(EPDMETLTaskHelper.isBgmd(targetAppNumber) || EPDMETLTaskHelper.isBcm(targetAppNumber)){
            formShowParameter = buildClearDataPageParam4EbOrBcm(formView, model, formPlugin, targetAppNumber);
        }

        if (formShowParameter != null) {
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formView.showForm(formShowParameter);
        }
    }

    /**
     * Requires a target data model. It passes the stored scopes and the model id and, when the
     * model has a biz model, that biz model's id and its metric field ids; the callback key is
     * clearrange_emr_olap. The form settings are filled only when the data model has a business
     * extension.
     */
    private static FormShowParameter buildClearDataPageParam4Emr(IFormView formView, IDataModel model, IFormPlugin formPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        Long dataModelId = (Long) IDataModelUtils.getModelValue("datamodetar", model, "id");
        if (IDUtils.isEmptyLong(dataModelId)) {
            formView.showTipNotification(ResManager.loadKDString("请先选择数据模型。", "EtlTaskFormPlugin_39", "epm-epml-formplugin"));
            return null;
        }
        MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel(dataModelId);
        if (mdModel != null) {
            formShowParameter.setFormId("emr_rule_factors_select");
            formShowParameter.setCustomParam("primaryKey", "ScopedF7");
            formShowParameter.setCustomParam("isShareConfig", true);
            formShowParameter.setCustomParam("scopes", model.getValue("clearrangevalue"));
            formShowParameter.setCustomParam("modelid", mdModel.getModelId());

            if (mdModel.getBusModelId() != null) {
                Set<Long> scopeExpressIds = getScopeExpressIds(mdModel.getModelId(), mdModel.getBusModelId());
                if (CollectionUtils.isNotEmpty(scopeExpressIds)) {
                    formShowParameter.setCustomParam("expressIds", scopeExpressIds);
                }
                formShowParameter.setCustomParam("bizmodelid", mdModel.getBusModelId());
            }
            formShowParameter.setCaption(ResManager.loadKDString("清数范围", "EtlTaskFormPlugin_38", "epm-epml-formplugin"));
            formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "clearrange_emr_olap"));
        }

        return formShowParameter;
    }

    /**
     * Builds the field-range picker parameters: the target model's number and id, the data set
     * number, and the field list. The list is the stored clearrangevalue when present. Otherwise
     * it is built from the common dimensions (mddimtype 1) in tar_fields as BCM or EB dimension
     * items, and an empty tar_fields stops with a tip. The callback key is clearrange plus the app
     * number.
     */
    private static FormShowParameter buildClearDataPageParam4EbOrBcm(IFormView formView, IDataModel model, IFormPlugin formPlugin, String appNumber) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epdm_fieldvalrange");

        // target model & target BizModel
        DynamicObject tarModelObj = (DynamicObject) model.getValue("modeltar");
        if (tarModelObj != null) {
            formShowParameter.setCustomParam("modelNumber", tarModelObj.getString("shownumber"));
            formShowParameter.setCustomParam("modelId", tarModelObj.getLong("id"));
        }

        DynamicObject dataSetObj = (DynamicObject) model.getValue("bizmodeltar_basedata");
        if (dataSetObj != null) {
            formShowParameter.setCustomParam("bizModelNumber", dataSetObj.getString("number"));
        }

        // dimension and clear rang value
        String cacheVal = (String) model.getValue("clearrangevalue");
        boolean isBcm = EPDMETLTaskHelper.isBcm(appNumber);
        if (StringUtils.isEmpty(cacheVal)) {
            List<Item> itemList = new ArrayList<>();
            DynamicObjectCollection tarFieldEntry = model.getEntryEntity("tar_fields");
            if (tarFieldEntry.isEmpty()) {
                formView.showTipNotification(ResManager.loadKDString("请先加载维度信息。", "EtlTaskFormPlugin_41", "epm-epml-formplugin"));
                return null;
            }

            for (DynamicObject row: tarFieldEntry) {
                if(!"1".equals(row.getString("mddimtype"))) { // 筛选出common类型的维度字段
                    continue;
                }
                String fieldNumber = row.getString("field_name_tar");
                String fieldName = row.getString("field_label_tar");

                Item dimension;
                if(isBcm) {
                    dimension = new BcmDimension(fieldNumber, fieldName, false);
                } else {
                    dimension = new EbDimension(fieldNumber, fieldName, false);
                }
                itemList.add(dimension);
            }
            cacheVal = ObjectSerialUtil.toJson4Nested(itemList, List.class, Item.class);
        }
        formShowParameter.setCustomParam("fieldList", cacheVal);
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "clearrange_" + appNumber));
        return formShowParameter;
    }

    /**
     * Turns picker rows into scope dimensions keyed by row id, in first-seen order. A row
     * contributes when its members JSON yields members or excepts (numbered by dimnumber), or when
     * its fieldstr JSON does (numbered by number). Both branches fill the same object, so fieldstr
     * values replace member values for the same row. A row whose members JSON yields no member
     * list is skipped, fieldstr included. Empty input gives an empty list.
     */
    public static List<RuleScopeDim> createFromDoc(DynamicObjectCollection collection) {
        List<RuleScopeDim> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(collection)) {
            return result;
        }

        Map<String, RuleScopeDim> scopeDims = new LinkedHashMap<>(16);
        for (DynamicObject obj : collection) {
            RuleScopeDim scopeDim = new RuleScopeDim();
            long id = obj.getLong("id");
            scopeDim.setId(Long.toString(id));
            scopeDim.setName(obj.getString("name"));
            scopeDim.setFieldNumber(obj.getString("number"));

            String memberStr = obj.getString("memberstr");
            String memberName = obj.getString("members");
            if (!Strings.isNullOrEmpty(memberName) && !Strings.isNullOrEmpty(memberStr)) {
                RuleScopeDim dim = (RuleScopeDim) JSONUtils.parse(memberStr, RuleScopeDim.class);
                if (dim == null || dim.getMembers() == null) {
                    continue;
                }

                if ((dim.getMembers() != null && !dim.getMembers().isEmpty()) ||
                        (dim.getExcepts() != null && !dim.getExcepts().isEmpty())) {
                    scopeDim.setMembers(dim.getMembers());
                    scopeDim.setExcepts(dim.getExcepts());
                    scopeDim.setNumber(obj.getString("dimnumber"));
                    scopeDims.put(scopeDim.getId(), scopeDim);
                }
            }


            String fieldStr = obj.getString(ColFieldStr);
            if(StringUtils.isNotBlank(fieldStr)){
                RuleScopeDim fieldObj = (RuleScopeDim) JSONUtils.parse(fieldStr, RuleScopeDim.class);
                scopeDim.setMembers(fieldObj.getMembers());
                scopeDim.setExcepts(fieldObj.getExcepts());
                scopeDim.setNumber(obj.getString("number"));
                if ((scopeDim.getMembers() != null && !scopeDim.getMembers().isEmpty()) ||
                        (scopeDim.getExcepts() != null && !scopeDim.getExcepts().isEmpty())) {
                    scopeDims.put(scopeDim.getId(), scopeDim);
                }
            }
        }
        result.addAll(scopeDims.values());
        return result;
    }

    /**
     * Summarises the scopes as name[members,excepts], joined by commas; for example,
     * Org[East,West],Year[FY1]. A scope whose members and excepts both render empty is dropped,
     * and null or empty input returns null.
     */
    public static String convertRuleScopeDimToShowValue(List<RuleScopeDim> scopes) {
        if (CollectionUtils.isEmpty(scopes)) {
            return null;
        }
        String str = scopes.stream().map(e -> {
            List<String> results = new ArrayList<>(16);
            String memberStr = EPDMETLTaskHelper.getMemberStr(null, e.getMembers(), false);
            String exceptStr = EPDMETLTaskHelper.getMemberStr(null, e.getExcepts(), true);
            if (StringUtils.isNotBlank(memberStr)) {
                results.add(memberStr);
            }
            if (StringUtils.isNotBlank(exceptStr)) {
                results.add(exceptStr);
            }
            String result = String.join(",", results);
            if (StringUtils.isBlank(result)) {
                return "";
            }
            return String.format(FORMATE_STR, e.getName(), result);

        }).filter(e -> StringUtils.isNotBlank(e)).collect(Collectors.joining(","));
        return str;
    }

    /**
     * Renders each rule member as text and joins the results with commas. Untyped or field-type
     * members use their text; failing that, their range is formatted through OPER_MAP by operator
     * code. Code 2 with range ab gives LIKE("ab"), an unknown code gives the range as it is, and
     * with neither text nor range the member renders empty. Other members use their text; failing
     * that, member name plus a dot plus range name, wrapped in the localized removal wording when
     * isExcept is set.
     */
    public static String getMemberStr(EpbsMemberCache epbsMemberCache, List<RuleMember> members, boolean isExcept){
        if(CollectionUtils.isEmpty(members)){
            return "";
        }
        return  members.stream().map(k -> {
            String itemName = "";
            if(k.getType()==null || ScopeMemberTypeEnum.FIELD.getType().equals(k.getType())){
                // 针对下拉字段 text有值，需要特别处理
                if(StringUtils.isNotEmpty(k.getText())) {
                    itemName=k.getText();
                }
                else if(StringUtils.isNotEmpty(k.getRange())) { // 自定义
                    itemName = String.format(OPER_MAP.getOrDefault(k.getNumber(), "%s"), k.getRange());
                }
            }
            else {
                if(StringUtils.isNotEmpty(k.getText())) {
                    itemName = k.getText();
                }
                else {
                    itemName = getRuleMemberName(epbsMemberCache, k) + "." + k.getRangeName();
                    if (isExcept) {
                        itemName = ResManager.loadKDString("%s.移除", "EPDMETLTaskHelper_33", "epm-epml-business", itemName);
                    }
                }
            }
            return itemName;
        }).collect(Collectors.joining(","));
    }
    /**
     * Without a member cache, the name comes from the rule member itself, falling back to its
     * range when the name is blank. With a cache, the cached member's name wins and the rule
     * member's name is the fallback. convertRuleScopeDimToShowValue passes no cache.
     */
    private static String getRuleMemberName(EpbsMemberCache epbsMemberCache, RuleMember ruleMember){
        if(ruleMember==null){
            return "";
        }
        if(epbsMemberCache==null){
            return StringUtils.isBlank(ruleMember.getName())? ruleMember.getRange(): ruleMember.getName();
        }
        MemberBean member = epbsMemberCache.getMember(LongUtil.toLong(ruleMember.getId()));
        return member== null? ruleMember.getName(): member.getNameString();
    }

    /**
     * True only when pre-clear is on, a clear range is stored, and the target data model either
     * has no business extension or belongs to app epdm; every other case returns false.
     */
    public static boolean isNeedClearTableData(DynamicObject taskInfo){
        if (taskInfo.getBoolean("preclear") && !StringUtils.isEmpty(taskInfo.getString("clearrangevalue"))) {
            Long mainModelId =taskInfo.getLong("datamodetar_id");
            Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainModelId));
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(idMap.get(mainModelId));
            if(mdModel==null || mdModel.getApp().equals("epdm")){
                return true;
            }
        }
        return false;
    }

    /**
     * WebAPI and multidimensional sources count as script queries; getEtlInputParam keeps
     * variable-linked parameters only for these.
     */
    public static boolean isScriptQuery(DynamicObject taskInfo){
        return "webapi".equals(taskInfo.getString("sourcetype")) ||
                EPDMETLTaskHelper.isMultiDsSrc(taskInfo);
    }
    /**
     * Returns the mapping rows to aggregate: every row whose target is not a group field and which
     * has no fixed value. The collection holds the original row objects.
     */
    public static DynamicObjectCollection getAggrFields(DynamicObjectCollection mappingEntries, List<String> groupFieldList) {
        DynamicObjectCollection aggrFieldCollection = new DynamicObjectCollection();
        for (DynamicObject mappingEntry : mappingEntries) {
            String tarColumn = mappingEntry.getString("tar_column");
            if (groupFieldList.contains(tarColumn) || StringUtils.isNotEmpty(mappingEntry.getString("fixed_value"))) {
                continue;
            }
            aggrFieldCollection.add(mappingEntry);
        }
        return aggrFieldCollection;
    }

    /**
     * Collects the ids of the biz model's metric fields from the model cache, casting each
     * dimension entry to BizModelFieldBean. An unknown biz model gives an empty set.
     */
    public static Set<Long> getScopeExpressIds(Long modelId, Long bizModelId){
        EpbsModelCache modelCache = (EpbsModelCache) ModelCacheHelper.get(modelId);
        BizModelBean bizModel = modelCache.getBizModelById(bizModelId);
        Set<Long> expressIds=new HashSet<>(16);
        if(bizModel!=null) {
            bizModel.getBizModelDimMap().forEach((k,dim) ->{
                BizModelFieldBean bizModelBean=(BizModelFieldBean)dim;
                if(bizModelBean.isMetric()){
                    expressIds.add(bizModelBean.getId());
                }
            });
        }
        return expressIds;
    }

    /**
     * 将中间表字段与模型源表字段的对应关系进行保存
     */
    public static void saveMidToSrcFieldMapping(DynamicObject task,Map<String,String> midToSrcFieldMap){
        // Upserts the single epdm_etl_task_mid record of the task, storing the map as JSON in
        // srcfields and replacing any earlier map. A null or empty map saves nothing and leaves
        // the previous map in place.
        if(MapUtils.isNotEmpty(midToSrcFieldMap)) {
            Long taskId = task.getLong("id");
            DynamicObject midDyn = BusinessDataServiceHelper.loadSingle(
                    "epdm_etl_task_mid", new QFilter("task",QCP.equals,taskId).toArray());
            if(null==midDyn){
                midDyn=BusinessDataServiceHelper.newDynamicObject("epdm_etl_task_mid");
                midDyn.set("task",taskId);
            }
            midDyn.set("srcfields",JSONUtils.toJson(midToSrcFieldMap));
            SaveServiceHelper.save(new DynamicObject[]{midDyn});
        }
    }


    /**
     * Reads back the JSON map written by saveMidToSrcFieldMapping; a task without a record gets an
     * empty immutable map.
     */
    public static Map<String,String> getMidToSrcFieldMap(Long taskId){
        DynamicObject midDyn = BusinessDataServiceHelper.loadSingle("epdm_etl_task_mid", new QFilter("task",QCP.equals,taskId).toArray());
        if(null!=midDyn) {
            return (Map<String, String>) JSONUtils.parse(midDyn.getString("srcfields"), Map.class);
        }
        return Collections.emptyMap();
    }
}
