/*
 * Collects the data-model field names and values needed to trace a balance row back to its
 * vouchers, and hands them to callbacks the caller supplies. Callers set callbacks and options
 * through the chained add methods, then call doAction once; any callback left unset stays a no-op.
 * doAction builds a map from each field to its preset flag and name, for both balance and voucher
 * fields, and reports the balance map first. It then either reads the balance row and queries
 * vouchers matching that row's entity, account, period, currency and shared dimensions, or, when
 * there is no balance ID, queries vouchers by the trace target filter. The voucher field map is
 * reported last, after all rows.
 */
package kd.epm.epdm.business.voucher;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.trace.TraceDataHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.function.IRunnable;
import kd.epm.epdm.common.service.EPDMDBService;
import kd.epm.epdm.common.util.DebugLogUtil;
import kd.epm.epdm.common.util.MetadataUtil;

public class EPDMVoucherSearchService {
    private static final Log log = LogFactory.getLog(EPDMVoucherSearchService.class);

    /**
     * No-op defaults for every callback, so doAction can invoke each one without a null check when
     * the caller never registered it.
     */
    private static final Consumer<Map<String, Tuple<Boolean, LocaleString>>> EMPTY_STRINGS_MAP_CONSUMER = fieldNames -> {
    };
    private static final BiConsumer<Collection<String>, DynamicObject> EMPTY_STRINGS_DYN_CONSUMER = (fields, row) -> {
    };
    private static final BiConsumer<String, Object> EMPTY_STR_OBJ_CONSUMER = (field, value) -> {
    };
    private static final IRunnable EMPTY_RUNNER = () -> {
    };
    /**
     * BALANCE 的 id
     */
    private final Object balanceId;
    /**
     * 要从 VOUCHER 默认取的值
     */
    private final Set<String> defaultVoucherFields;
    /**
     * 要从 BALANCE 默认取的值
     */
    private final Set<String> defaultBalanceFields;
    /**
     * Receives the voucher field map (field name to preset flag and display name); doAction
     * invokes it last, after all voucher rows.
     */
    private Consumer<Map<String, Tuple<Boolean, LocaleString>>> voucherFieldAndFieldNameConsumer;//操作：VOUCHER: {节点n:[预置, 名称]}
    /**
     * Called once per voucher row returned by the query, with the set of selected field names and
     * the row itself.
     */
    private BiConsumer<Collection<String>, DynamicObject> voucherRowAndRowFieldConsumer;
    /**
     * Called once per balance field with the value read from the balance row, before any voucher
     * query runs.
     */
    private BiConsumer<String, Object> balanceFieldAndValueConsumer;//操作：{节点n:value}
    private Consumer<Map<String, Tuple<Boolean, LocaleString>>> balanceFieldAndFieldNameConsumer;//操作：BALANCE:  [{节点n:[预置, 名称]}]
    /**
     * Run instead of the voucher query when any of the balance's entity, account, period or
     * currency values has empty text.
     */
    private IRunnable balanceErrorRunner;
    /**
     * Field aliases the caller wants traced. When it is non-empty, only non-preset dim fields
     * whose alias is a key here are added to the field maps. It also feeds the voucher filter used
     * when there is no balance ID.
     */
    private Map<String, Object> traceFieldValue;//操作：溯源目标
    /**
     * When true, doAction uses balanceDataByGroup instead of loading the balance by ID.
     */
    private boolean isGroupBy;
    private DynamicObject balanceDataByGroup;

    /**
     * A null balance ID becomes 0L and null field sets become empty. The sets are copied, so later
     * changes by the caller do not affect this instance.
     */
    public EPDMVoucherSearchService(Object balanceId, Set<String> defaultVoucherFields, Set<String> defaultBalanceFields) {
        voucherFieldAndFieldNameConsumer = EMPTY_STRINGS_MAP_CONSUMER;
        voucherRowAndRowFieldConsumer = EMPTY_STRINGS_DYN_CONSUMER;
        balanceFieldAndValueConsumer = EMPTY_STR_OBJ_CONSUMER;
        balanceFieldAndFieldNameConsumer = EMPTY_STRINGS_MAP_CONSUMER;
        balanceErrorRunner = EMPTY_RUNNER;

        this.balanceId = balanceId == null ? 0L : balanceId;
        this.defaultVoucherFields = defaultVoucherFields == null ? Collections.emptySet() : Sets.newHashSet(defaultVoucherFields);
        this.defaultBalanceFields = defaultBalanceFields == null ? Collections.emptySet() : Sets.newHashSet(defaultBalanceFields);
    }

