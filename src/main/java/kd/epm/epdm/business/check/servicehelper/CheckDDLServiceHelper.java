/*
 * Creates, updates and removes the per-scene reconciliation structures: voucher, balance,
 * elimination, check-summary and check-detail data models, their physical tables and their
 * customized forms. buildSceneDataModel holds a per-scene distributed lock, loads the scene info
 * and the route bean, and runs the five builders in a fixed order. Each builder fills any missing
 * form number or table name with a prefix plus the current millisecond count. It then creates or
 * extends the data model through the remote MainModelService, loads or creates the form, adds
 * fields, deploys it and saves the shared route bean to epml_sceneroute. The detail builder must
 * run after the summary builder, because it references the summary form and copies its own fields
 * onto it.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.utils.PlatUtil;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.ddl.MainModel;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.elim.UserDataModel;
import kd.epm.epdm.business.check.model.scene.BalanceModel;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.model.scene.VoucherModel;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.BaseDataTableIndexEnum;
import kd.epm.epdm.common.check.enums.CheckTypeEnum;

/**
 * DDL创建管理
 */
@SuppressWarnings("unchecked")
public class CheckDDLServiceHelper {

    protected static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(CheckDDLServiceHelper.class);

    /**
     * Prefix added by convertEntryFormName to field keys copied into an entry, so "amount" becomes
     * "d_amount".
     */
    public static final String SIGN_ENTRYSUFFIX = "d_";

    /**
     * 凭证临时表模板
     */
    public static final String EPML_VOUCHERMODEL_TMPL_ENTITY = "epml_vouchermodeltmpl";
    /**
     * 余额临时表模板
     */
    public static final String EPML_BLANCEMODEL_TMPL_ENTITY = "epml_blancemodeltmpl";
    /**
     * 预制凭证模板
     */
    public static final String EPML_VOURCHERPOOL_TMPL_ENTITY = "epml_vcpool";
    /**
     * 预制余额模板
     */
    public static final String EPML_BLPOOL_TMPL_ENTITY = "epml_blpool";

    /**
     * 汇总报告
     */
    public static final String EPML_CHECKSUMRECORD_TMPL_ENTITY = "epml_chksum";

    /**
     * Template entity used as the parent form for check-detail report forms.
     */
    public static final String EPML_CHECKDETAILRECORD_TMPL_ENTITY = "epml_chkdetail";

    /**
     * 抵消规则运算结果表
     */
    public static final String EPML_ELIMRECORD_TMPL_ENTITY = "epml_elimrecord";

    /**
     * Business unit number given to every form that initCustomizedFormBuilder creates.
     */
    private static final String SIGN_BIZUNITNUM = "checkdynamic";

    /**
     * Table name prefixes; each builder appends the current millisecond count as digits when the
     * route has no table yet.
     */
    private static final String PREFIX_VOUCHERTABLE = "t_epm_vo";

    private static final String PREFIX_BALANCETABLE = "t_epm_bl";

    private static final String TABLE_CHECKSUM_TMP = "t_epm_chs";

    private static final String TABLE_CHECKDETAIL_TMP = "t_epm_chd";

    private static final String TABLE_ELIM_TMP = "t_epm_el";

    /**
     * Parent control keys that decide where addToFormBuilder places each added field on the form.
     */
    private static final String HEADFLEX = "headflex";
    private static final String LINEFLEX = "lineflex";
    private static final String ITFLEX = "itflex";
    private static final String DIMFLEX = "dimflex";
    private static final String MERGICFLEX = "mergicflex";


    /**
     * 单据模板模型类型
     */
    private static final String BASE_FORM_MODEL = "BaseFormModel";

    /**
     * Catalog id that buildMainModel sets on every data model it creates or updates.
     */
    private static final long TABLE_CATALOG = 5971290547399080892L;

