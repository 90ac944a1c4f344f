/*
 * Helpers for the voucher bill list: exporting it through ExportVoucherService, rewriting query
 * filters, registering extra row properties and filling loaded page rows with derived display
 * values. Org and period filters written against base data are turned into plain number filters by
 * querying the base data entity first, and voucherrows.id filters get numeric values. The
 * page-fill step writes into the account name, accounting and currency properties that
 * registerProperty adds to the row type, so it relies on that registration. Account names,
 * currencies and reference show names are collected across all rows, resolved in one batch each,
 * and written back by deferred Runnables.
 */
package kd.epm.epdm.business.voucher;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.util.MetadataUtil;

public class EPMDVoucherServiceHelper {

    /**
     * Filter property prefixes recognised by getBaseDataFilterEntityName; a filter such as
     * orgbasedata.number is rewritten to a filter on the org field.
     */
    public static final String ORG_FILTER = "orgbasedata";
    public static final String PERIOD_FILTER = "periodbasedata";

    public static final String VOUCHER_ROWS = "voucherrows.";
    public static final String VOUCHER_ROW_ACCOUNT = "voucherrows.account";

    private static final String VOUCHER_ROWS_ACCOUNTING = "voucherrows.accounting";

    private static final String VOUCHER_ROWS_ACCOUNT_NAME = "voucherrows.accountname";
    /**
     * Same prefix as VOUCHER_ROWS; a configured dimension name d is appended to it to form the row
     * field voucherrows.d.
     */
    public static final String VOUCHER_ROW_DIM = "voucherrows.";

    public static final String CURRENCY_STR = "voucherrows.currencystr";
    public static final String CURRENCY = "voucherrows.currency";



    /**
     * Row fields that convertRefField leaves untranslated, so the account column keeps its number
     * while its name goes into the separate accountname field.
     */
    public static final List<String> REF_IGNORE_LIST = Lists
            .newArrayList(VOUCHER_ROW_ACCOUNT);

    public static void addUserPresetToCol(List<IListColumn> listColumns) {
        DataModelPresetHelper.addUserPresetToCol(listColumns, DataModelPresetEnum.T_EPM_VOUCHER,
                6);
    }

