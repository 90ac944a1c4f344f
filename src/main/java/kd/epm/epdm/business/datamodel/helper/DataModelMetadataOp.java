/*
 * Generates and refreshes the form and entity metadata that displays one data model's table. The
 * preset-field query records the primary key name and type on the instance, so `gen` runs it
 * before `initMetaData`, which reads them when it builds a new form. A new form gets a table
 * binding, an optional custom primary key and three default no-op buttons. An existing form is
 * loaded and stripped back to base controls and entities before fields are regenerated. The form
 * number is then recorded against the model id under tag "1", which `getDynFormId`, `checkUpdate`
 * and `delete` use.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.operation.DoNothingParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epbs.common.form.MetaDataCreatorHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;

public class DataModelMetadataOp {
    private long dataModelId;
    private String pkFieldName;
    private String pkFieldType;
    /**
     * A LinkedHashMap keeps insertion order, so the buttons are always added as export, import,
     * collection.
     */
    private LinkedHashMap<String, IOperationTypeInfo<MultiLangEnumBridge>> defOperations = new LinkedHashMap() {{
        put("btn_export", OperationTypeEnum.EXPORT);
        put("btn_import", OperationTypeEnum.IMPORT);
        put("btn_collection", OperationTypeEnum.COLLECTION);
    }};

    public DataModelMetadataOp(long dataModelId) {
        this.dataModelId = dataModelId;
    }

    protected String getAppGroupNum() {
        return "gen_datamodel_gp";
    }

    protected final DynamicObject getDataModel() {
        // The cache key includes the model id, so the model record is queried at most once per
        // thread for each model, however many getters read it.
        return ThreadCache.get("DataModelMetadataOp_" + dataModelId, () -> {
            return DataModelServiceHelper.get().queryDataModel(dataModelId);
        });
    }

    protected final JSONArray getDataModelPresetFields(boolean checkPkField) {
        JSONArray fields = DataModelServiceHelper.get().getDataModelFields(dataModelId, EpdmDmPresetEnum.dseq.s());
        // These are the names of fields whose preset label is SYS; any returned field in this set
        // is marked hidden.
        Set<String> sysFields = DataModelPresetHelper.queryPresetByDatamodel(dataModelId).stream().filter(e ->
                DataModelPresetLabelEnum.SYS.getValue().equals(e.getString("label"))
        ).map(e -> e.getString("field")).collect(Collectors.toSet());
        for (Object e : fields) {
            JSONObject field = (JSONObject) e;
            String fieldName = field.getString("field");
            field.put("hidden", sysFields.contains(fieldName));
            // Only the first primary-key field is taken, and only while `pkFieldName` is still
            // empty, so a name found by an earlier call on the same instance is kept.
            if (StringUtils.isEmpty(pkFieldName) && D.x(field.getBoolean("is_primary_key"))) {
                pkFieldName = fieldName;
                pkFieldType = field.getString("data_type");// 这里就可以拿到字段的数据类型
            }
        }
        if(checkPkField){
            // The ClickHouse lookup may replace the primary key name from the field list, but the
            // type still comes from the field list. Either value being empty makes the check below
            // fail.
            checkPkFieldByCk();
            if(StringUtils.isEmpty(pkFieldName) || StringUtils.isEmpty(pkFieldType)){
                throw new KDBizException(String.format(ResManager.loadKDString("数据模型未设置主键。", "DataModelMetadataOp_2", "epm-epml-business"), getDataModelType()));
            }
        }
        return fields;
    }

    protected String getDataModelType() {
        return getDataModel().getString("type");
    }

    protected String getDataModelTypeName() {
        return ResourceTypeEnum.get(getDataModel().getString("type")).getName();
    }

    protected String getDataModelNumber() {
        return getDataModel().getString("number");
    }

    protected String getTableName() {
        return ThreadCache.get("DataModelMetadataOp_getTableName_"+dataModelId, () -> {
            return DataModelServiceHelper.get().queryDataModelTableName(dataModelId);
        });
    }

    protected long getDataModelModifyTime(){
        return getDataModel().getDate("modifytime").getTime();
    }

    protected void checkPkFieldByCk(){
        // The warehouse route is checked first. Only when it is not ClickHouse is the model's own
        // database link consulted. If neither is ClickHouse, the primary key name is left as the
        // field list set it.
        boolean isSelfCk = EpbsDataSourceFactory.isClickhouse(EPDMConstant.getDWRoute());
        if(isSelfCk){// 如果是指当前应用的数据库
            this.pkFieldName = DbQueryUtils.getSysPrimary(EPDMConstant.getDWRoute(),getTableName());
        }else {
            String link = EPDMConstant.getDatabaseLink(dataModelId);
            if (StringUtils.isNotEmpty(link) && EPDMConstant.isClickHouse(link)) {
                this.pkFieldName = DbQueryUtils.getSysPrimary(EPDMConstant.getClickHouseDs(link),getTableName());
            }
        }
    }

    protected String getParentFormId() {
        // Builds "<EPBS app id>_<lower-cased model type>_empty" and resolves that form number to
        // its metadata id.
        String parentId = AppTypeEnum.EPBS.getAppId() + "_" + getDataModelType().toLowerCase(Locale.ENGLISH) + "_empty";
        return MetadataDao.getIdByNumber(parentId, MetaCategory.Form);
    }

    protected String getCurrFormId() {
        String t = getDynFormId();
        // Example: model type "DataModel.Table" with id 100 gives "<EPDM app num>_table_100". The
        // type must contain a dot, because element [1] of the split is read.
        if (StringUtils.isEmpty(t)) {// 动态表单不存在时再使用模型id
            t = AppTypeEnum.EPDM.getAppNum() + "_" + getDataModelType().split("\\.")[1].toLowerCase(Locale.ENGLISH)
                    +"_"+dataModelId;
            return MetaDataCreatorHelper.findEntityId(t,dataModelId+"");
        }
        return t;
    }

    /*
    * 读取动态表单已经定义号码
    * */
    protected String getDynFormId(){
        return MetaDataCreatorHelper.queryEntityId(dataModelId,"1");
    }

    // 加载已有元数据或产生新的元数据
    private CustomizedFormBuilder initMetaData() {
        String formNum = getCurrFormId();
        CustomizedFormBuilder builder;
        // An existing form is reused after cleaning, so operations and primary key settings are
        // applied only when the form is first created.
        if (MetadataDao.checkNumber(formNum)) {
            builder = CustomizedFormBuilder.loadFormModelMeta(formNum);
            cleanFormMeta(builder);
        } else {
            builder = new CustomizedFormBuilder();
            builder.setFormNumber(formNum);
            builder.setFormName(getDataModelTypeName() + "(" + getDataModelNumber() + ")");
            builder.setBizAppNum(AppTypeEnum.EPDM.getAppNum().toLowerCase(Locale.ENGLISH));
            builder.setParentFormId(getParentFormId());
            builder.setBizUnitNum(getAppGroupNum());

            builder.setFormModelType("BaseFormModel");// 创建元数据前设置表单类型
            builder.setTableName(this.getTableName());
            builder.createNewMetadata();

            // The primary key column is overridden only when it is non-empty and not "fid".
            if(!"fid".equalsIgnoreCase(pkFieldName) && StringUtils.isNotEmpty(pkFieldName)){//设置了特殊的主键
                ((BaseEntity)builder.getEntityMeta().getItems().get(0)).setPkFieldName(pkFieldName);
            }
            if(StringUtils.isNotEmpty(pkFieldType)){// 设置主键类型
                ((BaseEntity)builder.getEntityMeta().getItems().get(0)).setPkType(getPkType(pkFieldType));
            }
            addOperations(builder);
        }
        return builder;
    }


    // 清空控件和字段
    protected CustomizedFormBuilder cleanFormMeta(CustomizedFormBuilder builder) {
        //清空控件
        //注意：这里清空默认控件，如果有新的控件添加则重新开发此方法，否则清除后表单呈现会有问题
        builder.getFormMeta().getItems().removeIf(t -> !(t instanceof BasedataFormAp));
        // The index is rebuilt after removal so that later lookups do not see the removed
        // controls.
        builder.getFormMeta().createIndex(true);// 先建立索引再使用
        //清空字段，只留一个主键字段
        builder.getEntityMeta().getItems().removeIf(t -> !(t instanceof BaseEntity));
        builder.getEntityMeta().createIndex(true);
        return builder;
    }

    public String gen() {
        // This must run before `initMetaData`, which reads the primary key name and type set here.
        // Passing true makes a missing primary key fail before any metadata is built.
        JSONArray presetFields = getDataModelPresetFields(true);
        CustomizedFormBuilder builder = initMetaData();
        genEntityField(builder, presetFields);
        FormMetadata formMeta = builder.getFormMeta();
        // 生成form模板
        DataModelMetaDataHelper.buildListMetaTemplate(formMeta, formMeta.getName(),
                presetFields, getDataModelModifyTime());
        // The relation is saved only after deployment succeeds, so a failed deploy leaves the
        // earlier mapping in place.
        builder.deployMetadata();
        //提交后更新关联关系表
        MetaDataCreatorHelper.save(dataModelId,"1",builder.getFormNumber());
        return builder.getFormNumber();
    }


    public void genEntityField(CustomizedFormBuilder builder, JSONArray presetFields) {
        // Only the DataTable model type can be generated. Any other type throws, so neither `gen`
        // nor `checkUpdate` deploys it.
        if (ResourceTypeEnum.DataTable.getNumber().equals(getDataModelType())) {
            DataModelMetaDataHelper.genTable(presetFields, builder);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("暂不支持数据模型类型“%s”。", "DataModelMetadataOp_1", "epm-epml-business"), getDataModelType()));
        }
    }

    public void checkUpdate() {
        String formNum = getDynFormId();
        if (MetadataDao.checkNumber(formNum)){
            // Passing false skips the ClickHouse primary key lookup and the missing-key check,
            // because an existing form already carries its key settings.
            JSONArray presetFields = getDataModelPresetFields(false);
            // 检查数据库字段是否存在
            DataModelServiceHelper.get().checkTableColumnExist(dataModelId,
                    presetFields,getTableName(),null);
            CustomizedFormBuilder builder = CustomizedFormBuilder.loadFormModelMeta(formNum);
            FormMetadata formMeta = builder.getFormMeta();
            // The return value says whether the template differs from the current model fields and
            // modify time. When it does not, nothing is cleaned or redeployed.
            boolean needUpdate = DataModelMetaDataHelper.buildListMetaTemplate(formMeta, formMeta.getName(),
                    presetFields, getDataModelModifyTime());
            if(needUpdate){// 当模板信息改变后需要更新表单和实体信息
                cleanFormMeta(builder);// 清空原表单和实体
                genEntityField(builder, presetFields);
                builder.deployMetadata();
                MetaDataCreatorHelper.save(dataModelId,"1",builder.getFormNumber());
            }
        }else {
            // If no form is registered yet, the full generation path runs, including the primary
            // key check.
            gen();
        }
    }

    public void addOperations(CustomizedFormBuilder builder) {
        for (Map.Entry<String, IOperationTypeInfo<MultiLangEnumBridge>> entry : defOperations.entrySet()) {
            buildOperation(builder, entry.getKey(), entry.getValue());
        }
    }

    public Operation buildOperation(CustomizedFormBuilder builder,
                                    String operationKey,
                                    IOperationTypeInfo<MultiLangEnumBridge> opType) {
        // Each button is a "donothing" operation, so it has no save or delete effect of its own.
        // Logging is turned on for it.
        Operation op = builder.addOperation("donothing", operationKey, null);
        op.setName(opType.getName().getLocaleString());
        op.setLogEnable(true);
        DoNothingParameter doNothingParameter = new DoNothingParameter();
        // The operation is allowed to run when there is no data.
        doNothingParameter.setCanNoData(true);
        op.setParameter(doNothingParameter);
        return op;
    }

    public int getPkType(String pkFieldType) {
        // The starting value of 1 is only returned for LONG or BIGINT. Every other type outside
        // the string group reaches the throw.
        int pkType = 1;
        DataModelFieldDataTypeEnum type = DataModelFieldDataTypeEnum.get(pkFieldType);
        if(DataModelFieldDataTypeEnum.VARCHAR == type || DataModelFieldDataTypeEnum.STRING == type){
            pkType = 0;
        }else if(DataModelFieldDataTypeEnum.LONG == type || DataModelFieldDataTypeEnum.BIGINT == type){
            pkType = 1;
        }else{
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型字段类型“%s”不支持作为主键。",
                            "DataModelMetadataOp_3",
                            "epm-epml-business"),
                    pkFieldType));
        }
        return pkType;
    }

    public static void delete(Collection dataModelId) {
        // This removes the registered forms for the given model ids under the same "1" tag used
        // when saving.
        MetaDataCreatorHelper.delete(dataModelId,"1");
    }
}