    /**
     * The lock key includes the scene id, so two builds of the same scene never overlap; the wait
     * is 10 * 60 * 1000 = 600000 ms. Builders run in the order voucher, balance, elimination,
     * summary, detail. Each one mutates and saves the same route bean, so ids set by earlier
     * builders are already present when later ones save.
     */
    public static void buildSceneDataModel(long sceneId) {
        PlatUtil.tryDLock("buildSceneDataModel_" + sceneId, "buildSceneDataModel", false, 10 * 60 * 1000, dlcok -> {
            SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);
            // An enabled scene keeps its existing structures; nothing is rebuilt.
            if (sceneInfo.isEnable()) {
                return;
            }
            SceneRouteBean sceneRoute = CheckSceneServiceHelper.loadSceneRoute(sceneId);
            buildVoucherDataModel(sceneInfo, sceneRoute);
            buildBalanceDataModel(sceneInfo, sceneRoute);
            buildElimDataModel(sceneInfo, sceneRoute);
            buildSceneCheckSumReportModel(sceneInfo, sceneRoute);
            buildSceneCheckDetailReportModel(sceneInfo, sceneRoute);
        });
    }

    /**
     * Holds a per-scene lock like the build path. A null route means nothing was ever built, so
     * there is nothing to delete.
     */
    public static void delSceneDataModel(long sceneId) {
        PlatUtil.tryDLock("delSceneDataModel_" + sceneId, "delSceneDataModel", false, 10 * 60 * 1000, dlcok -> {
            SceneRouteBean routeBean;
            if ((routeBean = CheckSceneServiceHelper.loadSceneRoute(sceneId)) == null) {
                return;
            }
            // Only the five forms are removed here; the route record in epml_sceneroute is not
            // changed by this method.
            CustomizedFormBuilder.deleteCustomizedForm(routeBean.getVoucherModelRouteBean().getFormNum());
            CustomizedFormBuilder.deleteCustomizedForm(routeBean.getCheckSumReportFormRouteBean().getFormNum());
            CustomizedFormBuilder.deleteCustomizedForm(routeBean.getCheckDetailReportFormRouteBean().getFormNum());
            CustomizedFormBuilder.deleteCustomizedForm(routeBean.getBalanceModelRouteBean().getFormNum());
            CustomizedFormBuilder.deleteCustomizedForm(routeBean.getElimRouteBean().getFormNum());
        });
    }

    /**
     * 构建场景对账汇总报告模型
     */
    private static void buildSceneCheckSumReportModel(SceneInfo sceneInfo, SceneRouteBean sceneRoute) {
        // The EMPTYROUTE sentinel is swapped for a fresh bean so the setters below never write
        // into the shared static instance.
        if (MainModelRouteBean.EMPTYROUTE == sceneRoute.getCheckSumReportFormRouteBean()) {
            sceneRoute.setCheckSumReportFormRouteBean(new MainModelRouteBean());
        }
        MainModelRouteBean sumRouteBean = sceneRoute.getCheckSumReportFormRouteBean();
        // Names already stored on the route are kept, so a rebuild reuses the same form and table;
        // only first-time names get the timestamp suffix.
        String timeStr = String.valueOf(System.currentTimeMillis());
        if (StringUtils.isEmpty(sumRouteBean.getFormNum())) {
            sumRouteBean.setFormNum(EPML_CHECKSUMRECORD_TMPL_ENTITY + timeStr);
        }
        if (StringUtils.isEmpty(sumRouteBean.getTable())) {
            sumRouteBean.setTable(TABLE_CHECKSUM_TMP + timeStr);
        }

        // The model number and the physical table both take the route's table name.
        UserDataModel userDataModel = new UserDataModel();
        userDataModel.setName(String.format(ResManager.loadKDString("对账汇总报告数据模型(%s)", "CheckDDLServiceHelper_1", "epm-epml-business", new Object[0]), sceneInfo.getNumber()));
        userDataModel.setNumber(sumRouteBean.getTable());
        userDataModel.setTable(sumRouteBean.getTable());
        userDataModel.setLink(sceneRoute.getLink());
        userDataModel.setDataModelId(sumRouteBean.getDataModelId());
        String formName = String.format(ResManager.loadKDString("对账汇总报告(%s)", "CheckDDLServiceHelper_2", "epm-epml-business", new Object[0]), sceneInfo.getNumber());
        CustomizedFormBuilder customizedFormBuilder = getCustomizedFormBuilder(sumRouteBean.getFormNum(), formName, sumRouteBean.getTable(), EPML_CHECKSUMRECORD_TMPL_ENTITY);
        Map<String, Map<String, Object>> detailTableFields = new HashMap<>(16);
        // Collects column definitions from the template's eligible properties, keyed by alias.
        // "fid" becomes the primary-key column. Every other alias gets a typed column from
        // searchDbFieldDateType. Because computeIfAbsent keeps the first entry, later
        // addToFormBuilder calls cannot redefine a template column.
        initCustomizedField(EPML_CHECKSUMRECORD_TMPL_ENTITY, p -> detailTableFields.computeIfAbsent(p.getAlias(), a -> "fid".equalsIgnoreCase(p.getAlias()) ? buildFidFieldMap() : buildComlunFieldMap(searchDbFieldDateType(p.getPropertyType()), p.getAlias())));
        //附加凭证头的维度字段
        addToFormBuilder(DIMFLEX, sceneInfo.getVoucherModel().getHeadFieldMap().values(), customizedFormBuilder, detailTableFields);
        //附加凭证行的维度字段
        addToFormBuilder(DIMFLEX, sceneInfo.getVoucherModel().getLineFieldMap().values(), customizedFormBuilder, detailTableFields);
        //附加余额表的IT字段
        addToFormBuilder(DIMFLEX, sceneInfo.getBalanceModel().getItFieldMap().values(), customizedFormBuilder, detailTableFields);
        // The model must exist before deployMetadata, since the form is bound to the table. The
        // returned id and table are written back to the route so the next build extends this model
        // instead of creating another.
        Pair<Long, String> mainModel = buildMainModel(sumRouteBean.getDataModelId(), userDataModel, new ArrayList<>(detailTableFields.values()), BaseDataTableIndexEnum.getCheckRecordSumIndex());
        sumRouteBean.setDataModelId(mainModel.p1);
        sumRouteBean.setTable(mainModel.p2);
        customizedFormBuilder.deployMetadata();

        // Persists the route so the detail builder, which runs next, can read the summary form
        // number from the saved scene state.
        saveSceneRouteBean(sceneRoute);
    }

    /**
     * Null or empty keys are returned unchanged; otherwise "org" becomes "d_org".
     */
    public static String convertEntryFormName(String fieldKey) {
        if (StringUtils.isEmpty(fieldKey)) {
            return fieldKey;
        }
        return SIGN_ENTRYSUFFIX + fieldKey;
    }

    /**
     * Reads the deployed type of formNum and skips properties with no alias, entry collections and
     * reference-id primary keys. It passes each remaining property with its alias to the action. A
     * null action makes this a no-op.
     */
    public static void forEachAllTmpFormField(String formNum, BiConsumer<IDataEntityProperty, String> action) {
        if (action == null) {
            return;
        }
        DynamicObjectType dynamicProperty = DynUtils.getDynamicObjectType(formNum);
        dynamicProperty.getProperties().forEach(p -> {
            if (StringUtils.isEmpty(p.getAlias())) {
                return;
            }
            //去除分录：预留
            if (p instanceof DynamicCollectionProperty) {
                return;
            }

            if (p instanceof PKFieldProp) {
                if (((PKFieldProp) p).isRefId()) {
                    return;
                }
            }

            action.accept(p, p.getAlias());
        });
    }

    /**
     * Maps a property's Java type to the form field class to add. The ComboProp test is reached
     * only when the type matched none of the earlier checks. Anything left over becomes a text
     * field.
     */
    private static Class<? extends Field> searchFormFieldType(IDataEntityProperty p) {
        Class<?> propertyType = p.getPropertyType();
        if (propertyType == BigDecimal.class || propertyType == Double.class
                || propertyType == double.class) {
            return DecimalField.class;
        } else if (propertyType == Integer.class || propertyType == int.class
                || propertyType == Long.class || propertyType == long.class) {
            return BigIntField.class;
        } else if (propertyType == DynamicObject.class) {
            return BasedataField.class;
        } else if (propertyType == Date.class) {
            return DateTimeField.class;
        } else if (propertyType == Boolean.class || propertyType == boolean.class) {
            return CheckBoxField.class;
        } else if (p instanceof ComboProp) {
            return ComboField.class;
        } else {
            return TextField.class;
        }
    }

    /**
     * 构建场景对账明细报告表单
     */
    private static void buildSceneCheckDetailReportModel(SceneInfo sceneInfo, SceneRouteBean sceneRoute) {
        // Same sentinel replacement as in the summary builder, so the static EMPTYROUTE is never
        // mutated.
        if (MainModelRouteBean.EMPTYROUTE == sceneRoute.getCheckDetailReportFormRouteBean()) {
            sceneRoute.setCheckDetailReportFormRouteBean(new MainModelRouteBean());
        }
        MainModelRouteBean detailRouteBean = sceneRoute.getCheckDetailReportFormRouteBean();
        String timeStr = String.valueOf(System.currentTimeMillis());
        if (StringUtils.isEmpty(detailRouteBean.getFormNum())) {
            detailRouteBean.setFormNum(EPML_CHECKDETAILRECORD_TMPL_ENTITY + timeStr);
        }
        if (StringUtils.isEmpty(detailRouteBean.getTable())) {
            detailRouteBean.setTable(TABLE_CHECKDETAIL_TMP + timeStr);
        }

        UserDataModel userDataModel = new UserDataModel();
        userDataModel.setName(String.format(ResManager.loadKDString("对账明细报告数据模型(%s)", "CheckDDLServiceHelper_3", "epm-epml-business", new Object[0]), sceneInfo.getNumber()));
        userDataModel.setNumber(detailRouteBean.getTable());
        userDataModel.setTable(detailRouteBean.getTable());
        userDataModel.setLink(sceneRoute.getLink());
        userDataModel.setDataModelId(detailRouteBean.getDataModelId());
        String formName = String.format(ResManager.loadKDString("对账明细报告(%s)", "CheckDDLServiceHelper_4", "epm-epml-business", new Object[0]), sceneInfo.getNumber());
        CustomizedFormBuilder customizedFormBuilder = getCustomizedFormBuilder(detailRouteBean.getFormNum(), formName, detailRouteBean.getTable(), EPML_CHECKDETAILRECORD_TMPL_ENTITY);
        Map<String, Map<String, Object>> detailTableFields = new HashMap<>(16);
        initCustomizedField(EPML_CHECKDETAILRECORD_TMPL_ENTITY, p -> detailTableFields.computeIfAbsent(p.getAlias(), a -> "fid".equalsIgnoreCase(p.getAlias()) ? buildFidFieldMap() : buildComlunFieldMap(searchDbFieldDateType(p.getPropertyType()), p.getAlias())));
        //对账汇总报告
        customizedFormBuilder.addEntityField(BasedataField.class, "preflex", "mainrecord", ResManager.loadKDString("对账汇总报告", "CheckDDLServiceHelper_5", "epm-epml-business", new Object[0]),
                "fmainrecordid", sceneRoute.getCheckSumReportFormRouteBean().getFormNum());
        // The mainrecord basedata field above stores into fmainrecordid, which points at the
        // summary form. This adds the matching LONG column. It relies on the summary route having
        // been built and saved first.
        detailTableFields.computeIfAbsent("fmainrecordid", a -> buildComlunFieldMap(DbFieldDateTypeEnum.LONG, "fmainrecordid"));
        //附加凭证和余额表的字段
        addToFormBuilder(DIMFLEX, sceneInfo.getVoucherModel().getHeadFieldMap().values(), customizedFormBuilder, detailTableFields);
        addToFormBuilder(DIMFLEX, sceneInfo.getVoucherModel().getLineFieldMap().values(), customizedFormBuilder, detailTableFields);
        // Unlike the summary report, the detail report also carries the voucher IT fields.
        addToFormBuilder(DIMFLEX, sceneInfo.getVoucherModel().getItFieldMap().values(), customizedFormBuilder, detailTableFields);
        addToFormBuilder(DIMFLEX, sceneInfo.getBalanceModel().getItFieldMap().values(), customizedFormBuilder, detailTableFields);
        // Detail reports use the check-record index set; the summary report uses the sum index.
        Pair<Long, String> mainModel = buildMainModel(detailRouteBean.getDataModelId(), userDataModel, new ArrayList<>(detailTableFields.values()), BaseDataTableIndexEnum.getCheckRecordIndex());
        detailRouteBean.setDataModelId(mainModel.p1);
        detailRouteBean.setTable(mainModel.p2);
        customizedFormBuilder.deployMetadata();
        saveSceneRouteBean(sceneRoute);
        // After the detail form is deployed and the route saved, every eligible detail field is
        // added to the summary form under the "detail" entry, with its key prefixed "d_".
        syncDetailToSummaryFields(sceneRoute.getCheckDetailReportFormRouteBean(), sceneRoute.getCheckSumReportFormRouteBean(), "detail", p -> convertEntryFormName(p.getName()));
    }

    /**
     * Loads the target form's metadata and adds each eligible field of the source form as an entry
     * field under parentFieldKey, keyed by fieldKeyFunc, then deploys the target once at the end.
     * Source and target may be the same form, as in buildElimDataModel.
     */
    private static void syncDetailToSummaryFields(IFormRouteBean srcFromNum, IFormRouteBean tarFromNum, String parentFieldKey, Function<IDataEntityProperty, String> fieldKeyFunc) {
        //目标表单添加源表单的字段
        CustomizedFormBuilder customizedFormBuilder = CustomizedFormBuilder.loadFormModelMeta(tarFromNum.getFormNum());
        //添加分录分组
        forEachAllTmpFormField(srcFromNum.getFormNum(), (p, alias) -> {
            // Basedata-typed properties become text fields in the entry. The label is the zh_CN
            // display name, or the property name when there is none.
            Pair<FieldAp, Field> result = customizedFormBuilder.addEntryEntityField(p.getPropertyType() == DynamicObject.class ? TextField.class : searchFormFieldType(p), parentFieldKey, fieldKeyFunc.apply(p),
                    p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue_zh_CN(), "", p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null);
            // A null result means the builder added no field, so combo items are not copied.
            if (result == null) {
                return;
            }
            // Combo items are copied with index 0 for every item, keeping name, value, image key
            // and visibility.
            if (result.p2 instanceof ComboField && p instanceof ComboProp) {
                ((ComboField) result.p2).setItems(((ComboProp) p).getComboItems().stream().map(combo -> new ComboItem(0, combo.getName(), combo.getValue(), combo.getImageKey(), combo.isItemVisible())).collect(Collectors.toList()));
            }
        });
        customizedFormBuilder.deployMetadata();
    }

    /**
     * 构建场景凭证模型
     */
    private static void buildVoucherDataModel(SceneInfo sceneInfo, SceneRouteBean sceneRoute) {
        // Voucher structures exist only for DETAIL check types; other types leave the voucher
        // route as it was.
        if (sceneInfo.getCheckType() != CheckTypeEnum.DETAIL) {
            return;
        }
        if (MainModelRouteBean.EMPTYROUTE == sceneRoute.getVoucherModelRouteBean()) {
            sceneRoute.setVoucherModelRouteBean(new MainModelRouteBean());
        }
        String timeStr = String.valueOf(System.currentTimeMillis());
        MainModelRouteBean voucherModelRouteBean = sceneRoute.getVoucherModelRouteBean();
        if (StringUtils.isEmpty(voucherModelRouteBean.getFormNum())) {
            voucherModelRouteBean.setFormNum(EPML_VOURCHERPOOL_TMPL_ENTITY + timeStr);
        }
        if (StringUtils.isEmpty(voucherModelRouteBean.getTable())) {
            voucherModelRouteBean.setTable(PREFIX_VOUCHERTABLE + timeStr);
        }
        VoucherModel voucherModel = sceneInfo.getVoucherModel();
        voucherModel.setName(String.format(ResManager.loadKDString("对账预制凭证模型(%s)", "CheckDDLServiceHelper_6", "epm-epml-business", new Object[0]), sceneInfo.getNumber()));
        voucherModel.setNumber(voucherModelRouteBean.getTable());
        voucherModel.setTable(voucherModelRouteBean.getTable());
        voucherModel.setLink(sceneRoute.getLink());
        voucherModel.setDataModelId(voucherModelRouteBean.getDataModelId());

        // Passes null detail columns, so buildMainModel uses the "details" produced by the voucher
        // model's own genCreateMap.
        Pair<Long, String> mainModel = buildMainModel(voucherModel.getDataModelId(), voucherModel, null, BaseDataTableIndexEnum.getVoucherIndex());
        voucherModelRouteBean.setDataModelId(mainModel.p1);
        voucherModelRouteBean.setTable(mainModel.p2);

        //创建/更新单据
        CustomizedFormBuilder customizedFormBuilder = getCustomizedFormBuilder(voucherModelRouteBean.getFormNum(), voucherModel.getName(), voucherModelRouteBean.getTable(), EPML_VOUCHERMODEL_TMPL_ENTITY);
        // Used here only to drop repeated field keys across head, line and IT fields; these maps
        // are not sent to the model service.
        Map<String, Map<String, Object>> detailTableFields = new HashMap<>(16);
        //主表系统字段
        addToFormBuilder(HEADFLEX, sceneInfo.getVoucherModel().getHeadFieldMap().values(), customizedFormBuilder, detailTableFields);
        //分录系统字段
        addToFormBuilder(LINEFLEX, sceneInfo.getVoucherModel().getLineFieldMap().values(), customizedFormBuilder, detailTableFields);
        addToFormBuilder(ITFLEX, sceneInfo.getVoucherModel().getItFieldMap().values(), customizedFormBuilder, detailTableFields);
        customizedFormBuilder.deployMetadata();
        //保存数据路由属性
        saveSceneRouteBean(sceneRoute);
    }

    /**
     * 重置表索引
     */
    private static void resetTableIndexes(Map<String, Map<String, Object>> detailTableFields, BaseDataTableIndexEnum... tableIndexEnums) {
        // For each index set, every listed field present in the map gets the index name plus one
        // shared timestamp, its order among the fields found, and a non-unique flag. Example: keys
        // [a, b, c] with b absent gives a order 0 and c order 1. The maps are the same objects
        // held in the model's details list, so the change reaches the request.
        String timeStr = String.valueOf(System.currentTimeMillis());
        for (BaseDataTableIndexEnum tableIndexEnum : tableIndexEnums) {
            int i = 0;
            for (String fieldName : tableIndexEnum.getFieldKeys()) {
                Map<String, Object> fieldMap = detailTableFields.get(fieldName);
                if (fieldMap != null) {
                    fieldMap.put("idxname", tableIndexEnum.getIndexName() + timeStr);
                    fieldMap.put("idxord", i++);
                    fieldMap.put("isunique", "N");
                }
            }
        }
    }

    /**
     * 构建场景余额模型
     */
    private static void buildBalanceDataModel(SceneInfo sceneInfo, SceneRouteBean sceneRoute) {
        // Balance structures are built for every check type, unlike the voucher model.
        String timeStr = String.valueOf(System.currentTimeMillis());
        if (MainModelRouteBean.EMPTYROUTE == sceneRoute.getBalanceModelRouteBean()) {
            sceneRoute.setBalanceModelRouteBean(new MainModelRouteBean());
        }
        MainModelRouteBean balanceModelRouteBean = sceneRoute.getBalanceModelRouteBean();
        if (StringUtils.isEmpty(balanceModelRouteBean.getFormNum())) {
            balanceModelRouteBean.setFormNum(EPML_BLPOOL_TMPL_ENTITY + timeStr);
        }
        if (StringUtils.isEmpty(balanceModelRouteBean.getTable())) {
            balanceModelRouteBean.setTable(PREFIX_BALANCETABLE + timeStr);
        }
        BalanceModel balanceModel = sceneInfo.getBalanceModel();
        balanceModel.setName(String.format(ResManager.loadKDString("对账预制余额模型(%s)", "CheckDDLServiceHelper_7", "epm-epml-business", new Object[0]), sceneInfo.getNumber()));
        balanceModel.setNumber(balanceModelRouteBean.getTable());
        balanceModel.setTable(balanceModelRouteBean.getTable());
        balanceModel.setLink(sceneRoute.getLink());
        balanceModel.setDataModelId(balanceModelRouteBean.getDataModelId());

        // Like the voucher model, columns come from the balance model's own genCreateMap.
        Pair<Long, String> mainModel = buildMainModel(balanceModel.getDataModelId(), balanceModel, null, BaseDataTableIndexEnum.getBalanceIndex());
        balanceModelRouteBean.setDataModelId(mainModel.p1);
        balanceModelRouteBean.setTable(mainModel.p2);

        //创建/更新单据
        CustomizedFormBuilder customizedFormBuilder = getCustomizedFormBuilder(balanceModelRouteBean.getFormNum(), balanceModel.getName(), balanceModelRouteBean.getTable(), EPML_BLANCEMODEL_TMPL_ENTITY);
        Map<String, Map<String, Object>> detailTableFields = new HashMap<>(16);
        //维度和融合维度字段
        addToFormBuilder(DIMFLEX, balanceModel.getDimFieldMap().values(), customizedFormBuilder, detailTableFields);
        // Dimension, mergic and IT fields go under separate parent controls; a key already added
        // from an earlier group is skipped.
        addToFormBuilder(MERGICFLEX, balanceModel.getMergicFieldMap().values(), customizedFormBuilder, detailTableFields);
        //附加余额的IT字段
        addToFormBuilder(ITFLEX, balanceModel.getItFieldMap().values(), customizedFormBuilder, detailTableFields);
        customizedFormBuilder.deployMetadata();
        //保存数据路由属性
        saveSceneRouteBean(sceneRoute);
    }

    /**
     * 抵消规则运算结果表
     */
    private static void buildElimDataModel(SceneInfo sceneInfo, SceneRouteBean sceneRoute) {
        if (MainModelRouteBean.EMPTYROUTE == sceneRoute.getElimRouteBean()) {
            sceneRoute.setElimRouteBean(new MainModelRouteBean());
        }
        String timeStr = String.valueOf(System.currentTimeMillis());
        MainModelRouteBean elimRouteBean = sceneRoute.getElimRouteBean();
        if (StringUtils.isEmpty(elimRouteBean.getFormNum())) {
            elimRouteBean.setFormNum(EPML_ELIMRECORD_TMPL_ENTITY + timeStr);
        }
        if (StringUtils.isEmpty(elimRouteBean.getTable())) {
            elimRouteBean.setTable(TABLE_ELIM_TMP + timeStr);
        }

        Map<String, Map<String, Object>> detailTableFields = new HashMap<>(16);
        UserDataModel elimDataModel = new UserDataModel();
        elimDataModel.setName(String.format(ResManager.loadKDString("对账抵消数据模型(%s)", "CheckDDLServiceHelper_8", "epm-epml-business", new Object[0]), sceneInfo.getNumber()));
        elimDataModel.setNumber(elimRouteBean.getTable());
        elimDataModel.setTable(elimRouteBean.getTable());
        elimDataModel.setLink(sceneRoute.getLink());
        elimDataModel.setDataModelId(elimRouteBean.getDataModelId());
        // Template columns are collected first; a synced balance field with the same key is then
        // neither re-added to the form nor redefined as a column.
        initCustomizedField(EPML_ELIMRECORD_TMPL_ENTITY, p -> detailTableFields.computeIfAbsent(p.getAlias(), a -> "fid".equalsIgnoreCase(p.getAlias()) ? buildFidFieldMap() : buildComlunFieldMap(searchDbFieldDateType(p.getPropertyType()), p.getAlias())));

        //获取同步表的所有字段
        CustomizedFormBuilder customizedFormBuilder = getCustomizedFormBuilder(elimRouteBean.getFormNum(), elimDataModel.getName(), elimRouteBean.getTable(), EPML_ELIMRECORD_TMPL_ENTITY);
        // Adds the balance sync fields of this scene as dimension fields.
        addToFormBuilder(DIMFLEX, CheckElimServiceHelper.getBalanceSyncFields(sceneInfo.getPkId()).values(), customizedFormBuilder, detailTableFields);

        Pair<Long, String> mainModel = buildMainModel(elimRouteBean.getDataModelId(), elimDataModel, new ArrayList<>(detailTableFields.values()), BaseDataTableIndexEnum.getElimIndex());
        elimRouteBean.setDataModelId(mainModel.p1);
        elimRouteBean.setTable(mainModel.p2);
        customizedFormBuilder.deployMetadata();
        saveSceneRouteBean(sceneRoute);
        // Source and target are the same form, so the elimination form receives copies of its own
        // fields under its "detail" entry.
        syncDetailToSummaryFields(elimRouteBean, elimRouteBean, "detail", p -> convertEntryFormName(p.getName()));
    }

    /**
     * An existing form number loads the deployed metadata, then refreshes its name and database
     * route. Otherwise a new form is created from the template with the base form model type.
     */
    private static CustomizedFormBuilder getCustomizedFormBuilder(String formNumber, String formName, String tableName, String parentEntity) {
        CustomizedFormBuilder customizedFormBuilder;
        if (MetadataDao.checkNumber(formNumber)) {
            customizedFormBuilder = CustomizedFormBuilder.loadFormModelMeta(formNumber);
            customizedFormBuilder.setFormName(formName);
            customizedFormBuilder.setDbRoute("epm.epdm");
        } else {
            customizedFormBuilder = initCustomizedFormBuilder(parentEntity, BASE_FORM_MODEL, formNumber, formName, tableName);
        }
        return customizedFormBuilder;
    }

    /**
     * Skips "fid". Each new field key gets a form field and a column map. The form field is added
     * inside computeIfAbsent, so a key already in the map adds nothing. Example: "org" in both
     * head and line fields is added only with the head group.
     */
    private static void addToFormBuilder(String parentControlKey, Collection<kd.epm.epdm.business.check.model.ddl.Field> fields,
                                         CustomizedFormBuilder customizedFormBuilder,
                                         Map<String, Map<String, Object>> detailTableFields) {
        fields.forEach(field -> {
            //跳过主键字段
            if ("fid".equalsIgnoreCase(field.getField())) {
                return;
            }
            detailTableFields.computeIfAbsent(field.getField(), a -> {
                BaseDataFieldEnum baseDataField;
                //基础资料字段
                if ((baseDataField = BaseDataFieldEnum.getFieldByField(field.getField())) == null || StringUtils.isEmpty(baseDataField.getEntityName())) {
                    customizedFormBuilder.addEntityField(searchFormDataType(field.getDataType()), parentControlKey, field.getField(), field.getContent().getLocaleValue(), field.getField(), null);
                } else {
                    customizedFormBuilder.addEntityField(BasedataField.class, parentControlKey, field.getField(), field.getContent().getLocaleValue(), field.getField(), baseDataField.getEntityName());
                }
                return field.createMap();
            });
        });
    }

    /**
     * Reads the template's type from a fresh dynamic object and applies the same property filter
     * as forEachAllTmpFormField. A null consumer makes it a no-op.
     */
    private static void initCustomizedField(String template, Consumer<IDataEntityProperty> propertyConsumer) {
        if (propertyConsumer == null) {
            return;
        }
        DynamicObjectType dynamicProperty = BusinessDataServiceHelper.newDynamicObject(template).getDynamicObjectType();
        dynamicProperty.getProperties().forEach(p -> {
            if (StringUtils.isEmpty(p.getAlias())) {
                return;
            }
            //去除分录：预留
            if (p instanceof DynamicCollectionProperty) {
                return;
            }

            if (p instanceof PKFieldProp) {
                if (((PKFieldProp) p).isRefId()) {
                    return;
                }
            }

            propertyConsumer.accept(p);
        });
    }

    /**
     * Maps a data type code string to a form field class. Decimal and big-decimal codes both give
     * DecimalField, and integer and long codes both give BigIntField. Any unmatched code gives
     * TextField.
     */
    private static Class<? extends Field> searchFormDataType(String dataType) {
        if ("DynamicObject".equals(dataType)) {
            return BasedataField.class;
        } else if (DbFieldDateTypeEnum.BIGDECIMAL.getNumber().equals(dataType)
                || DbFieldDateTypeEnum.DECIMAL.getNumber().equals(dataType)) {
            return DecimalField.class;
        } else if (DbFieldDateTypeEnum.INTEGER.getNumber().equals(dataType)
                || DbFieldDateTypeEnum.LONG.getNumber().equals(dataType)) {
            return BigIntField.class;
        } else if (DbFieldDateTypeEnum.DATETIME.getNumber().equals(dataType)) {
            return DateTimeField.class;
        } else if (DbFieldDateTypeEnum.BOOLEAN.getNumber().equals(dataType)) {
            return CheckBoxField.class;
        } else {
            return TextField.class;
        }
    }


    /**
     * 构建实体表字段属性
     *
     * @param bizModelErTypeEnum 字段类型
     */
    private static Map<String, Object> buildComlunFieldMap(DbFieldDateTypeEnum bizModelErTypeEnum, String alias) {
        // Builds a non-required, non-primary column definition. Only VARCHAR gets a length (200);
        // other types carry none.
        Map<String, Object> comlunMap = new HashMap<>(16);
        comlunMap.put("field", alias);
        comlunMap.put("datatype", bizModelErTypeEnum.getNumber());
        comlunMap.put("required", "N");
        comlunMap.put("isprimary", "N");
        if (bizModelErTypeEnum == DbFieldDateTypeEnum.VARCHAR) {
            //固定200长度
            comlunMap.put("datalen", 200);
        }
        return comlunMap;
    }

    /**
     * 获取数据类型
     */
    private static DbFieldDateTypeEnum searchDbFieldDateType(Class<?> propertyType) {
        // Basedata values map to LONG columns. Any class not listed here maps to VARCHAR, which
        // buildComlunFieldMap then sizes at 200.
        if (propertyType == BigDecimal.class) {
            return DbFieldDateTypeEnum.BIGDECIMAL;
        } else if (propertyType == Integer.class) {
            return DbFieldDateTypeEnum.INTEGER;
        } else if (propertyType == DynamicObject.class) {
            return DbFieldDateTypeEnum.LONG;
        } else if (propertyType == Date.class) {
            return DbFieldDateTypeEnum.DATETIME;
        } else if (propertyType == Boolean.class) {
            return DbFieldDateTypeEnum.BOOLEAN;
        } else {
            return DbFieldDateTypeEnum.VARCHAR;
        }
    }

    /**
     * 构建主键ID
     */
    private static Map<String, Object> buildFidFieldMap() {
        // Primary-key column definition used for a template's "fid" alias; it is the only column
        // in this file marked isprimary "Y".
        Map<String, Object> mainId = new HashMap<>(16);
        mainId.put("field", ErTableColEnum.ID.getCode());
        mainId.put("content", ErTableColEnum.ID.getDesc());
        mainId.put("datatype", DbFieldDateTypeEnum.LONG.getNumber());
        mainId.put("datalen", 11);
        mainId.put("label", "3");
        mainId.put("showfields", ErTableColEnum.ID.getDesc());
        mainId.put("required", "N");
        mainId.put("isprimary", "Y");
        mainId.put("type", "Other");
        mainId.put("remark", ErTableColEnum.ID.getDesc());
        return mainId;
    }

    /**
     * 初始化单据公共属性
     */
    private static CustomizedFormBuilder initCustomizedFormBuilder(String parentFormNum, String formModelType, String formNum, String formName, String tableName) {
        // All properties are set before createNewMetadata. The parent form id is looked up from
        // the template number in form metadata.
        CustomizedFormBuilder formBuilderInfo = new CustomizedFormBuilder();
        formBuilderInfo.setFormNumber(formNum);
        formBuilderInfo.setFormName(formName);
        formBuilderInfo.setBizAppNum("epml");
        formBuilderInfo.setTableName(tableName);
        formBuilderInfo.setParentFormId(MetadataDao.getIdByNumber(parentFormNum, MetaCategory.Form));
        formBuilderInfo.setBizUnitNum(SIGN_BIZUNITNUM);
        formBuilderInfo.setDbRoute("epm.epdm");
        formBuilderInfo.setFormModelType(formModelType);
        formBuilderInfo.createNewMetadata();
        return formBuilderInfo;
    }

    /**
     * The lock only serializes saves on the same route object within this JVM. The save runs in a
     * new transaction, so it commits on its own even if the caller's transaction later rolls back.
     */
    static void saveSceneRouteBean(SceneRouteBean sceneRoute) {
        //同一路由对象的保存串行执行
        synchronized (sceneRoute) {
            PlatUtil.executeWithTXNew(tx -> {
                // All properties are loaded so that saving the object does not lose fields this
                // method does not set.
                Set<String> fields = DynUtils.getDynamicTypeProperties("epml_sceneroute");
                DynamicObject sceneInfoObj = BusinessDataServiceHelper.loadSingle("epml_sceneroute", String.join(",", fields)
                        , new QFBuilder("scene", "=", sceneRoute.getSceneId()).toArray());
                // A scene with no route record yet gets a new one.
                if (sceneInfoObj == null) {
                    sceneInfoObj = BusinessDataServiceHelper.newDynamicObject("epml_sceneroute");
                }
                sceneInfoObj.set("scene", sceneRoute.getSceneId());
                sceneInfoObj.set("link", sceneRoute.getLink());
                sceneInfoObj.set("dbroute", sceneRoute.getDbRoute());
                // The stored link and dbroute end up as the default link number and the configured
                // route key, because these two sets follow the route-bean values.
                sceneInfoObj.set("link", getDefaultLink().getString("number"));
                sceneInfoObj.set("dbroute", EPDMConstant.getDBRoute().getRouteKey());
                sceneInfoObj.set("vouchermodel", sceneRoute.getVoucherModelRouteBean().getDataModelId());
                sceneInfoObj.set("vouchertable", sceneRoute.getVoucherModelRouteBean().getTable());
                sceneInfoObj.set("voucherform", sceneRoute.getVoucherModelRouteBean().getFormNum());
                sceneInfoObj.set("balancemodel", sceneRoute.getBalanceModelRouteBean().getDataModelId());
                sceneInfoObj.set("balancetable", sceneRoute.getBalanceModelRouteBean().getTable());
                sceneInfoObj.set("balanceform", sceneRoute.getBalanceModelRouteBean().getFormNum());
                sceneInfoObj.set("elimmodel", sceneRoute.getElimRouteBean().getDataModelId());
                sceneInfoObj.set("elimreporttable", sceneRoute.getElimRouteBean().getTable());
                sceneInfoObj.set("elimreport", sceneRoute.getElimRouteBean().getFormNum());
                sceneInfoObj.set("checksummodel", sceneRoute.getCheckSumReportFormRouteBean().getDataModelId());
                sceneInfoObj.set("checksumreporttable", sceneRoute.getCheckSumReportFormRouteBean().getTable());
                sceneInfoObj.set("checksumreportform", sceneRoute.getCheckSumReportFormRouteBean().getFormNum());
                sceneInfoObj.set("checksumreporttable", sceneRoute.getCheckSumReportFormRouteBean().getTable());
                sceneInfoObj.set("checkdetailmodel", sceneRoute.getCheckDetailReportFormRouteBean().getDataModelId());
                sceneInfoObj.set("checkdetailreportform", sceneRoute.getCheckDetailReportFormRouteBean().getFormNum());
                sceneInfoObj.set("checkreportdetailtable", sceneRoute.getCheckDetailReportFormRouteBean().getTable());
                SaveServiceHelper.save(new DynamicObject[]{sceneInfoObj});
            });
        }
    }

    /**
     * 创建或修改业务模型
     */
    private static Pair<Long, String> buildMainModel(Long dataModelId, MainModel mainModel, List<Map<String, Object>> detailFields, BaseDataTableIndexEnum... tableIndexEnums) {
        // With no model there is nothing to build; callers would receive id 0 and a null table.
        if (mainModel == null) {
            return Pair.onePair(0L, null);
        }
        mainModel.setCatalog(TABLE_CATALOG);
        mainModel.setBiz("epm");
        mainModel.setAppId("epm");

        Map<String, Object> createMap = mainModel.genCreateMap();
        // Explicit columns replace the model's own "details". When null, the model's generated
        // details are kept and still get their indexes reset below.
        if (detailFields != null) {
            createMap.put("details", detailFields);
        }
        //重置索引
        detailFields = (List<Map<String, Object>>) createMap.get("details");
        if (detailFields != null) {
            // Keyed by column name; when a name repeats, the first map gets the index settings.
            resetTableIndexes(detailFields.stream().collect(Collectors.toMap(p -> (String) p.get("field"), p -> p, (p1, p2) -> p1)), tableIndexEnums);
        }

        // A new model is saved first. Only a successful response with a non-empty payload triggers
        // the iscReverse call. That call uses the configured link when there is one, otherwise the
        // default link.
        if (IDUtils.isNull(dataModelId)) {
            EPDMDataResponse<Map<String, Object>> response = CheckDDLServiceHelper.invokeMainModelBizService("save", createMap);
            if (response.isSuccess()) {
                dataModelId = IDUtils.toLong2(response.getData().get("id"));
                if (null != response.getData() && !response.getData().isEmpty()) {
                    DynamicObject link = EPDMConstant.getLink(null, false, true);
                    if (link == null) {
                        link = getDefaultLink();
                    }
                    //发布
                    CheckDDLServiceHelper.invokeMainModelBizService("iscReverse"
                            , MapInitHelper.ofMap("model", dataModelId, "link", link.getString("number")));
                }
            }
        } else {

            // For an existing model, only columns whose name is missing from the service's field
            // list are added; existing columns are not altered or removed. Collectors.toMap here
            // has no merge function, so a repeated field name in the response throws
            // IllegalStateException.
            EPDMDataResponse<List<Map<String, Object>>> queryResponse = CheckDDLServiceHelper.invokeMainModelBizService("fields", MapInitHelper.ofMap("model", dataModelId));
            Map<Object, Map<String, Object>> fieldMap = queryResponse.getData().parallelStream().collect(Collectors.toMap(p -> p.get("field"), p -> p));

            Map<String, Object> params = new HashMap<>();
            params.put("model", dataModelId);

            for (Map<String, Object> detail : detailFields) {
                if (!fieldMap.containsKey(detail.get("field"))) {
                    params.put("field", detail);
                    CheckDDLServiceHelper.invokeMainModelBizService("addField", params);
                }
            }
        }

        // The table comes from the model, which every caller set from the route's table.
        return Pair.onePair(dataModelId, mainModel.getTable());
    }

    /**
     * Shorthand for calling MainModelService through invokeEPDMDataBizService.
     */
    public static <T> EPDMDataResponse<T> invokeMainModelBizService(String methodName, Object... paras) {
        return invokeEPDMDataBizService("MainModelService", methodName, paras);
    }

    /**
     * Calls the epm/epdm business service. A null response or any code other than 200 becomes a
     * KDBizException. Its code is the response code, or 0 when the response is null. Its message
     * is the response message followed by the arguments in braces, for example "msg{[model, 1]}".
     */
    public static <T> EPDMDataResponse<T> invokeEPDMDataBizService(String serviceName, String methodName, Object... paras) {
        EPDMDataResponse<T> response = (EPDMDataResponse<T>) DispatchServiceHelper.invokeBizService("epm", "epdm",
                serviceName, methodName, paras);
        if (null == response || response.getCode() != 200)
            throw new KDBizException(new ErrorCode(String.valueOf(null != response ? response.getCode() : 0),
                    String.format("%s{%s}", null == response ? "" : response.getMessage(), Arrays.toString(paras))));
        return response;
    }

    /**
     * Cached per thread under a fixed key, so repeated calls in one thread share one object. The
     * object is built in memory and only its number is set, taken from the configured route key.
     */
    public static DynamicObject getDefaultLink() {
        return (DynamicObject) ThreadCache.get("getDefaultLink", () -> {
            String linkNumber = EPDMConstant.getDBRoute().getRouteKey();
            DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
            cfg.set("number", linkNumber);
            return cfg;

        });
    }

    /**
     * Always returns the fixed route name "epm".
     */
    public static String getDefaultDBRounte() {
        return "epm";
    }
}