    public static void export(BillList billList) {
        Collection<EPDMDataModelPreset> dataModelPresetsLineDim = DataModelPresetHelper.getDataModelPresetsLineDim();
        // Keyed by preset field (the "f" + dimension form used below); if two presets share a
        // field, the first is kept instead of toMap throwing.
        Map<String, EPDMDataModelPreset> dimToPreset = dataModelPresetsLineDim.stream()
                .collect(Collectors.toMap(EPDMDataModelPreset::getField, a -> a, (v1, v2) -> v1));
        Set<String> dimSetting = DataModelPresetHelper.getDimSetting();
        Map<String, IDataEntityProperty> aliasToProperty = MetadataUtil.getAliasToProperty("epdm_voucherdesc");

        // Anonymous subclass so that every call to dealCommonBaseDataFilter first runs the
        // service's own handling and then rewrites the org and period base-data filters in place.
        ExportBillListService service = new ExportVoucherService(billList, ResManager.loadKDString("凭证导出", "EPMDVoucherServiceHelper_1", "epm-epml-business")) {

            @Override
            public void dealCommonBaseDataFilter() {
                super.dealCommonBaseDataFilter();
                EPMDVoucherServiceHelper.dealCommonBaseDataFilter(filters.toArray(new QFilter[0]));
            }
        };
        // Called here so the filters are rewritten before the permission filter is added and
        // queryData runs.
        service.dealCommonBaseDataFilter();
        for (String alias : dimToPreset.keySet()) {
            // Aliases are stored upper-case, so the lookup upper-cases with Locale.ROOT to avoid
            // locale-specific case rules.
            IDataEntityProperty property = aliasToProperty.get(alias.toUpperCase(Locale.ROOT));
            String name = property.getName();
            service.addSelectFields(name);
        }


        // Account names are resolved per batch: unseen numbers and their cell setters are queued
        // here, and accNumberNameMap serves as a cache that persists across batches.
        List<String> accNumbers = new LinkedList<>();
        List<Runnable> setAccName = new LinkedList<>();
        Map<String, String> accNumberNameMap = new HashMap<>(16);
        service.addUserActions("accountname", (row, cell) -> {
            String accNumber = row.getString("account");
            if (!accNumberNameMap.containsKey(accNumber)) {
                accNumbers.add(accNumber);
                // When the deferred setter runs, putIfAbsent returns the name already in the map;
                // for a number that has no name it stores null, so later rows take the else branch
                // and the number is not queued again.
                setAccName.add(() -> cell.setCellValue(accNumberNameMap.putIfAbsent(accNumber, null)));
            } else {
                cell.setCellValue(accNumberNameMap.get(accNumber));
            }
        });
        // Builds a comma-joined "content:value" summary of the configured dimensions; with a
        // preset for field fdept whose content is Dept and a row value D1, the cell reads Dept:D1.
        service.addUserActions("accounting", (row, cell) -> {
            StringJoiner joiner = new StringJoiner(",");
            for (String propertyName : dimSetting) {
                String key = "f" + propertyName;
                EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get(key);
                if (epdmDataModelPreset == null) {
                    continue;
                }
                String name = epdmDataModelPreset.getContent();
                String value = row.getString(propertyName);
                // A dimension for which noPermFieldDeal returns true is left out of the summary
                // even when it has a value.
                if (service.noPermFieldDeal(propertyName, null)) {
                    continue;
                }
                if (null != value) {
                    joiner.add(name + ":" + value);
                }
            }
            cell.setCellValue(joiner.toString());
        });
        EntityType entityType = billList.getEntityType();
        DataEntityPropertyCollection properties = entityType.getProperties();
        // Each combo field is exported as its item's localized name rather than its stored value;
        // the value-to-name map is built once per property, not per row.
        properties.stream().filter(property -> property instanceof ComboProp)
                .map(ComboProp.class::cast).forEach(p -> {
                    Map<String, String> collect = p.getComboItems().stream().collect(
                            Collectors.toMap(ValueMapItem::getValue, i -> i.getName().getLocaleValue())
                    );
                    IDataEntityProperty property = aliasToProperty.get(p.getAlias().toUpperCase(Locale.ROOT));
                    String colNumber = property.getName();
                    // A stored value that matches no combo item gives a null cell value.
                    service.addUserActions(p.getName(), (row, cell) ->
                            cell.setCellValue(collect.get(row.getString(colNumber)))
                    );
                });

        BillListServicePermHelper.setPermQfilter(service, DataModelPresetEnum.T_EPM_VOUCHER);
        // Runs the batched account-name lookup and the queued setters, then empties the queues so
        // the next batch starts fresh while the name cache is kept.
        service.queryData(() -> {
            DataModelPresetHelper.queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_VOUCHER, accNumberNameMap, accNumbers, setAccName);
            // 清空缓存
            accNumbers.clear();
            setAccName.clear();
        });

