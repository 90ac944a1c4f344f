/*
 * Extends the balance computation with a "save as" step that copies each organization's aggregated
 * balance rows into a target data model table. initContext reads the plan's field mapping into
 * target/source maps, resolves the target table, and builds the ordered list of system columns.
 * setCustomParams packs all of this into a map that customParams attaches to every organization
 * bean. For each organization, customBusiness runs the base computation and then saveAsDataModel.
 * That method restores the state from the bean through initSaveAsParams. It then deletes older
 * copies from the target, groups the current-period balances by the mapped dimension fields, and
 * inserts them in batches of 1000.
 */
package kd.epm.epdm.business.balance;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.dataengine.computing.funcs.map.BalanceMapFunction;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;
import kd.epm.epdm.common.service.EPDMDBCommonService;
import kd.epm.epdm.common.service.EPDMDBService;

/**
 * 数据模型-另存为
 *
 */
public class SaveAsBalanceComputeService extends BalanceComputeService {

    /**
     * 目标模型字段-数据源字段
     */
    private LinkedHashMap<String, String> tarToSrcField;

    /**
     * 目标模型字段-固定值
     */
    private Map<String, Object> tarFixedValue;

    /**
     * 目标模型字段-字段类型
     */
    private Map<String, String> tarFieldsDataType;

    /**
     * 源字段-维度字段
     */
    private List<String> srcFieldsDims;

    /**
     * 源字段-类型
     * key:字段 value:iscx系统字段类型
     */
    private Map<String, String> srcFieldsDataType;

    /**
     * 目标数据模型物理表
     */
    private String tarDataModelTable;

    /**
     * 目标数据模型ID
     */
    private Long tarDataModelId;

    /**
     * 唯一ID字段
     */
    public String tarFieldsSystemPk;

    /**
     * 唯一ID字段-类型
     */
    public String tarFieldsSystemPkDataType;

    /**
     * 目标模型字段-系统必须
     */
    public static final List<String> tarFieldsSystemMust = Lists.newArrayList("fsourcetype", "fbatchno");

    /**
     * 目标模型字段-系统可选
     */
    private List<String> tarFieldsSystemOpt;

    /**
     * 目标模型字段-系统可选-SET
     */
    private Set<String> tarFieldsSystemOptSet;

    /**
     * 目标模型字段-系统，tarFieldsSystemMust & 主键 & tarFieldsSystemOpt
     */
    private List<String> tarFieldsSystem;

    /**
     * 另存为参数，传递给各组织计算
     */
    private Map<String, Object> customParams;

    /**
     * All state is filled later by initContext, or by initSaveAsParams from a bean's parameters.
     */
    protected SaveAsBalanceComputeService(BalanceComputeContext context) {
        super(context);
    }