    /**
     * 添加操作：VOUCHER: {节点n:[预置, 名称]}
     */
    public EPDMVoucherSearchService addVoucherFieldAndFieldNameConsumer(Consumer<Map<String, Tuple<Boolean, LocaleString>>> voucherFieldAndFieldNameConsumer) {
        // A null argument keeps the current callback, so a registered consumer or the no-op
        // default is never replaced by null; the other callback setters follow the same rule.
        this.voucherFieldAndFieldNameConsumer = voucherFieldAndFieldNameConsumer == null ?
                this.voucherFieldAndFieldNameConsumer :
                voucherFieldAndFieldNameConsumer;
        return this;
    }

    /**
     * 添加操作：VOUCHER: [{节点n:值}]
     */
    public EPDMVoucherSearchService addVoucherRowAndRowFieldConsumer(BiConsumer<Collection<String>, DynamicObject> voucherRowAndRowFieldConsumer) {
        this.voucherRowAndRowFieldConsumer = voucherRowAndRowFieldConsumer == null ?
                this.voucherRowAndRowFieldConsumer :
                voucherRowAndRowFieldConsumer;
        return this;
    }

    /**
     * 添加操作：{节点n:value}
     */
    public EPDMVoucherSearchService addBalanceFieldAndValueConsumer(BiConsumer<String, Object> balanceFieldAndValueConsumer) {
        this.balanceFieldAndValueConsumer = balanceFieldAndValueConsumer == null ?
                this.balanceFieldAndValueConsumer :
                balanceFieldAndValueConsumer;
        return this;
    }

    /**
     * 添加操作：BALANCE: [{节点n:[预置, 名称]}]
     */
    public EPDMVoucherSearchService addBalanceFieldAndFieldNameConsumer(Consumer<Map<String, Tuple<Boolean, LocaleString>>> balanceFieldAndFieldNameConsumer) {
        this.balanceFieldAndFieldNameConsumer = balanceFieldAndFieldNameConsumer == null ?
                this.balanceFieldAndFieldNameConsumer :
                balanceFieldAndFieldNameConsumer;
        return this;
    }

    public EPDMVoucherSearchService addBalanceErrorRunner(IRunnable balanceErrorRunner) {
        this.balanceErrorRunner = balanceErrorRunner == null ?
                this.balanceErrorRunner :
                balanceErrorRunner;
        return this;
    }

    /**
     * 添加操作：溯源目标
     */
    public EPDMVoucherSearchService addTraceFieldValue(Map<String, Object> traceFieldValue) {
        // Stored as given, with no copy and no null default; getPropertyNameMap reads it while
        // doAction runs.
        this.traceFieldValue = traceFieldValue;
        return this;
    }

    public EPDMVoucherSearchService addGroupBy(boolean isGroupBy) {
        this.isGroupBy = isGroupBy;
        return this;
    }

    public EPDMVoucherSearchService addBalanceDataByGroup(DynamicObject balanceDataByGroup) {
        this.balanceDataByGroup = balanceDataByGroup;
        return this;
    }