        service.export();
    }

    /**
     * Passes each filter to QFBuilder.iterator, using the single-filter overload below as the
     * visitor.
     */
    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        for (QFilter e : filters) {
            QFBuilder.iterator(e, EPMDVoucherServiceHelper::dealCommonBaseDataFilter);

        }
    }

    /**
     * Rewrites an org or period base-data filter in place into a filter on the plain field
     * compared with base-data numbers; filters whose property has neither prefix are left
     * unchanged.
     */
    public static void dealCommonBaseDataFilter(QFilter filter) {
        String property = filter.getProperty();
        String filterCP = filter.getCP();
        String entityName = getBaseDataFilterEntityName(property);
        if (StringUtils.isNotEmpty(entityName)) {
            Object value = filter.getValue();
            BillEntityType dataEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(entityName);
            String billNo = dataEntityType.getBillNo();
            DynamicObjectCollection query;
            // A property ending in .id is matched on the base data primary key; any other property
            // is matched on the bill number, with the original operator and value in both cases.
            if (property.endsWith(".id")) {
                query = QueryServiceHelper.query(entityName, billNo, new QFilter[]{new QFilter(dataEntityType.getPrimaryKey().getName(), filterCP, value)});
            } else {
                query = QueryServiceHelper.query(entityName, billNo, new QFilter[]{new QFilter(billNo, filterCP, value)});
            }
            // No matching base data: the filter becomes 1 = 0, which matches nothing, so the query
            // returns no rows.
            if (query.isEmpty()) {
                filter.__setProperty("1");
                filter.__setCP("=");
                filter.__setValue(0);
            } else {
                List<Object> list = query.stream().map(dy -> dy.get(billNo)).collect(Collectors.toList());
                //清除.basedata
                int base = property.indexOf("basedata");
                // Cuts the property at "basedata": orgbasedata.id becomes org and
                // periodbasedata.number becomes period.
                filter.__setProperty(property.substring(0, base));

                //还原值/集合
                Object v = "in".equalsIgnoreCase(filter.getCP()) ? list : list.get(0);
                filter.__setValue(v);
            }
        }
    }

    /**
     * Returns "" for a property with neither prefix, which the caller treats as "not a base-data
     * filter".
     */
    public static String getBaseDataFilterEntityName(String property) {
        String entityName = "";
        if (property.startsWith(ORG_FILTER)) {
            entityName = DataModelPresetHelper
                    .getColumnEntityType(DataModelPresetEnum.T_EPM_VOUCHER, "fentity", "bos_org");
        } else if (property.startsWith(PERIOD_FILTER)) {
            entityName = DataModelPresetHelper
                    .getColumnEntityType(DataModelPresetEnum.T_EPM_VOUCHER, "fperiod", "bd_period");
        }
        return entityName;
    }

    /**
     * 处理查询条件 The factors of fetching data (凭证分录.id），默认是String类型
     */
    public static void dealVoucherrowsFilter(QFilter[] filters) {
        for (QFilter e : filters) {
            // Only filters on voucherrows.id are changed; the value arrives as text and is
            // converted to long.
            QFBuilder.iterator(e, filter -> {
                if ((VOUCHER_ROWS + "id").equals(filter.getProperty())) {
                    Object value = filter.getValue();
                    if (value instanceof String) {
                        filter.__setValue(Long.parseLong((String) value));
                    } else if (null != value && value.getClass().isArray()
                            && value.getClass().getComponentType() == Object.class) {
                        Object[] arr = (Object[]) value;
                        long[] newValue = new long[arr.length];
                        for (int i = 0; i < arr.length; i++) {
                            newValue[i] = Long.parseLong((String) arr[i]);
                        }
                        filter.__setValue(newValue);
                    }
                }
            });
        }
    }


    /**
     * Adds the derived accounting and account name properties, the dimension and currency
     * properties to the row type, and returns the select-field list extended to match.
     */
    public static String registerProperty(DynamicObjectType dt, String selectFields) {
        StringBuilder selectFieldsFinal = new StringBuilder(selectFields);

        dt.registerSimpleProperty(new DynamicSimpleProperty(VOUCHER_ROWS_ACCOUNTING, String.class, null));
        dt.registerSimpleProperty(new DynamicSimpleProperty(VOUCHER_ROWS_ACCOUNT_NAME, String.class, null));

        Set<String> dimSetting = DataModelPresetHelper.getDimSetting();
        for (String dim : dimSetting) {
            //重复字段的处理
            String dimRow = VOUCHER_ROW_DIM + dim;
            // Each dimension field is appended to the select list, but its property is registered
            // only when the incoming list does not already contain its name.
            selectFieldsFinal.append(",").append(dimRow);
            if (selectFields.contains(dimRow)) {
                continue;
            }
            dt.registerSimpleProperty(new DynamicSimpleProperty(dimRow, String.class, null));
        }
        //凭证必带字段
        dt.registerProperty(VOUCHER_ROWS + "basecurrencybasedata", DynamicObject.class, null, false);
        DataEntityPropertyCollection properties = dt.getProperties();
        // registerDefault reads this collection after the registrations above, so accountname,
        // which was just registered, is not appended a second time.
        registerDefault(dt, selectFieldsFinal, properties, "voucherrows.account", "voucherrows.accountname", "voucherrows.basecurrency",
                CURRENCY_STR, CURRENCY);
        return selectFieldsFinal.toString();
    }

    /**
     * For each key not yet a property of the type, appends it to the select list and registers it
     * as a String property; keys already present are left alone.
     */
    private static void registerDefault(DynamicObjectType dt, StringBuilder selectFieldsFinal, DataEntityPropertyCollection properties, String... defaultKeys) {
        for (String defaultKey : defaultKeys) {
            if (!properties.containsKey(defaultKey)) {
                selectFieldsFinal.append(",").append(defaultKey);
                dt.registerSimpleProperty(new DynamicSimpleProperty(defaultKey, String.class, null));
            }
        }
    }

    /**
     * Fills each loaded row's account name, currency objects and accounting summary; lookups are
     * batched for the whole page rather than made per row.
     */
    public static void dealAccountNameAndAccountingToDy(DynamicObjectCollection pageData, IFormView formView) {
        List<String> accList = new ArrayList<>(pageData.size());
        List<Runnable> setAccNameFunc = new ArrayList<>(pageData.size());
        Map<String, String> map = new HashMap<>(16);

        Set<String> currencyList = new HashSet<>(pageData.size());
        List<Runnable> setCurrencyFunc = new ArrayList<>(pageData.size());
        Map<String, DynamicObject> numberDynamicMap = new HashMap<>(16);

        for (DynamicObject pageDatum : pageData) {
            final String accNumber = pageDatum.getString(VOUCHER_ROW_ACCOUNT);
            accList.add(accNumber);
            // The Runnable reads the map only when it is run, after the batch query has filled it.
            setAccNameFunc.add(() -> pageDatum.set(VOUCHER_ROWS_ACCOUNT_NAME, map.get(accNumber)));

            String baseCurNumberStr = pageDatum.getString("voucherrows.basecurrency");
            // Empty currency strings are skipped, so those rows keep no currency object; the
            // HashSet queries each currency number only once.
            if (StringUtils.isNotEmpty(baseCurNumberStr)) {
                currencyList.add(baseCurNumberStr);
                setCurrencyFunc.add(() -> pageDatum.set("voucherrows.basecurrencybasedata", numberDynamicMap.get(baseCurNumberStr)));
            }

            String curNumberStr = pageDatum.getString(CURRENCY_STR);
            if (StringUtils.isNotEmpty(curNumberStr)) {
                currencyList.add(curNumberStr);
                setCurrencyFunc.add(() -> pageDatum.set("voucherrows.currency", numberDynamicMap.get(curNumberStr)));
            }
        }
        DataModelPresetHelper.queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_VOUCHER, map, accList, setAccNameFunc);
        DataModelPresetHelper.queryCurrencyAccNumberIdMapThenDoAction2(numberDynamicMap, currencyList, setCurrencyFunc);

        Collection<EPDMDataModelPreset> refCollection = DataModelPresetHelper.getDataModelRefPresetByEnum(DataModelPresetEnum.T_EPM_VOUCHER);
        Map<String, EPDMDataModelPreset> dimToPreset = refCollection.stream()
                .collect(Collectors.toMap(EPDMDataModelPreset::getField, a -> a, (v1, v2) -> v1));
        Set<String> dimSetting = DataModelPresetHelper.getDimSetting();

        // Dimensions already shown as their own visible columns are later left out of the
        // accounting summary.
        BillList bill = (BillList) formView.getControl("billlistap");
        List<IListColumn> showListColumns = bill.getShowListColumns();
        // Only columns whose getUserVisible() value is odd are kept in the set of shown columns.
        showListColumns.removeIf(c -> c.getUserVisible() % 2 == 0);
        Set<String> showColumnSet = showListColumns.stream().map(f -> f.getFieldName()).collect(Collectors.toSet());
        // Order matters: literal "null" strings become empty first, so convertRefField skips them,
        // and references are translated before dealAccounting copies the show names into the
        // summary.
        filterNullStr(pageData);
        convertRefField(dimToPreset, pageData);

        for (DynamicObject pageDatum : pageData) {
            dealAccounting(dimSetting, pageDatum, dimToPreset, showColumnSet);
        }
    }

    /**
     * 过滤字符串"null"
     */
    private static void filterNullStr(DynamicObjectCollection pageData) {
        // Every property of the row type is checked, including the ones added by registerProperty.
        DataEntityPropertyCollection entityProperties = pageData.getDynamicObjectType().getProperties();
        for (DynamicObject dynamicObject : pageData) {
            for (IDataEntityProperty property : entityProperties) {
                String fieldVal = D.s(dynamicObject.getString(property));
                if ("null".equals(fieldVal)) {
                    dynamicObject.set(property, "");
                }
            }
        }
    }

    /**
     * 翻译非文本型参考字段
     */
    private static void convertRefField(Map<String, EPDMDataModelPreset> dimToPreset, DynamicObjectCollection pageData) {
        // Maps each row property name to its alias, which is then used as the key into
        // dimToPreset.
        Map<String, String> dbFieldMapping = MetadataUtil.getPropertyToAlias("epdm_voucher");
        DataEntityPropertyCollection entityProperties = pageData.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : entityProperties) {
            if (REF_IGNORE_LIST.contains(property.getName())) {
                continue;
            }
            EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get(dbFieldMapping.get(property.getName()));
            if (epdmDataModelPreset == null) {
                continue;
            }
            // Distinct non-empty values of one column are collected so each reference column needs
            // one lookup for the whole page.
            Set<String> valueList = new HashSet<>(10);
            for (DynamicObject pageDatum : pageData) {
                if (StringUtils.isNotEmpty(pageDatum.getString(property.getName()))) {
                    valueList.add(pageDatum.getString(property.getName()));
                }
            }
            Map<String, String> showNameMap = DataModelPresetHelper.qryRefShowNameMulti(epdmDataModelPreset, valueList);
            if (showNameMap.isEmpty()) {
                continue;
            }
            // Values missing from the returned map keep their original text.
            for (DynamicObject pageDatum : pageData) {
                if (showNameMap.containsKey(pageDatum.getString(property.getName()))) {
                    pageDatum.set(property.getName(), showNameMap.get(pageDatum.getString(property.getName())));
                }
            }

        }
    }

    /**
     * 填充核算维度
     */
    private static void dealAccounting(Set<String> dimSetting, DynamicObject pageDatum,
                                       Map<String, EPDMDataModelPreset> dimToPreset,
                                       Set<String> showColumnSet) {
        // Joins with ";" here, whereas the export summary uses ",".
        StringJoiner joiner = new StringJoiner(";");
        DataEntityPropertyCollection properties = pageDatum.getDataEntityType().getProperties();

        for (String propertyName : dimSetting) {
            // Skips dimensions the row type does not carry and ones shown as their own column;
            // e.g. with dept shown and proj valued P1 under preset content Project, the result is
            // Project:P1.
            if (!properties.containsKey(VOUCHER_ROW_DIM + propertyName)
                    || showColumnSet.contains(VOUCHER_ROW_DIM + propertyName)) {
                continue;
            }

            String showName = pageDatum.getString(VOUCHER_ROW_DIM + propertyName);
            // Empty values are left out; a dimension with no preset is added as its bare value
            // without a label.
            if (StringUtils.isNotEmpty(showName)) {
                if (dimToPreset.containsKey("f" + propertyName)) {
                    EPDMDataModelPreset preset = dimToPreset.get("f" + propertyName);
                    showName = preset.getContent() + ":" + showName;
                }
                joiner.add(showName);
            }
        }
        // A row with no dimension values gets an empty string.
        pageDatum.set("voucherrows.accounting", joiner.toString());
    }

    /**
     * 常量类，不可以实例化和继承。
     */
    private EPMDVoucherServiceHelper() {
        // Throwing here also stops instantiation through reflection, not only through a normal
        // call.
        String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "EPMDVoucherServiceHelper_2", "epm-epml-business"), getClass().getName());
        throw new IllegalStateException(msg);
    }

    /**
     * 按钮和其对应的提示信息
     */
    public enum ButtonEnum {

        /**
         * 保存
         */
        SAVE(new MultiLangEnumBridge("保存", "EPMDVoucherServiceHelper_3", "epm-epml-business"),
                new MultiLangEnumBridge("%1$s保存成功。", "EPMDVoucherServiceHelper_4", "epm-epml-business")),

        /**
         * 提交
         */
        SUBMIT(new MultiLangEnumBridge("提交", "EPMDVoucherServiceHelper_5", "epm-epml-business"),
                new MultiLangEnumBridge("%1$s提交成功。", "EPMDVoucherServiceHelper_6", "epm-epml-business")),

        /**
         * 驳回
         */
        REJECT(new MultiLangEnumBridge("驳回", "EPMDVoucherServiceHelper_7", "epm-epml-business"),
                new MultiLangEnumBridge("%1$s驳回成功。", "EPMDVoucherServiceHelper_8", "epm-epml-business")),

        /**
         * 反过账
         */
        REPOSTING(new MultiLangEnumBridge("反过账", "EPMDVoucherServiceHelper_9", "epm-epml-business"),
                new MultiLangEnumBridge("%1$s反过账成功。", "EPMDVoucherServiceHelper_10", "epm-epml-business")),

        /**
         * 过账
         */
        POSTING(new MultiLangEnumBridge("过账", "EPMDVoucherServiceHelper_11", "epm-epml-business"),
                new MultiLangEnumBridge("%1$s过账成功。", "EPMDVoucherServiceHelper_12", "epm-epml-business"));

        /**
         * Button label and success message, each resolved to the current language only when
         * requested; the message holds a %1$s placeholder.
         */
        private final MultiLangEnumBridge buttonName;
        private final MultiLangEnumBridge successTip;

        ButtonEnum(MultiLangEnumBridge buttonName, MultiLangEnumBridge successTip) {
            this.buttonName = buttonName;
            this.successTip = successTip;
        }

        public String getButtonName() {
            // Returns the text in the current locale at the time of the call.
            return buttonName.getLocaleString().getLocaleValue();
        }

        /**
         * Returns the bridge itself so callers can resolve the text later or in another context.
         */
        public MultiLangEnumBridge getButtonNameLocale() {
            return buttonName;
        }

        public String getSuccessTip() {
            return successTip.getLocaleString().getLocaleValue();
        }

        public MultiLangEnumBridge getSuccessTipLocale() {
            return successTip;
        }
    }

}