    /**
     * Nothing is set up unless the plan has saveas enabled and has at least one mapping entry. In
     * that case customParams stays null and no save-as parameters reach the beans.
     */
    @Override
    public void initContext() {
        DynamicObjectCollection mappingEntries = plan.getDynamicObjectCollection("mapping_entries");
        if (plan.getBoolean("saveas") && CollectionUtils.isNotEmpty(mappingEntries)) {
            tarToSrcField = new LinkedHashMap<>(mappingEntries.size());
            tarFixedValue = new HashMap<>(mappingEntries.size());
            tarFieldsDataType = new HashMap<>(mappingEntries.size());
            srcFieldsDims = new ArrayList<>(mappingEntries.size());
            srcFieldsDataType = new HashMap<>(mappingEntries.size());

            for (DynamicObject mapping : mappingEntries) {
                DynamicObject tarCol = mapping.getDynamicObject("tar_column");
                DynamicObject srcCol = mapping.getDynamicObject("src_column");

                String tarField = tarCol.getString(EpdmDmPresetEnum.field.s());
                // A mapping without a source column has an empty source field and takes its value
                // from fixed_value alone.
                String srcField = null != srcCol ? srcCol.getString(EpdmDmPresetEnum.field.s()) : "";
                String fixedValue = mapping.getString("fixed_value");
                String tarDataType = DataModelFieldDataTypeEnum.iscxToEpdmType(tarCol.getString(EpdmDmPresetEnum.datatype.s()));

                tarFieldsDataType.put(tarField, tarDataType);
                // The fixed value is converted to the target type for every mapping, even ones
                // that also have a source column. The source column wins at insert time.
                tarFixedValue.put(tarField, EPDMImportSchemeHelper.conversionValue(fixedValue, 0l, tarDataType));
                if (null != srcCol) {
                    tarToSrcField.put(tarField, srcField);
                    // Only source fields labelled as dimensions become GROUP BY columns of the
                    // balance query.
                    if (DataModelPresetLabelEnum.DIM.getValue().equals(srcCol.getString(EpdmDmPresetEnum.label.s()))) {
                        srcFieldsDims.add(srcField);
                    }
                    srcFieldsDataType.put(srcField, srcCol.getString(EpdmDmPresetEnum.datatype.s()));
                }
            }

            // The target model is required here, since its primary key is cast to Long without a
            // null check.
            tarDataModelId = (Long) plan.getDynamicObject("tarmodel").getPkValue();
            tarDataModelTable = DataModelServiceHelper.get().queryDataModelTableName(tarDataModelId);

            // The shared static list is copied so that adding the key and optional columns never
            // changes it. Order matters: the must columns come first, then the key, then the
            // optional ones, matching the value order in setSystemFieldByTarDataModel.
            tarFieldsSystem = new ArrayList<>(tarFieldsSystemMust);
            // The two optional system columns are kept in this order; setSystemFieldByTarDataModel
            // fills fsourcesystem before fcollecttime.
            tarFieldsSystemOpt = Lists.newArrayList("fsourcesystem", "fcollecttime");

            DynamicObjectCollection allpresetfieldsDyns = BalanceComputeHelper.getAllTarModelFields(tarDataModelId);

            // The first field flagged as primary becomes the generated-ID column.
            DynamicObject pkid = allpresetfieldsDyns.stream().filter(e -> e.getBoolean(EpdmDmPresetEnum.isprimary.s())).findFirst().orElseGet(() -> {
                return null;
            });
            if (null != pkid) {
                initPkId(pkid.getString(EpdmDmPresetEnum.field.s()), pkid.getString(EpdmDmPresetEnum.datatype.s()));
            } else {
                //如果没维护主键，并且为系统预设模型，则主键默认为fid
                DataModelPresetEnum presetEnum = DataModelPresetEnum.getDataModelPreset(tarDataModelId);
                // With no flagged key and no preset model, no ID column is added and rows are
                // inserted without one.
                if (null != presetEnum) {
                    initPkId("fid", DataModelFieldDataTypeEnum.LONG.name().toLowerCase(Locale.ROOT));
                }
            }

            Set<String> allpresetfields = allpresetfieldsDyns.stream().map(e -> e.getString(EpdmDmPresetEnum.field.s()))
                    .collect(Collectors.toSet());
            // Optional system columns are written only if the target model actually defines them;
            // removeIf keeps their original order.
            tarFieldsSystemOpt.removeIf(e -> !allpresetfields.contains(e));
            tarFieldsSystemOptSet = new HashSet<>(tarFieldsSystemOpt);

            tarFieldsSystem.addAll(tarFieldsSystemOpt);

            // Must come last so the packed map holds the finished lists and maps.
            setCustomParams();
        }
    }

    @Override
    public Optional<String> customBusiness(BalanceComputeOrgBean orgBean, AtomicReference<EPMDBalanceConstant.ComputeStatus> statusRef, StringBuilder errInfo) {
        // The save-as step runs only after the base computation reports success, and only for
        // beans marked for it.
        Optional<String> result = super.customBusiness(orgBean, statusRef, errInfo);
        if (!isSuccess(statusRef.get())) {
            return result;
        }
        if (orgBean.isSaveAs()) {
            result = saveAsDataModel(orgBean);
            if (result.isPresent()) {
                // A save-as failure changes the organization's status to G and appends the message
                // to the shared error text.
                statusRef.set(EPMDBalanceConstant.ComputeStatus.G);
                errInfo.append(result.get()).append('\n');
            }
        }
        return result;
    }

