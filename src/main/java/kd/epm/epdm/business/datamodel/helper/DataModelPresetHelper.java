/*
 * Reads data-model preset rows from the epdm_dm_preset entity and turns them into display names,
 * lookup maps, filter columns, list columns and F7 or data-query dialog parameters. Many lookups
 * go through queryPresetByFilter, which always restricts rows to a fixed catalog long-number
 * prefix, sorts them by dseq and groups them by field type in a multimap. Reference values are
 * resolved by reference type: Entityobject, Assistantdata and Enum go through entity metadata and
 * QueryServiceHelper, while Datamodel runs SQL on the model's physical table, found through
 * getTableDescAndFieldMap and getTableByDatamodel. Several methods fill a map the caller passes in
 * and then run the caller's callbacks, so those callbacks must read their results from that map.
 * All members are static and the private constructor throws, so the class holds no state of its
 * own.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.thread.EpbsFuture;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetFieldTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;
import kd.epm.epdm.common.service.EPDMDBService;
import kd.epm.epdm.common.util.ListColumnEditUtil;
import kd.epm.epdm.common.util.LongUtil;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 数据模型预设常量
 *
 */
public class DataModelPresetHelper {

    public static final String STATUS_DEL = "-1";

    /**
     * Returns the content, type and reference settings of voucher line fields that are not preset
     * and carry the DIM label, read from epdm_dm_preset.
     */
    public static DynamicObjectCollection queryVoucherDim(Boolean syncbalance) {
        QFBuilder qfBuilder = new QFBuilder("type","=", DataModelPresetFieldTypeEnum.Line.name())
                .and("ispreset","=",false)
                .and("datamodel","=",DataModelPresetEnum.T_EPM_VOUCHER.getId())
                .and("label","=", DataModelPresetLabelEnum.DIM.getValue());
        // A null syncbalance leaves the sync flag out of the filter, so both synced and unsynced
        // dimensions are returned.
        if(null != syncbalance){
            qfBuilder.add("syncbalance","=",syncbalance);
        }
        String selectFields = String.join(",",
                "content", "datatype", "reftype", "ref", "reffield", "showfields", "remark", "field");
        return QueryServiceHelper.query("epdm_dm_preset",selectFields,qfBuilder.toArray());
    }

    /**
     * Collects the property names on the voucher entry form that belong to voucher line presets
     * whose property type is String, matching each preset field to a form property through its
     * upper-cased alias.
     */
    public static Set<String> getDimSetting() {
        EpbsFuture<Map<String, IDataEntityProperty>> aliasToPropertyFuture = EpbsFuture.supplyAsync(() -> {
            // 录入表单
            String formId = "epdm_voucherdesc";
            return MetadataUtil.getAliasToProperty(formId);
        });
        EpbsFuture<Collection<EPDMDataModelPreset>> lineFieldFuture = EpbsFuture.supplyAsync(() -> {
            Multimap<String, EPDMDataModelPreset> presetMultimap = queryPresetByEnum(DataModelPresetEnum.T_EPM_VOUCHER);
            return presetMultimap.get(DataModelPresetFieldTypeEnum.Line.name());
        });
        // The two lookups are started separately with supplyAsync and merged only once both have
        // finished, because the alias map is needed to translate each line preset field.
        EpbsFuture<Set<String>> bothFuture = lineFieldFuture.thenCombine(aliasToPropertyFuture, (lineField, aliasToProperty) -> lineField.stream().map(EPDMDataModelPreset::getField).map(String::toUpperCase)
                .map(aliasToProperty::get)
                .filter(pro -> pro.getPropertyType() == String.class)
                .map(IMetadata::getName)
                .collect(Collectors.toSet()));
        // join blocks the calling thread until both the metadata lookup and the preset query have
        // completed.
        return bothFuture.join();
    }

    /**
     * 查询币种，并返回
     *
     * @param numberToIdMap
     * @param currencyNumberSet
     * @param setCurrencyIdFuncList
     */
    public static void queryCurrencyAccNumberIdMapThenDoAction2(Map<String, DynamicObject> numberToIdMap,
                                                               Set<String> currencyNumberSet,
                                                               List<Runnable> setCurrencyIdFuncList) {
        // Loads the currency objects for every requested number in one query; numbers with no
        // currency simply get no map entry.
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_currency", "id,number,name,amtprecision,priceprecision,sign,isshowsign", new QFilter[]{new QFilter("number", "in", currencyNumberSet)});
        for (DynamicObject dynamicObject : load) {
            String number = dynamicObject.getString("number");
            numberToIdMap.put(number, dynamicObject);
        }
        // The callbacks run only after the map is filled, so each one can read the currency
        // objects it needs from numberToIdMap.
        setCurrencyIdFuncList.forEach(Runnable::run);
    }