    /**
     * Runs the whole search once with the current configuration. Callbacks fire in this order:
     * balance field map, balance values, voucher rows, voucher field map. The balance-value step
     * only runs when the balance ID is set.
     */
    public void doAction() {
        //1.BALANCE 取 {节点n:[预置, 名称]}
        Map<String, Tuple<Boolean, LocaleString>> balancePresetMap = getPropertyNameMap(DataModelPresetEnum.T_EPM_BALANCE,
                "epdm_balance", defaultBalanceFields);

        //2.VOUCHER 取 {节点n:[预置, 名称]}，目标单据字段在 VOUCHER 取值
        Map<String, Tuple<Boolean, LocaleString>> voucherPresetMap = getPropertyNameMap(DataModelPresetEnum.T_EPM_VOUCHER,
                "epdm_voucherdesc", defaultVoucherFields);

        //传入参数：[VOUCHER 字段, BALANCE 字段]
        Map<String, String> voucherBalanceFieldMap = createVoucherBalanceFieldMap(balancePresetMap, voucherPresetMap);
        //1.BALANCE: 校验可回溯取出 BALANCE {节点n语义:[预置, 名称]}
        balanceFieldAndFieldNameConsumer.accept(balancePresetMap);

        // The branch depends on whether IDUtils treats the balance ID as set; the constructor
        // turns a null ID into 0L.
        if (IDUtils.isNotNull(IDUtils.toLong(balanceId))) {
            Set<String> selectFields = balancePresetMap.keySet();
            //2.BALANCE: 取 { 回溯取出 BALANCE 节点 n : 值 }
            DynamicObject dynamicObject = !isGroupBy ? EPMDBalanceServiceHelper.getBalanceById(balanceId, String.join(",", selectFields)) : balanceDataByGroup;
            for (String selectField : selectFields) {
                balanceFieldAndValueConsumer.accept(selectField, dynamicObject.get(selectField));
            }
            //3.VOUCHER: 取 [{ {VOUCHER节点n语义:值}, BALANCE 节点n语义 }]
            voucherExecuteQueryAndConsumeData(voucherBalanceFieldMap, dynamicObject);
        } else {
            // Without a balance row, only the voucher field map's keys are selected, and rows are
            // filtered by the trace target instead of by balance values.
            queryVoucharData(voucherPresetMap.keySet(),
                    TraceDataHelper.getTraceDataQfilter(traceFieldValue, "epdm_voucherdesc"));
        }

        //4.VOUCHER: { VOUCHER节点n语义:[预置, 名称]}
        voucherFieldAndFieldNameConsumer.accept(voucherPresetMap);
    }

    /**
     * 获取 BALANCE / VOUCHER 字段名称和预置值的数据
     *
     * @param presetEnum
     * @param formId
     * @param defaultVoucherFields
     * @return Map<BALANCE 字段名或 VOUCHER 字段名, Tuple<预置 ?= 0, 名称> 或 Tuple<预置 ?= 0, 名称>
     */
    private Map<String, Tuple<Boolean, LocaleString>> getPropertyNameMap(DataModelPresetEnum presetEnum, String formId,
                                                                         Set<String> defaultVoucherFields) {
        // The default-field set applies to whichever form is being mapped, balance or voucher.
        Map<String, Tuple<Boolean, LocaleString>> map = new HashMap<>(16);
        //BALANCE / VOUCHER 字段
        Multimap<String, EPDMDataModelPreset> preset = DataModelPresetHelper.queryPresetByFilter(qFilter -> qFilter.and("datamodel.number", "=", presetEnum.getNumber()));
        //BALANCE / VOUCHER: 别名 -> 字段名
        Map<String, String> aliasPropertyMap = MetadataUtil.getAliasToPropertyName(formId);
        // Each preset's field is uppercased to look up the form's property name. A preset is kept
        // when its property is in the default set, or when it is not preset, its property starts
        // with dim, and either the trace target is empty or it contains the preset's field.
        // Example: a non-preset field that maps to dim3, with an empty trace target, is kept as
        // dim3 to (false, its content).
        preset.forEach((key, dataModelPreset) -> {
            //节点
            String field = dataModelPreset.getField();
            //BALANCE / VOUCHER: 字段名
            String property = aliasPropertyMap.get(field.toUpperCase(Locale.ROOT));
            //BALANCE / VOUCHER: 预置 ?= 0
            boolean preSet = dataModelPreset.isPreSet();
            if (defaultVoucherFields.contains(property) ||
                    (!preSet && property.startsWith("dim") &&
                            (MapUtils.isEmpty(traceFieldValue) ||
                                    MapUtils.isNotEmpty(traceFieldValue) && traceFieldValue.containsKey(field)))) {
                map.put(property, Tuple.create(preSet, new LocaleString(dataModelPreset.getContent())));
            }
        });
        // {BALANCE / VOUCHER 字段名: [预置 ?= 0, 名称]}
        return map;
    }