    /**
     * 另存为
     *
     * @param orgBean
     * @return
     */
    protected Optional<String> saveAsDataModel(BalanceComputeOrgBean orgBean) {
        Optional<String> result = Optional.empty();
        // A null bean or one not marked for save-as returns an empty result and touches nothing.
        if (null == orgBean || !orgBean.isSaveAs()) {
            return result;
        }
        // State is reloaded from the bean's parameters, so this works on an instance whose
        // initContext did not build it.
        initSaveAsParams(orgBean);
        String orgNumber = orgBean.getOrgNumber();
        long start = System.currentTimeMillis();
        try {
            log.startWatch();
            log.info(String.format("saveAsDataModel start(period=%s,org=%s)", orgBean.getPeriod(), orgNumber));
            doSaveAsDataModel(orgBean);
            log.info(String.format("saveAsDataModel end(period=%s,org=%s)", orgBean.getPeriod(), orgNumber));
        } catch (Exception e) {
            log.error(String.format("saveAsDataModel error(period=%s,org=%s):", orgBean.getPeriod(), orgNumber), e);
            result = Optional.of(String.format("%s(period=%s,org=%s)", e.getMessage(), orgBean.getPeriod(), orgNumber));
        } finally {
            // The elapsed time is recorded on the bean whether the copy succeeded or failed.
            orgBean.setSaveAsTime(System.currentTimeMillis() - start);
        }

        return result;
    }