    /**
     * 查询科目并填充
     *
     * @param presetEnum        基础数据模型
     * @param accountNumberNameMap  内存中科目字典
     * @param accList           待查询科目编码集合
     * @param setAccNameFunc    批量填充科目名称方法
     */
    public static void queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum presetEnum,
                                                               Map<String, String> accountNumberNameMap,
                                                               Collection<String> accList,
                                                               List<Runnable> setAccNameFunc) {
        // 科目字段
        String targetField = "faccount";
        // Account lookups are the general field lookup below with the field fixed to faccount.
        queryPresetFieldNumberNameMapThenDoAction(presetEnum,accountNumberNameMap,accList,setAccNameFunc,targetField);
    }

    /**
     * 查询某字段对应值并返回
     *
     * @param presetEnum        基础数据模型
     * @param numberNameMap  内存中编码名称字典
     * @param numberList        待查询字段编码集合
     * @param setFieldNameFunc    批量填充字段方法
     */
    public static void queryPresetFieldNumberNameMapThenDoAction(DataModelPresetEnum presetEnum,
                                                               Map<String, String> numberNameMap,
                                                               Collection<String> numberList,
                                                               Collection<Runnable> setFieldNameFunc,
                                                                 String targetField) {
        // Selects the presets for the given field on the given data model, still limited by the
        // catalog prefix that queryPresetByFilter always adds.
        Multimap<String, EPDMDataModelPreset> preset = queryPresetByFilter(qFilter -> qFilter
                .and("field", "=", targetField)
                .and("datamodel.number", "=", presetEnum.getNumber()));
        // Each matching preset is resolved on its own, so the callbacks can run once per preset
        // that yields names.
        preset.forEach((k, v) -> {
            // Datamodel references are looked up by SQL on the model table; the callbacks then run
            // even when the lookup returned nothing.
            if (DataModelRefTypeEnum.Datamodel.name().equals(v.getRefType())) {
                // 关联视图
                List<String> showFieldList = JSONArray.parseArray(v.getShowFields(), String.class);
                numberNameMap.putAll(qryRefShowNameByTable(v, showFieldList, new HashSet<>(numberList)));
                // Datamodel presets return here so the entity-based lookup below is not also
                // attempted for them.
                setFieldNameFunc.forEach(Runnable::run);
                return;
            }

            String ref = v.getRef();
            String refType = v.getRefType();
            String dataEntityNumber = ref;
            // An always-true condition gives the type-specific conditions below something to be
            // appended to.
            QFilter qFilter = new QFilter("1", "=", 1);
            if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
                // 辅助资料
                dataEntityNumber = "bos_assistantdata_detail";
                qFilter.and("group", "=", LongUtil.toLong(ref));
            } else if (DataModelRefTypeEnum.Enum.name().equals(refType)) {
                // 枚举
                dataEntityNumber = "epdm_datamodelenumf7";
                qFilter.and("ref", "=", LongUtil.toLong(ref));
            } else if (!DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
                // Any reference type other than the three entity-backed ones, blank included, is
                // skipped for this preset.
                return;
            }

            BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(dataEntityNumber);
            // The entity's own number and name properties decide which columns hold the code and
            // the display name.
            String number = dataEntityType.getNumberProperty();
            String name = dataEntityType.getNameProperty();
            // When two rows share a number, the merge function keeps the first one instead of
            // letting toMap throw.
            Map<String, String> collect = QueryServiceHelper.query(dataEntityNumber, String.join(",", number, name),
                            new QFilter[]{qFilter, new QFilter(number, "in", numberList)})
                    .stream().collect(Collectors.toMap(dy -> dy.getString(number), dy -> dy.getString(name), (v1, v2) -> v1));
            // Callbacks run only when at least one number was found, so the callers' fill logic is
            // not triggered for an empty result.
            if (!collect.isEmpty()) {
                numberNameMap.putAll(collect);
                setFieldNameFunc.forEach(Runnable::run);
            }
        });
    }

    /**
     * 获取字段的显示值， 单个
     *
     * @param fieldNumber
     * @param epdmDataModelPreset
     * @return
     */
    public static String qryRefShowName(EPDMDataModelPreset epdmDataModelPreset, String fieldNumber) {
        // An empty code gives an empty display value without any query.
        if (StringUtils.isEmpty(fieldNumber)) {
            return "";
        }

        // Without a preset there is no reference to resolve, so the raw code is shown as is.
        if (null == epdmDataModelPreset) {
            return fieldNumber;
        }

        // Reuses the batch lookup with a one-element list, so the single and batch forms share
        // every rule.
        Map<String, String> map = qryRefShowNameMulti(epdmDataModelPreset, Lists.newArrayList(fieldNumber));
        Optional<Map.Entry<String, String>> p = map.entrySet().stream().findFirst();

        // Falls back to the code itself when nothing was found or the found name is null, e.g.
        // code "1001" with no match shows "1001".
        return p.isPresent() && null != p.get().getValue() ? p.get().getValue() : fieldNumber;
    }

    /**
     * 获取字段的显示值集合
     *
     * @param fieldNumber
     * @param epdmDataModelPreset
     * @return key：预设码，value：显示值
     */
    public static Map<String, String> qryRefShowNameMulti(EPDMDataModelPreset epdmDataModelPreset,
                                                          Collection<String> fieldNumber) {
        // Returns an empty map without querying when there are no codes, no preset or no reference
        // type.
        if (CollectionUtils.isEmpty(fieldNumber) || null == epdmDataModelPreset
                || StringUtils.isEmpty(epdmDataModelPreset.getRefType())) {
            return Collections.emptyMap();
        }

        String refType = epdmDataModelPreset.getRefType();
        String ref = epdmDataModelPreset.getRef();
        List<String> showFieldList = JSONArray.parseArray(epdmDataModelPreset.getShowFields(), String.class);
        // Show fields come from the preset's JSON array; when that array is missing or empty, or
        // the type is Enum, an empty map is returned.
        if (showFieldList == null || showFieldList.isEmpty() || DataModelRefTypeEnum.Enum.name().equals(refType)) {
            return Collections.emptyMap();
        }

        QFilter qFilter = new QFilter("1", "=", 1);

        // Each reference type is sent to its own data source, and an unknown type gives an empty
        // map.
        if (DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
            // 基础资料
            return qryRefShowNameByEntity(ref, epdmDataModelPreset, fieldNumber, showFieldList, qFilter);
        } else if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
            // 辅助资料
            qFilter.and("group", "=", LongUtil.toLong(ref));
            // Assistant data rows live in one shared entity, so the preset's ref is used as the
            // group id to narrow them.
            return qryRefShowNameByEntity("bos_assistantdata_detail", epdmDataModelPreset, fieldNumber,
                    showFieldList, qFilter);

        } else if (DataModelRefTypeEnum.Enum.name().equals(refType)) {
            // 枚举
            String dataEntityNumber = "epdm_datamodelenumf7";
            BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(dataEntityNumber);
            // 枚举仅仅显示名称属性
            showFieldList = Lists.newArrayList(dataEntityType.getNameProperty());
            qFilter.and("ref", "=", LongUtil.toLong(ref));
            return qryRefShowNameByEntity(dataEntityNumber, epdmDataModelPreset, fieldNumber, showFieldList, qFilter);
        } else if (DataModelRefTypeEnum.Datamodel.name().equals(refType)) {
            // 数据模型
            return qryRefShowNameByTable(epdmDataModelPreset, showFieldList, fieldNumber);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Splits the data model number at the first "@" into table and route, e.g. "t_sales@fi" gives
     * table "t_sales" and route "fi".
     */
    public static Pair<String, DBRoute> getTableByDatamodel(DynamicObject tableObject) {
        String modelNumber = tableObject.getString("number");
        // 分库信息：表名@路由
        int index = modelNumber.indexOf("@");
        String table;
        DBRoute dbRoute;
        // An "@" at position zero gives an empty table name, and text after it is always taken as
        // the route key.
        if (index >= 0) {
            table = modelNumber.substring(0, index);
            dbRoute = new DBRoute(modelNumber.substring(index + 1));
        } else {
            table = modelNumber;
            // Without "@" the table is used on the default EPDM route.
            dbRoute = EPDMConstant.getDBRoute();
        }

        return Pair.onePair(table, dbRoute);
    }

    /**
     * 从数据模型中获取显示的属性
     *
     * @param epdmDataModelPreset
     * @param showFieldList
     * @param fieldNumber
     * @return
     */
    private static Map<String, String> qryRefShowNameByTable(EPDMDataModelPreset epdmDataModelPreset,
                                                             List<String> showFieldList, Collection<String> fieldNumber) {
        // 获取数据模型的字段描述
        Long datamodelId = Long.valueOf(epdmDataModelPreset.getRef());
        // The preset's ref must hold a numeric data model id here; a non-numeric ref makes
        // Long.valueOf throw before the query's try block is reached.
        DynamicObject tableObject = getTableDescAndFieldMap(datamodelId, new HashMap<>(16));

        // A data model with no preset rows has no resolvable table, so nothing can be shown.
        if (tableObject == null) {
            return Collections.emptyMap();
        }

        // 获取表
        if (CollectionUtils.isEmpty(fieldNumber)) {
            // No codes means nothing to query, so no SQL is built.
            return Collections.emptyMap();
        }
        Pair<String, DBRoute> tableInfo = getTableByDatamodel(tableObject);
        String table = tableInfo.p1;
        DBRoute dbRoute = tableInfo.p2;

        // The reference field is both the where column and the map key of the result.
        String whereField = epdmDataModelPreset.getRefField();
        List<String> seletFields = new ArrayList<>(showFieldList);
        // The where field is added to the select list when not already shown, because each row's
        // key is read from it.
        if (!seletFields.contains(whereField)) {
            seletFields.add(whereField);
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(String.join(",", seletFields))
                .append(" from ").append(table).append(" where ").append(whereField);
        // Several codes use an in-list and a single code uses "= ?"; either way the codes are
        // bound as parameters in the collection's iteration order.
        if (fieldNumber.size() > 1) {
            sql.append(" in (").append(D.joinAsk(fieldNumber.size())).append(")");
        } else {
            sql.append(" = ").append("?");
        }

        // The DataSet is opened in try-with-resources so it is closed on both normal return and
        // failure, and the query goes through the service picked by the data model id.
        try (DataSet dataSet = EPDMDBService.get(datamodelId).queryDataSet(DataModelPresetHelper.class.getSimpleName(), dbRoute, sql.toString(), fieldNumber.toArray())) {
            Map<String, String> map = new HashMap<>(fieldNumber.size());
            while (dataSet.hasNext()) {
                // Show values are joined with the preset's separator, e.g. fields number and name
                // with "-" give "1001-Cash"; a null value is added as the text "null".
                StringJoiner showName = new StringJoiner(epdmDataModelPreset.getRefSymbol());
                Row row = dataSet.next();
                for (String showField : showFieldList) {
                    showName.add(row.getString(showField));
                }
                // Each row is keyed by its reference value; a later row with the same key replaces
                // the earlier one.
                map.put(row.getString(whereField), showName.toString());
            }
            return map;
        } catch (Exception e) {
            // Any failure while querying or reading rows gives an empty map instead of an
            // exception.
            return Collections.emptyMap();
        }
    }

    /**
     * 根据参数 datamodelId 查询描述，同时获取字段对应描述的信息
     *
     * @param datamodelId
     * @return 数据模型信息
     */
    public static DynamicObject getTableDescAndFieldMap(Long datamodelId, Map<String, String> fieldMap) {
        // Loads every preset row of the data model, fills fieldMap with field code to content and
        // returns the data model object the rows point to.
        String selectFields = String.join(",",
                "field", "content", "mainmodel", "datamodel");
        QFilter filter = new QFilter("datamodel", "=", datamodelId);
        DynamicObject[] fieldObjects = BusinessDataServiceHelper.load("epdm_dm_preset", selectFields, new QFilter[]{filter});
        // Null, not an empty object, tells callers that the data model has no preset rows.
        if (fieldObjects == null || fieldObjects.length == 0) {
            return null;
        }
        for (DynamicObject object : fieldObjects) {
            // If two rows share a field code, the later one wins in fieldMap.
            fieldMap.put(object.getString("field"), object.getString("content"));
        }
        // All loaded rows share the same data model id, so the first row's reference stands for
        // the model.
        return (DynamicObject) fieldObjects[0].get("datamodel");
    }

    /**
     * 根据实体获取显示的属性
     *
     * @param dataEntityNumber
     * @param epdmDataModelPreset
     * @param fieldNumber
     * @param showFieldList
     * @param qFilter
     * @return
     */
    public static Map<String, String> qryRefShowNameByEntity(String dataEntityNumber,
                                                             EPDMDataModelPreset epdmDataModelPreset,
                                                             Collection<String> fieldNumber, List<String> showFieldList,
                                                             QFilter qFilter) {
        // Empty input returns at once, before any metadata lookup.
        if (CollectionUtils.isEmpty(fieldNumber)) {
            return Collections.emptyMap();
        }
        try {
            BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(dataEntityNumber);
            String number = dataEntityType.getNumberProperty();
            // When the only show field is the entity's number property the display value equals
            // the code, so each code maps to itself without a query.
            if (showFieldList.size() == 1 && showFieldList.get(0).equals(number)) {
                return fieldNumber.stream().collect(Collectors.toMap(e -> e, e -> e));
            }
            // The preset's reference field is the column that matches the incoming codes and keys
            // the result.
            String mappingField = epdmDataModelPreset.getRefField();
            List<String> seletFields = new ArrayList<>(showFieldList);
            if (!seletFields.contains(mappingField)) {
                seletFields.add(mappingField);
            }
            // Combined with the caller's filter, so assistant or enum rows are also restricted to
            // their group or ref.
            QFilter mappingFilter = new QFilter(mappingField, "in", fieldNumber);
            DynamicObjectCollection objects = QueryServiceHelper.query(dataEntityNumber,
                    String.join(",", seletFields),
                    new QFilter[]{qFilter, mappingFilter});

            // No matching rows gives an empty map rather than a map of blanks.
            if (CollectionUtils.isEmpty(objects)) {
                return Collections.emptyMap();
            }
            Map<String, String> map = new HashMap<>(fieldNumber.size());
            for (DynamicObject object : objects) {
                // Same joining rule as the table lookup: show values in list order, separated by
                // the preset's separator.
                StringJoiner showName = new StringJoiner(epdmDataModelPreset.getRefSymbol());
                for (String showField : showFieldList) {
                    showName.add(object.getString(showField));
                }
                map.put(object.getString(mappingField), showName.toString());
            }

            return map;
        } catch (Exception e) {
            // Metadata or query failures, including a cast failure when the entity is not a
            // basedata type, all give an empty map.
            return Collections.emptyMap();
        }
    }

    /**
     * 查询某字段对应值并返回
     *
     * @param presetEnum        基础数据模型
     * @param numberNameMap  内存中编码对象字典
     * @param numberList        待查询字段编码集合
     * @param setFieldNameFunc    批量填充字段方法
     */
    public static void queryPresetFieldNumberDynThenDoAction(DataModelPresetEnum presetEnum,
                                                             Map<String, DynamicObject> numberNameMap,
                                                             Collection<String> numberList,
                                                             Collection<Runnable> setFieldNameFunc,
                                                             String targetField) {
        // Same resolution as the name lookup above, but each code maps to the full row and
        // Datamodel references are not handled.
        Multimap<String, EPDMDataModelPreset> preset = queryPresetByFilter(qFilter -> qFilter
                .and("field", "=", targetField)
                .and("datamodel.number", "=", presetEnum.getNumber()));
        // A preset whose reference type is not entity-backed is skipped, so the callbacks do not
        // run for it.
        preset.forEach((k, v) -> {
            String ref = v.getRef();
            String refType = v.getRefType();
            String dataEntityNumber = ref;
            QFilter qFilter = new QFilter("1", "=", 1);
            if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
                // 辅助资料
                dataEntityNumber = "bos_assistantdata_detail";
                qFilter.and("group", "=", LongUtil.toLong(ref));
            } else if (DataModelRefTypeEnum.Enum.name().equals(refType)) {
                // 枚举
                dataEntityNumber = "epdm_datamodelenumf7";
                qFilter.and("ref", "=", LongUtil.toLong(ref));
            } else if (!DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
                return;
            }

            BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(dataEntityNumber);
            // Only properties with an alias are selected, so the returned rows carry every aliased
            // field of the referenced entity.
            List<String> allProp = dataEntityType.getProperties().stream().filter(p -> StringUtils.isNotEmpty(p.getAlias())).map(IMetadata::getName).collect(Collectors.toList());
            String number = dataEntityType.getNumberProperty();
            // Rows are keyed by the entity's number property; duplicate numbers keep the first
            // row.
            Map<String, DynamicObject> collect = QueryServiceHelper.query(dataEntityNumber, String.join(",", allProp),
                            new QFilter[]{qFilter, new QFilter(number, "in", numberList)})
                    .stream().collect(Collectors.toMap(dy -> dy.getString(number), dy -> dy, (v1, v2) -> v1));
            if (!collect.isEmpty()) {
                numberNameMap.putAll(collect);
                setFieldNameFunc.forEach(Runnable::run);
            }
        });
    }

    /**
     * Maps each selected voucher entry dimension property to the id of its Line preset on the
     * given data model, going through the property's alias.
     */
    public static Map<String, Object> queryDimConfigIdMap(String[] selectedDims, DataModelPresetEnum dataModelPresetEnum) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epdm_voucherbase");
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        EntryProp property = (EntryProp) properties.get("voucherrows");
        DynamicObjectType itemPropertyType = property.getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection typeProperties = itemPropertyType.getProperties();
        // Properties whose alias is the empty string have no preset field and are dropped; two
        // dimensions with the same alias keep the first.
        Map<String, String> fieldAliasMap = Arrays.stream(selectedDims)
                .filter(dim -> !"".equals(typeProperties.get(dim).getAlias()))
                .collect(Collectors.toMap(dim -> typeProperties.get(dim).getAlias(), dim -> dim, (v1, v2) -> v1));
        // Only Line presets whose field is one of the collected aliases are fetched.
        QFBuilder qfBuilder = new QFBuilder("field", "in", fieldAliasMap.keySet())
                .and("type", "=", DataModelPresetFieldTypeEnum.Line.name())
                .and("datamodel.number", "=", dataModelPresetEnum.getNumber());
        String selectFields = String.join(",", "field", "id");
        // Each preset row is mapped back from its field alias to the original dimension property
        // name; duplicate dimensions keep the first id.
        return QueryServiceHelper.query("epdm_dm_preset", selectFields, qfBuilder.toArray()).stream()
                .collect(Collectors.toMap(dy -> fieldAliasMap.get(dy.getString("field")), dy -> dy.get("id"), (v1, v2) -> v1));
    }

    /**
     * Limits the presets to one data model and drops system-preset rows, leaving the fields the
     * user defined.
     */
    public static Multimap<String, EPDMDataModelPreset> queryPresetByEnum(DataModelPresetEnum presetEnum) {
        return queryPresetByFilter(qFilter -> qFilter
                .and("datamodel.number", "=", presetEnum.getNumber())
                .and("ispreset","=",false)
        );
    }

    /**
     * The caller's operator receives the base filter and returns the filter actually used, so
     * extra conditions are added with and.
     */
    public static Multimap<String, EPDMDataModelPreset> queryPresetByFilter(UnaryOperator<QFilter> qFilterFunc) {
        Multimap<String, EPDMDataModelPreset> multimap = ArrayListMultimap.create();
        // Every query is limited to data models whose catalog long number starts with this fixed
        // prefix, whatever the caller adds.
        QFilter qFilter = qFilterFunc.apply(new QFilter("datamodel.catalog.long_number","like","INDUSTRY/EPM_759F7B55%"));
        String selectFields = new StringJoiner(",")
                .add("type").add("field")
                .add("content").add("ref").add("datatype")
                .add("reftype").add("reffield").add("ispreset")
                .add("showfields").add("refsymbol").add("refext").toString();
        // Rows come back ordered by dseq, and that order is kept within each type's list.
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_dm_preset", selectFields, new QFilter[]{qFilter},"dseq");
        for (DynamicObject dynamicObject : query) {
            String type = dynamicObject.getString("type");
            // An ArrayListMultimap returns a live view from get, so adding to typeCollection
            // stores the preset under its type, even when the type is new.
            Collection<EPDMDataModelPreset> typeCollection = multimap.get(type);
            EPDMDataModelPreset modelPreset = new EPDMDataModelPreset();
            modelPreset.setField(dynamicObject.getString("field"));
            modelPreset.setContent(dynamicObject.getString("content"));
            modelPreset.setRefType(dynamicObject.getString("reftype"));
            modelPreset.setRefField(dynamicObject.getString("reffield"));
            modelPreset.setRef(dynamicObject.getString("ref"));
            modelPreset.setDatatype(dynamicObject.getString("datatype"));
            modelPreset.setPreSet(dynamicObject.getBoolean("ispreset"));
            modelPreset.setShowFields(dynamicObject.getString("showfields"));
            modelPreset.setRefSymbol(dynamicObject.getString("refsymbol"));
            String refext = dynamicObject.getString("refext");
            // The reference extension JSON is parsed into a map only when present; otherwise
            // refExt keeps its default.
            if(StringUtils.isNotEmpty(refext)){
                modelPreset.setRefExt(JSONUtils.parse(refext, Map.class));
            }
            typeCollection.add(modelPreset);
        }
        return multimap;
    }

    /**
     * 获取行维度项关联的类型
     *
     * @return
     */
    public static Collection<EPDMDataModelPreset> getDataModelPresetsLineDim() {
        // Returns only the voucher line presets whose field starts with fdim, compared
        // case-insensitively, e.g. FDIM3 is kept and famount is dropped.
        Multimap<String, EPDMDataModelPreset> presetByEnum = queryPresetByEnum(DataModelPresetEnum.T_EPM_VOUCHER);
        Collection<EPDMDataModelPreset> dataModelPresets = presetByEnum.get(DataModelPresetFieldTypeEnum.Line.name());
        // 只获取维度字段
        String prefix = "fdim";
        // removeIf works on the live multimap view, which affects only the local multimap created
        // for this call.
        dataModelPresets.removeIf(data -> data.getField() == null || !data.getField().toUpperCase(Locale.ROOT).startsWith(prefix.toUpperCase(Locale.ROOT)));
        return dataModelPresets;
    }

    public static Collection<EPDMDataModelPreset> getDataModelRefPresetByEnum(DataModelPresetEnum presetEnum) {
        // Returns all presets of the data model except rows whose reftype is a single space,
        // across all field types.
        Multimap<String, EPDMDataModelPreset> refMultimap = queryPresetByFilter(qFilter -> qFilter
                .and("datamodel.number","=",presetEnum.getNumber())
                .and("reftype","!="," ")
        );
        return refMultimap.values();
    }

    /**
     * Picks the first reference preset whose field equals the property's alias, or null when the
     * property, its alias or the presets are missing.
     */
    public static EPDMDataModelPreset getDataModelRefPresetByEnum(DataModelPresetEnum presetEnum, IDataEntityProperty property) {
        Collection<EPDMDataModelPreset> presets = getDataModelRefPresetByEnum(presetEnum);

        // The alias match is exact and case-sensitive, unlike the upper-cased alias lookups
        // elsewhere in this class.
        if (null != property && !StringUtils.isEmpty(property.getAlias()) && !CollectionUtils.isEmpty(presets)) {
            EPDMDataModelPreset preset = presets.stream()
                    .filter(e -> Objects.equals(property.getAlias(), e.getField())).findFirst().orElseGet(() -> null);
            return preset;
        }
        return null;
    }

    /**
     * 获取维度项到配置项的映射,例如 fdim1->config1
     * @param presets
     * @param aliasToProperty
     * @return
     */
    public static Map<String, EPDMDataModelPreset> getDimToConfig(Multimap<String, EPDMDataModelPreset> presets,
                                                                  Map<String, IDataEntityProperty> aliasToProperty) {
        // Only Line presets are mapped; Title and IT presets in the multimap are ignored.
        Collection<EPDMDataModelPreset> dataModelPresets = presets.get(DataModelPresetFieldTypeEnum.Line.name());
        // A nameless property serves as fallback, so a field with no matching alias is keyed by
        // the empty string instead of causing a null lookup.
        FieldProp fieldProp = new FieldProp();
        fieldProp.setName("");
        // aliasToProperty is looked up with upper-cased keys, so it must be keyed by upper-case
        // alias; on duplicate names the first preset, in dseq order, is kept.
        return dataModelPresets.stream()
                .collect(Collectors.toMap(preset->aliasToProperty.getOrDefault(preset.getField().toUpperCase(Locale.ROOT), fieldProp).getName(),
                        preset->preset,
                        (v1,v2)->v1));
    }

    /**
     * 用户自定义的维度字段转化为过滤器字段
     * @param dataModelPresetEnum
     * @param consumer
     */
    public static void userSettingToFilterColumn(DataModelPresetEnum dataModelPresetEnum, Consumer<FilterColumn> consumer) {
        // Turns each user-defined field of the data model into a filter column on the form
        // property that carries the field's alias, handing each column to the consumer.
        Multimap<String, EPDMDataModelPreset> multimap = queryPresetByFilter(qFilter -> qFilter
                .and("datamodel.number", "=", dataModelPresetEnum.getNumber())
                .and("ispreset", "=", false)
        );
        // The alias map is read with the upper-cased preset field, so its keys are expected in
        // upper case.
        Map<String, String> map = MetadataUtil.getAliasToPropertyName(dataModelPresetEnum.getFormId());
        multimap.forEach((k, preset) -> {
            String field = preset.getField();
            String dim = map.get(field.toUpperCase(Locale.ROOT));
            // Presets whose field has no property on the form get no filter column.
            if (dim == null) {
                return;
            }
            String content = preset.getContent();
            // The preset's content text becomes the caption of the column.
            FilterColumn col = new SchemeFilterColumn(dim);
            col.setCaption(new LocaleString(content));
            consumer.accept(col);
        });
    }

    /**
     * Returns the entity a column's values point to, so callers can pick the right lookup form,
     * falling back to defaultType when no preset or no entity-backed type matches.
     */
    public static String getColumnEntityType(DataModelPresetEnum dataModelPresetEnum, String fieldName, String defaultType) {
        Multimap<String, EPDMDataModelPreset> presetMap = queryPresetByFilter(qFilter -> qFilter
                .and("datamodel.number", "=", dataModelPresetEnum.getNumber())
                .and("field", "=", fieldName)
        );
        Collection<EPDMDataModelPreset> presets = presetMap.values();
        if(presets.isEmpty()){
            return defaultType;
        }
        // When several presets match, the first in dseq order decides.
        EPDMDataModelPreset epdmDataModelPreset = presets.stream().findFirst().get();
        String refType = epdmDataModelPreset.getRefType();
        String ref = epdmDataModelPreset.getRef();
        // Entityobject stores the entity number in ref itself, while Enum and Assistantdata always
        // point to their shared entities.
        if(DataModelRefTypeEnum.Entityobject.name().equals(refType)){
            return ref;
        }else if (DataModelRefTypeEnum.Enum.name().equals(refType)) {
            return "epdm_datamodelenumf7";
        }else if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
            return "bos_assistantdata_detail";
        }
        return defaultType;
    }

    /**
     * Adds user-defined columns from a given position: Title fields first, IT fields next at
     * consecutive positions, and Line fields appended at the end.
     */
    public static void addUserPresetToCol(List<IListColumn> listColumns, DataModelPresetEnum presetEnum, int index) {
        Multimap<String, EPDMDataModelPreset> userSettingFields = queryPresetByEnum(presetEnum);
        Collection<EPDMDataModelPreset> titleField = userSettingFields.get(DataModelPresetFieldTypeEnum.Title.name());
        Collection<EPDMDataModelPreset> itField = userSettingFields.get(DataModelPresetFieldTypeEnum.IT.name());
        Collection<EPDMDataModelPreset> lineField = userSettingFields.get(DataModelPresetFieldTypeEnum.Line.name());
        Map<String, String> map = MetadataUtil.getAliasToPropertyName(presetEnum.getFormId());
        ObjIntConsumer<EPDMDataModelPreset> addListColumn = ListColumnEditUtil.addListColumnFunc(map, listColumns);
        // index advances after each Title and IT column, e.g. index 3 with two title and one IT
        // preset gives positions 3, 4 and 5.
        for (EPDMDataModelPreset setting : titleField) {
            addListColumn.accept(setting, index);
            index++;
        }
        for (EPDMDataModelPreset setting : itField) {
            addListColumn.accept(setting, index);
            index++;
        }
        // Line columns ignore index and always go after the current last column.
        for (EPDMDataModelPreset setting : lineField) {
            addListColumn.accept(setting, listColumns.size());
        }
    }

    /**
     * Adds preset columns that the list does not yet show, placing Title and Line columns right
     * after the last existing column of the same kind and IT columns at the end.
     */
    public static void addUserPresetToCol(List<IListColumn> listColumns,DataModelPresetEnum presetEnum){
        // Filters by data model id and does not drop preset rows, so both system and user presets
        // are considered.
        Multimap<String, EPDMDataModelPreset> userSettingFields = queryPresetByFilter(qFilter -> qFilter
                .and("datamodel", "=", presetEnum.getId())
        );
        Collection<EPDMDataModelPreset> titleField = userSettingFields.get(DataModelPresetFieldTypeEnum.Title.name());
        Collection<EPDMDataModelPreset> itField = userSettingFields.get(DataModelPresetFieldTypeEnum.IT.name());
        Collection<EPDMDataModelPreset> lineField = userSettingFields.get(DataModelPresetFieldTypeEnum.Line.name());
        // Field codes are upper-cased so they match the upper-cased aliases of the existing
        // columns.
        Set<String> titleSet = titleField.stream().map(EPDMDataModelPreset::getField)
                .map(String::toUpperCase)
                .collect(Collectors.toSet());
        Set<String> lineSet = lineField.stream().map(EPDMDataModelPreset::getField)
                .map(String::toUpperCase)
                .collect(Collectors.toSet());

        // aliasFieldMap inverts propertyToAlias into upper-case alias to property name, the form
        // the column builder looks fields up with.
        Map<String, String> propertyToAlias = MetadataUtil.getPropertyToAlias(presetEnum.getFormId());
        Map<String, String> aliasFieldMap = new HashMap<>(16);
        propertyToAlias.forEach((k, v) -> {
            String s = aliasFieldMap.put(v.toUpperCase(Locale.ROOT), k);
        });
        // The existing columns are cast to ListColumn and reduced to the upper-cased aliases of
        // their fields; columns without an alias are left out.
        List<String> colList = listColumns.stream()
                .map(ListColumn.class::cast)
                .map(ListColumn::getFieldKey)
                .map(propertyToAlias::get)
                .filter(Objects::nonNull)
                .map(String::toUpperCase)
                .collect(Collectors.toList());
        int startTitle = 0;
        int startLine = 0;
        // After the loop, startTitle and startLine hold the last position of a Title and a Line
        // column, or zero when none exist; positions are counted in colList.
        for (int i = 0; i < colList.size(); i++) {
            String colField = colList.get(i);
            if (titleSet.contains(colField)) {
                startTitle = i;
            }
            if (lineSet.contains(colField)) {
                startLine = i;
            }
        }
        ObjIntConsumer<EPDMDataModelPreset> addListColumn = ListColumnEditUtil.addListColumnFunc(aliasFieldMap, listColumns);
        // IT columns not already shown are appended at the end, which leaves the positions found
        // above unchanged.
        for (EPDMDataModelPreset setting : itField) {
            if (colList.contains(setting.getField().toUpperCase(Locale.ROOT))){
                continue;
            }
            addListColumn.accept(setting, listColumns.size());
        }
        // The group sitting further right is inserted first, so inserting the other group
        // afterwards shifts it instead of throwing off positions still to be used.
        if (startTitle > startLine) {
            for (EPDMDataModelPreset setting : titleField) {
                if (colList.contains(setting.getField().toUpperCase(Locale.ROOT))){
                    continue;
                }
                // The position is raised before each insert, so new columns follow the last
                // existing one in order, e.g. last title at 4 gives 5, 6 and so on.
                startTitle++;
                addListColumn.accept(setting, startTitle);
            }
            for (EPDMDataModelPreset setting : lineField) {
                if (colList.contains(setting.getField().toUpperCase(Locale.ROOT))){
                    continue;
                }
                startLine++;
                addListColumn.accept(setting, startLine);
            }
        } else {
            // Here Line columns sit further right, so they are inserted before the Title columns.
            for (EPDMDataModelPreset setting : lineField) {
                if (colList.contains(setting.getField().toUpperCase(Locale.ROOT))){
                    continue;
                }
                startLine++;
                addListColumn.accept(setting, startLine);
            }
            for (EPDMDataModelPreset setting : titleField) {
                if (colList.contains(setting.getField().toUpperCase(Locale.ROOT))){
                    continue;
                }
                startTitle++;
                addListColumn.accept(setting, startTitle);
            }
        }
    }



    /**
     * Always throws, with a localized message naming the class, so the helper is used only through
     * its static methods.
     */
    private DataModelPresetHelper() {
        String msg = String.format(
                ResManager.loadKDString(
                        "%1$s类为常量类，无法继承和实例化。",
                        "DataModelPresetHelper_1",
                        "epm-epml-business",
                        new Object[0]),
                getClass().getName());
        throw new IllegalStateException(msg);
    }

    /**
     * Delegates to DataModelHelper to map data model main ids to their resource main ids.
     */
    public static Map<Long, Long> getDataModelResMainIdMap(Collection<Long> dmMainIds) {
        return DataModelHelper.getDataModelResMainIdMap(dmMainIds);
    }

    /**
     * Maps each data model id found in preset rows to the mainmodel id of those rows; on
     * duplicates the first row wins.
     */
    public static Map<Long, Long> getDataModelMainIdMap(Collection<Long> resMainIds) {
        QFilter filter = new QFilter(EpdmDmPresetEnum.datamodel.s(), "in", resMainIds);
        DynamicObjectCollection list = QueryServiceHelper.query("epdm_dm_preset",
                String.join(",", EpdmDmPresetEnum.datamodel.s(), EpdmDmPresetEnum.mainmodel.s()), filter.toArray());
        // Many preset rows share one data model, so the merge function is needed to avoid a
        // duplicate-key exception.
        return list.stream().collect(Collectors.toMap(e -> e.getLong(EpdmDmPresetEnum.datamodel.s()), e -> e.getLong(EpdmDmPresetEnum.mainmodel.s()), (k1, k2) -> k1));
    }

    /**
     * 获取主数据与物理表已存在关系，默认为false
     *
     * @param resMainIds 主数据ID
     * @return
     */
    public static Map<Long, Boolean> getDataModelTableExistMap(Collection<Long> resMainIds, Map<Long, Long> idMap) {
        // A null idMap is built from the preset rows here; callers that already hold the mapping
        // pass it in to save the query.
        if (null == idMap) {
            idMap = getDataModelMainIdMap(resMainIds);
        }

        // Table existence is read once for all mapped model ids.
        Map<Long, Boolean> tableexistsMap = getDataModelTableExistMap(idMap.values());

        Map<Long, Boolean> mainTableexistsMap = new HashMap<>(16);
        for (Long resMainId : resMainIds) {
            Long dmMainId = idMap.get(resMainId);
            // Any id with no mapping or no flag gets false, e.g. id 7 mapped to model 70 with no
            // datamodel row gives 7 → false.
            Boolean exist = null != dmMainId ? tableexistsMap.get(dmMainId) : null;
            mainTableexistsMap.put(resMainId, null != exist ? exist : false);
        }
        return mainTableexistsMap;
    }

    /**
     * 获取数据模型与物理表已存在关系
     *
     * @param dmMainIds 主数据ID
     * @return
     */
    public static Map<Long, Boolean> getDataModelTableExistMap(Collection<Long> dmMainIds) {
        // Reads the tableexists flag of each data model id; ids with no row are absent from the
        // map.
        QFilter filter = new QFilter("id", "in", dmMainIds);
        Map<Long, Boolean> tableexistsMap = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(),
                String.join(",", EpdmDatamodelEnum.id.s(), EpdmDatamodelEnum.tableexists.s()), filter.toArray())
                .stream()
                .collect(Collectors.toMap(e -> e.getLong(EpdmDatamodelEnum.id.s()), e -> e.getBoolean(EpdmDatamodelEnum.tableexists.s()), (k1, k2) -> k1));


        return tableexistsMap;
    }

    /**
     * Maps each data model id to a pair of its number and name; ids with no row are absent.
     */
    public static Map<Long, Pair<String, String>> getDataModelNumberMap(Collection<Long> dmMainIds) {
        QFilter filter = new QFilter("id", "in", dmMainIds);
        Map<Long, Pair<String, String>> numberMap = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(),
                String.join(",", EpdmDatamodelEnum.id.s(), EpdmDatamodelEnum.number.s(),
                        EpdmDatamodelEnum.name.s()), filter.toArray())
                .stream()
                .collect(Collectors.toMap(e -> e.getLong(EpdmDatamodelEnum.id.s())
                        , e -> Pair.onePair(e.getString(EpdmDatamodelEnum.number.s())
                                , e.getString(EpdmDatamodelEnum.name.s())), (k1, k2) -> k1));


        return numberMap;
    }

    public static Map<Long, String> getDataModelNameMap(Map<Long, Long> idMap) {

        // Returns null, not an empty map, when there are no ids or no data model rows, so callers
        // must check for null.
        if (MapUtils.isEmpty(idMap)) {
            return null;
        }
        Map<Long, Pair<String, String>> numberMap = getDataModelNumberMap(idMap.values());

        if (MapUtils.isEmpty(numberMap)) {
            return null;
        }

        Map<Long, String> resIdNameMap = new HashMap<>(idMap.size());

        for (Map.Entry<Long, Long> resMainId : idMap.entrySet()) {
            Pair<String, String> numbername = numberMap.get(resMainId.getValue());
            // Keys stay the caller's ids and values are the name part of the pair; unmatched ids
            // map to null.
            resIdNameMap.put(resMainId.getKey(), null != numbername ? numbername.p2 : null);
        }

        return resIdNameMap;

    }

    /**
     * Lists the preset rows whose mainmodel equals the given id, ordered by id, with the select
     * fields defined by EpdmDmPresetEnum.
     */
    public static DynamicObjectCollection queryPreset(Long dmMainId) {
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", dmMainId);
        DynamicObjectCollection fields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter}, EpdmDmPresetEnum.id.s());

        return fields;
    }

    /**
     * Same as queryPreset but matches on the datamodel field.
     */
    public static DynamicObjectCollection queryPresetByDatamodel(Long resMainId) {
        QFilter filter = new QFilter(EpdmDmPresetEnum.datamodel.s(), "=", resMainId);
        DynamicObjectCollection fields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter}, EpdmDmPresetEnum.id.s());

        return fields;
    }

    /**
     * 字段是数据模型时查询数据模型
     *
     * @param form
     * @param presetDyn
     * @param callBack
     */
    public static boolean showRefValueDataModel(AbstractFormPlugin form, DynamicObject presetDyn, String callBack) {
        // Returns false when nothing was opened, so the caller can fall back to other ways of
        // choosing a value.
        if (null == presetDyn) {
            return false;
        }

        String refType = presetDyn.getString("reftype");
        DataModelRefTypeEnum refTypeEnum = DataModelRefTypeEnum.getEnumByName(refType);
        // Only Datamodel references open the data query form; other and unknown types return
        // false.
        if (null == refTypeEnum || refTypeEnum != DataModelRefTypeEnum.Datamodel) {
            return false;
        }
        Map<String, String> fields = new HashMap<>(16);
        String code = presetDyn.getString("reffield");
        // The reference field becomes the code column of the query form.
        fields.put("code", code);
        List<String> showFieldList = JSONArray.parseArray(presetDyn.getString("showfields"), String.class);
        // The name column is the first show field other than the code, or the code itself when no
        // other field is listed.
        showFieldList.removeIf(f -> f.equals(code));
        if (!showFieldList.isEmpty()) {
            fields.put("name", showFieldList.get(0));
        } else {
            fields.put("name", code);
        }

        Map<String, Object> params = new HashMap<>(16);
        // For Datamodel references, ref holds the data model id used to find the table.
        Long datamodelId = presetDyn.getLong("ref");
        // 获取数据模型的字段描述
        DynamicObject tableObject = getTableDescAndFieldMap(datamodelId, new HashMap<>(16));
        // A data model with no preset rows has no table, so nothing is opened.
        if (null == tableObject) {
            return false;
        }
        Pair<String, DBRoute> tableInfo = getTableByDatamodel(tableObject);
        String table = tableInfo.p1;
        DBRoute dbRoute = tableInfo.p2;
        params.put("table", table);
        params.put("fields", fields);
        // The route is passed as its key, and the data model id is passed along with it.
        params.put("dbRoute", dbRoute.getRouteKey());
        params.put("datamodelId", datamodelId);

        // The callBack id is handed on so the calling plugin can receive the chosen value when the
        // form closes.
        FormOpener.showForm(form, "epdm_dm_data_query", "", params, callBack);
        return true;
    }

    /**
     * 显示设置值字段关联f7Form
     *
     * @param formView
     * @param presetDyn
     * @param addFilter
     * @Return: null 预设为空或关联类型无效；否则正常ListShowParameter
     */
    public static ListShowParameter showRefValueF7(IFormView formView, DynamicObject presetDyn, Consumer<ListShowParameter> addFilter) {
        // Returns null for a missing preset; otherwise ref and reftype are passed to the overload
        // below.
        if (null == presetDyn) {
            return null;
        }

        String ref = presetDyn.getString("ref");
        String refType = presetDyn.getString("reftype");
        return showRefValueF7(formView, ref, refType, addFilter);
    }

    /**
     * Builds F7 lookup parameters for the reference type, or null for an unknown or non-entity
     * type; the caller shows the parameter.
     */
    public static ListShowParameter showRefValueF7(IFormView formView, String ref, String refType, Consumer<ListShowParameter> addFilter) {
        DataModelRefTypeEnum refTypeEnum = DataModelRefTypeEnum.getEnumByName(refType);
        if (null == refTypeEnum) {
            return null;
        }
        ListShowParameter showParameter = null;
        // Assistantdata and Enum use shared entities and narrow them by ref, while Entityobject
        // opens the entity named in ref.
        switch (refTypeEnum) {
            case Entityobject:
                // 基础资料
                showParameter = showRefValueF7(formView, ref);
                break;
            case Assistantdata:
                // 辅助资料
                showParameter = showRefValueF7(formView, "bos_assistantdata_detail");
                // Without the group filter the lookup would list assistant data from every group.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("group", "=", LongUtil.toLong(ref)));
                break;
            case Enum:
                // 枚举
                showParameter = showRefValueF7(formView, "epdm_datamodelenumf7");
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("ref", "=", LongUtil.toLong(ref)));
                break;
            // Datamodel and any other type leave showParameter null, so neither a form nor the
            // caller's filter is used.
            default:
                break;
        }

        // The caller's extra filter runs last, after the type's own filter has been added.
        if (null != showParameter && null != addFilter) {
            addFilter.accept(showParameter);
        }

        return showParameter;
    }

    /**
     * 显示关联表单
     *
     * @param formView
     * @param formId   关联表单
     * @return
     */
    private static ListShowParameter showRefValueF7(IFormView formView, String formId) {
        // Starts from the shared modal lookup settings, then copies the parent form's status and
        // origin details into the parameter.
        ListShowParameter para = createRefValueF7(formId);
        //状态
        para.setStatus(formView.getFormShowParameter().getStatus());
        //是否显示已审核
        para.setShowApproved(true);
        //是否按照“最近使用”顺序排序默认显示已审核
        para.setShowUsed(true);
        //默认使用组织
        para.setUseOrgId(0L);
        //是否显示常用
        para.setShowFrequent(false);
        //是否有查看权限
        para.setHasRight(true);

        // The origin form is given as the entity type id of the parent form's config, not as the
        // parent form id.
        String parentFormId = formView.getFormShowParameter().getFormId();
        parentFormId = FormMetadataCache.getFormConfig(parentFormId).getEntityTypeId();
        // 父表单标识
        para.setCustomParam("originFormId", parentFormId);
        // 父表单字段标识
        para.setCustomParam("originFieldKey", "");
        // 父表单使用组织
        para.setCustomParam("originUseOrg", para.getUseOrgId());

        return para;
    }

    /**
     * Builds a single-select, list-style modal lookup for the entity, sized 960 by 580 pixels.
     */
    private static ListShowParameter createRefValueF7(String formId) {
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId(formId);
        para.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        para.getOpenStyle().setInlineStyleCss(css);

        FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
        // When the entity has a list form config its F7 list form is shown; otherwise the entity
        // id itself is used.
        para.setFormId(formConfig == null ? formId : formConfig.getF7ListFormId());
        //1-单据模式  0-清单模式
        para.setF7Style(0);
        //是否多选
        para.setMultiSelect(false);
        //是否显示页签
        para.setShowTitle(false);
        //是否有查看权限
        para.setHasRight(true);

        return para;
    }

    /**
     * Returns, as strings, the ids of voucher presets whose field is in the given list.
     */
    public static List<String> getVoucherPresetIdList(List<String> fieldNameList){
        // Empty input returns a new empty list without a query.
        if(fieldNameList.isEmpty()){
            return Lists.newArrayList();
        }
        List<QFilter> userConfigFilter = new ArrayList<>(10);
        userConfigFilter.add(new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId()));
        userConfigFilter.add(new QFilter("field","in",fieldNameList));
        // Unlike queryPresetByFilter, this query adds no catalog prefix filter.
        DynamicObjectCollection ids = QueryServiceHelper.query("epdm_dm_preset", "id", userConfigFilter.toArray(new QFilter[0]));
        List<String> idList = ids.stream().map(dy -> dy.getString("id")).collect(Collectors.toList());
        return idList;
    }

    //数字、字母、中文、下划线、连字符
    public static boolean checkContentCode(String content){
        // Null or empty content is rejected before the pattern is applied.
        if(StringUtils.isEmpty(content)){
            return false;
        }
        // The whole text must be one or more letters, digits, CJK characters in the range given,
        // underscores or hyphens, e.g. "acc_01-a" passes and "acc 01" fails.
        String regex = "^[a-zA-Z0-9\\u4e00-\\u9fa5_-]+$";
        return content.matches(regex);
    }
}