    /**
     * 根据 balanceMap / voucherMap 生成 Map<VOUCHER 字段名,  BALANCE 字段名>
     * @param balanceMap Map<BALANCE 字段名, Tuple<预置 ?= 0, 名称>
     * @param voucherMap Map<VOUCHER 字段名, Tuple<预置 ?= 0, 名称>>
     * @return
     */
    private Map<String, String> createVoucherBalanceFieldMap(Map<String, Tuple<Boolean, LocaleString>> balanceMap,
                                                             Map<String, Tuple<Boolean, LocaleString>> voucherMap) {
        //[VOUCHER 字段, BALANCE 字段]
        Map<String, String> map = new HashMap<>(voucherMap.size());

        // Every voucher field starts mapped to null, which means it is only selected from vouchers
        // and never compared with a balance value.
        for (String voucherDimField : voucherMap.keySet()) {
            map.put(voucherDimField, null);
        }
        //[VOUCHER 字段, BALANCE 字段]
        map.put("orgrow", "entity");
        map.put("account", "account");
        map.put("periodrow", "period");
        map.put("currencystr", "currencystr");
        // Only dim1 to dim100 are paired, and only when both forms expose the same dim field. For
        // example, dim2 in both maps becomes dim2 to dim2, while dim5 on the voucher side only
        // stays mapped to null and is left out of the filter.
        for (int i = 1; i <= 100; i++) {
            String balanceDimField = "dim" + i;
            if (balanceMap.containsKey(balanceDimField) && voucherMap.containsKey(balanceDimField)) {
                map.put(balanceDimField, balanceDimField);
            }
        }

        return map;
    }

    /**
     * 执行 QUERY
     *
     * @param map Map<VOUCHER 字段名,  BALANCE 字段名>，如需取 VOUCHER 单据数据，BALANCE 字段名为 NULL
     * @param dy  BALANCE
     */
    private void voucherExecuteQueryAndConsumeData(Map<String, String> map, DynamicObject dy) {
        //VOUCHER: 需要 select_row 的字段
        Set<String> selectFields = map.keySet();
        //BALANCE: 参数
        Object valueOrg = dy.get(map.get("orgrow"));
        Object valueAccount = dy.get(map.get("account"));
        Object valuePeriod = dy.get(map.get("periodrow"));
        Object valueCurrency = dy.get(map.get("currencystr"));
        // Each of the four balance values is checked through its string form. If any is empty
        // text, the voucher query is skipped and balanceErrorRunner runs instead.
        if (!StringUtils.isEmpty(String.valueOf(valueOrg)) &&
                !StringUtils.isEmpty(String.valueOf(valueAccount)) &&
                !StringUtils.isEmpty(String.valueOf(valuePeriod)) &&
                !StringUtils.isEmpty(String.valueOf(valueCurrency))) {
            //VOUCHER: qFilter
            QFilter qFilterUser = new QFilter("orgrow", "=", valueOrg)
                    .and("account", "=", valueAccount)
                    .and("periodrow", "=", valuePeriod)
                    .and("currencystr", "=", valueCurrency);

            //加入维度字段
            for (int i = 1; i <= 100; i++) {
                //VOUCHER: 维度
                String voucherDimField = "dim" + i;
                //BALANCE
                String propertyName = map.get(voucherDimField);
                // Fields mapped to null have no balance counterpart and add no condition.
                if (null == propertyName) {
                    continue;
                }
                Object value = dy.get(propertyName);
                // A dim condition is added only when the balance value's text is neither empty nor
                // null in any letter case, so unset balance dims do not restrict the vouchers.
                if (StringUtils.isNotEmpty(String.valueOf(value)) && !"null".equalsIgnoreCase(String.valueOf(value))) {
                    qFilterUser.and(voucherDimField, "=", value);
                }
            }
            // The selected columns are all keys of the map: the four fixed voucher fields plus
            // every voucher field from the preset map.
            queryVoucharData(selectFields, qFilterUser);
        } else {
            balanceErrorRunner.run();
        }

    }

    /**
     * 执行查询，回调给 VOUCHER: [{节点n:值}] 赋值
     *
     * @param selectFields 需要 select_row 的字段
     * @param qFilterUser
     */
    private void queryVoucharData(Set<String> selectFields, QFilter qFilterUser) {
        //查询VOUCHER数据
        if(DebugLogUtil.isPrintSQL() && null != qFilterUser) {
            // The filter is logged only when SQL printing is enabled and the filter is not null.
            log.info("queryVoucharData qfilter:" + qFilterUser);
        }
        final DynamicObjectCollection dynamicObjects = EPDMDBService.getVoucher().query("epdm_voucherdesc", String.join(",", selectFields),
                new QFilter[]{qFilterUser});
        // Every row gets the same select-field set, so the row consumer can read each value by
        // those names.
        for (DynamicObject dynamicObject : dynamicObjects) {
            voucherRowAndRowFieldConsumer.accept(selectFields, dynamicObject);
        }
    }
}