    /**
     * 另存为 数据模型
     *
     * @param orgBean
     */
    protected void doSaveAsDataModel(BalanceComputeOrgBean orgBean) {
        // An unresolved target table turns the copy into a no-op that still counts as success.
        if (StringUtils.isEmpty(tarDataModelTable)) {
            return;
        }

        //源维度字段
        List<String> dims = srcFieldsDims;

        //余额表
        String balanceTable = replaceBalanceTableName("t_epm_balance", orgBean.getBalanceTableName()).toLowerCase(Locale.ROOT);
        //当前期间过滤条件
        String where = orgBean.getBalanceWhereCurPeriod();

        // The dimension list doubles as the leading select columns and the GROUP BY list, so each
        // result row is one dimension combination.
        String dimSelects = String.join(",", dims);
        String selectsByGroup = dimSelects;
        // Each balance metric is summed under its own name, so row.get can read it by the plain
        // field name.
        selectsByGroup += "," + String.join(",", BalanceMapFunction.fields_balance_metric.stream().map(e2 -> "sum(" + e2 + ") as " + e2).collect(Collectors.toList()));
        // The B-key form of each metric is summed as well, under that key's name.
        selectsByGroup += "," + String.join(",", BalanceMapFunction.fields_balance_metric.stream().map(e2 -> "sum(" + BalanceMapFunction.getBKey(e2, true) + ") as " + BalanceMapFunction.getBKey(e2, true)).collect(Collectors.toList()));

        // Only rows of source type D in the current period are aggregated. The ClickHouse-specific
        // clause from getCKFinal is placed before the where text.
        String selectSql = "SELECT " + selectsByGroup + " FROM " + balanceTable + " " + getCKFinal(orgBean.isClickHouse()) + where + " and fsourcetype='" + EPMDBalanceConstant.SourceType.D.getCode() + "' " + " GROUP BY " + dimSelects;

        log.info("doSaveAsDataModel-selectSql:" + selectSql);

        List<Object[]> paramsList = new ArrayList<>(16);
        // Mapped target columns come from the data-type map's key order. The same list drives both
        // the column list and the value loop, so the two stay aligned.
        List<String> insertSelects = new ArrayList<>(tarFieldsDataType.keySet());
        List<String> insertSelectsBySql = new ArrayList<>(insertSelects);
        // System columns follow the mapped ones in the order built by initContext.
        insertSelectsBySql.addAll(tarFieldsSystem);

        String insertSql = "INSERT INTO " + tarDataModelTable + " (" + String.join(",", insertSelectsBySql) + ") VALUES(" + D.joinAsk(insertSelectsBySql.size()) + ")";

        EPDMDBCommonService tarDataModelService = EPDMDBService.get(tarDataModelId);

        // The balance where clause is rewritten onto target columns. It then removes rows of
        // source type F that belong to other batches, so rerunning replaces earlier copies but
        // keeps this batch's rows.
        String deleteSql = "delete from " + tarDataModelTable + " " + getTarModelDeleteWhere(where) + " and fbatchno<>? and fsourcetype=?";

        log.info("doSaveAsDataModel-deleteSql:" + deleteSql);
        tarDataModelService.executeDelete(deleteSql, new Object[]{IDUtils.toString(orgBean.getBatchno()), EPMDBalanceConstant.SourceType.F.getCode()});

        // Each insert row holds one value per mapped column plus one per system column.
        int insertSelectsSize = insertSelects.size() + tarFieldsSystem.size();
        int batchSize = 1000;

        try (DataSet dataSet = EPDMDBService.getBalance().queryDataSet("doSaveAsDataModel", selectSql)) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();

                Object[] newRow = new Object[insertSelectsSize];
                int index = 0;

                for (String select : insertSelects) {

                    Object value = null;

                    String srcField = tarToSrcField.get(select);
                    // Fields without a source mapping, including fixed-only ones, take their
                    // converted fixed value.
                    if (StringUtils.isEmpty(srcField)) {
                        value = tarFixedValue.get(select);
                    } else {
                        value = row.get(srcField);
                    }

                    newRow[index++] = value;
                }

                // index points just past the mapped values here, so the system values fill the
                // remaining slots.
                setSystemFieldByTarDataModel(newRow, index, orgBean);

                paramsList.add(newRow);
                // Inserts are flushed every 1000 rows; for example 2500 rows go out as 1000, 1000
                // and then 500 after the loop.
                if (paramsList.size() >= batchSize) {
                    tarDataModelService.executeInsert(insertSql, paramsList);
                    paramsList.clear();
                }
            }
        }

        // Flushes the last partial batch, which is skipped when the query returned no rows.
        if (CollectionUtils.isNotEmpty(paramsList)) {
            tarDataModelService.executeInsert(insertSql, paramsList);
        }
    }

    /**
     * 设置目标数据模型包含系统字段
     *
     * @param newRow
     * @param index
     * @param orgBean
     */
    protected void setSystemFieldByTarDataModel(Object[] newRow, int index, BalanceComputeOrgBean orgBean) {
        // Values must follow the order of tarFieldsSystem: source type F, batch number, the
        // optional key, fsourcesystem, then fcollecttime.
        newRow[index++] = EPMDBalanceConstant.SourceType.F.getCode();
        newRow[index++] = IDUtils.toString(orgBean.getBatchno());
        // A key column gets a freshly generated ID for each row, so repeated copies never reuse a
        // key.
        if (StringUtils.isNotEmpty(tarFieldsSystemPk)) {
            newRow[index++] = getIdValue(tarFieldsSystemPkDataType);
        }

        if (tarFieldsSystemOptSet.contains("fsourcesystem")) {
            newRow[index++] = AppTypeEnum.EPML.getAppNum();
        }
        if (tarFieldsSystemOptSet.contains("fcollecttime")) {
            newRow[index++] = new Date();
        }
    }

    /**
     * Must be called after tarFieldsSystem is created, because the key name is appended to it
     * right after the must columns.
     */
    protected void initPkId(String pkidkey, String datatype) {
        tarFieldsSystemPk = pkidkey;
        tarFieldsSystemPkDataType = datatype;
        tarFieldsSystem.add(tarFieldsSystemPk);
    }

    protected Object getIdValue(String datatype) {
        // varchar and string keys get a string ID; any other data type gets a Long ID.
        return !"varchar".equals(datatype) && !"string".equals(datatype) ? Long.valueOf(ID.genLongId()) : ID.genStringId();
    }

    @Override
    protected void customParams(BalanceComputeOrgBean bean) {
        // The bean's parameter map is created if missing, so other entries already on it are
        // preserved.
        Map<String, Object> params = bean.getCustomParams();
        if (null == params) {
            params = new HashMap<>(16);
            bean.setCustomParams(params);
        }
        params.put("SaveAsParams", customParams);
    }

    protected void setCustomParams() {
        // All save-as state goes into one map under the key SaveAsParams, which initSaveAsParams
        // reads back field by field.
        customParams = new HashMap<>(16);
        customParams.put("srcFieldsDims", srcFieldsDims);
        customParams.put("tarDataModelId", tarDataModelId);
        customParams.put("tarDataModelTable", tarDataModelTable);
        customParams.put("tarFieldsDataType", tarFieldsDataType);
        customParams.put("tarFieldsSystem", tarFieldsSystem);
        customParams.put("tarToSrcField", tarToSrcField);
        customParams.put("tarFixedValue", tarFixedValue);
        customParams.put("tarFieldsSystemPk", tarFieldsSystemPk);
        customParams.put("tarFieldsSystemPkDataType", tarFieldsSystemPkDataType);
        customParams.put("tarFieldsSystemOptSet", tarFieldsSystemOptSet);
    }

    protected void initSaveAsParams(BalanceComputeOrgBean orgBean) {
        // A bean without parameters or without SaveAsParams leaves the current fields as they are.
        customParams = null != orgBean.getCustomParams() ? (Map<String, Object>) orgBean.getCustomParams().get("SaveAsParams") : null;
        if (null != customParams && MapUtils.isNotEmpty(customParams)) {
            srcFieldsDims = (List<String>) customParams.get("srcFieldsDims");
            tarDataModelId = (Long) customParams.get("tarDataModelId");
            tarDataModelTable = (String) customParams.get("tarDataModelTable");
            tarFieldsDataType = (Map<String, String>) customParams.get("tarFieldsDataType");
            tarFieldsSystem = (List<String>) customParams.get("tarFieldsSystem");
            tarToSrcField = (LinkedHashMap<String, String>) customParams.get("tarToSrcField");
            tarFixedValue = (Map<String, Object>) customParams.get("tarFixedValue");
            tarFieldsSystemPk = (String) customParams.get("tarFieldsSystemPk");
            tarFieldsSystemPkDataType = (String) customParams.get("tarFieldsSystemPkDataType");
            tarFieldsSystemOptSet = (Set<String>) customParams.get("tarFieldsSystemOptSet");
        }
    }

    /**
     * 修改数据源余额表过滤条件到目标数据模型表
     *
     * @param where
     * @return
     */
    protected String getTarModelDeleteWhere(String where) {
        // Reverses the mapping so source filter fields can be renamed to target fields. When two
        // targets share a source, the first one encountered wins.
        Map<String, String> srcToTarField = tarToSrcField.entrySet().stream().collect(Collectors.toMap(e -> e.getValue(), e -> e.getKey(), (v1, v2) -> v1));
        // The text after the first "where" is parsed as the filter, so the passed clause must
        // contain a lower-case "where".
        QFilter filter = QFilter.of(where.split("where")[1], null);
        // Each condition node is visited and rewritten in place.
        QFBuilder.iterator(filter, f -> {
            String tarField = srcToTarField.get(f.getProperty());
            //如果目标数据模型不存在该字段，默认1=1
            if (StringUtils.isNotEmpty(tarField)) {
                f.__setProperty(tarField);
            } else {
                f.__setProperty("1");
                f.__setCP("=");
                f.__setValue(1);
            }
        });

        // The rewritten filter is returned as a new where clause, to which the caller appends its
        // batch and source-type conditions.
        return " where " + filter.toString();
    }
}
