/*
 * Static helpers for the cash flow table list and its export. Filter conditions on the period,
 * currency, organisation and cash flow item base-data filter fields are rewritten in place to
 * compare codes on the plain field. Rows get names or currency objects filled in, and reference
 * codes are swapped for display names from the data-model presets. Name lookups are gathered row
 * by row into sets of codes plus deferred setter actions, then run as one batch before the
 * deferred actions fire. The class cannot be instantiated.
 */
package kd.epm.epdm.business.cashflow;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.util.MetadataUtil;

public class EPMLCashFlowHelper {

    /**
     * A filter property is cut just before the first occurrence of this marker, e.g.
     * "entitybasefilter" becomes "entity".
     */
    private static  final  String BASE_FILTER_FLAG = "basefilter";
    private static  final  String PERIOD_FILTER = "periodbasefilter";
    private static  final  String ENTITY_FILTER = "entitybasefilter";
    private static  final  String CASH_FLOW_FILTER = "cashflowitembasefilter";
    /**
     * Field names left out of the code-to-display-name conversion done by the single-argument
     * convertRefField.
     */
    public static final Set<String> REF_IGNORE_LIST = Sets.newHashSet("currency", "cashflowitem");


    public static void addUserPresetToCol(List<IListColumn> listColumns) {
        DataModelPresetHelper.addUserPresetToCol(listColumns,DataModelPresetEnum.T_EPM_CASHFLOW);
    }

    /**
     * 处理现金流量表中的通用基础数据过滤器
     *
     * @param filters 过滤器数组
     */
    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        // Each top-level filter is handed to QFBuilder.iterator with the single-filter overload as
        // callback, so every visited condition is rewritten in place and the caller's array
        // objects change.
        for (QFilter qFilter : filters) {
            QFBuilder.iterator(qFilter, EPMLCashFlowHelper::dealCommonBaseDataFilter);
        }
    }

    /**
     * 处理现金流量表中的通用基础数据过滤器
     * 将basefilter的过滤条件替换为值过滤
     */
    public static void dealCommonBaseDataFilter(QFilter filter) {
        String property = filter.getProperty();
        String filterCP = filter.getCP();

        // An empty entity name means the property is not a base-data filter, and the condition is
        // left unchanged.
        String entityName = getBaseDataFilterEntityName(property);
        if (StringUtils.isNotEmpty(entityName)) {
            Object value = filter.getValue();

            BillEntityType dataEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(entityName);
            String billNo = dataEntityType.getBillNo();
            // Finds the bill numbers of records whose primary key satisfies the original
            // comparison, e.g. "entitybasefilter in [100, 200]" queries bos_org for the codes of
            // keys 100 and 200.
            DynamicObjectCollection query = QueryServiceHelper.query(entityName, billNo,
                    new QFilter[]{new QFilter(dataEntityType.getPrimaryKey().getName(), filterCP, value)});
            //如果查询不到主数据，替换为恒成立的表达式 1 = 1
            if (query.isEmpty()) {
                // Rewriting to 1 = 1 removes the condition, so rows are not limited at all when no
                // record matches.
                filter.__setProperty("1");
                filter.__setCP("=");
                filter.__setValue(1);
                return;
            }
            List<Object> list = query.stream().map(dy -> dy.get(billNo)).collect(Collectors.toList());

            // The property must contain the marker here, which every prefix from
            // getBaseDataFilterEntityName does.
            int base = property.indexOf(BASE_FILTER_FLAG);
            filter.__setProperty(property.substring(0, base));
            // Only an "in" comparison keeps every code; any other operator takes the first code
            // returned, e.g. "=" compares against one code.
            Object v = "in".equals(filter.getCP()) ? list : list.get(0);
            filter.__setValue(v);
        }
    }

    /**
     * Chooses the base-data entity from the property's prefix, or returns an empty string when no
     * prefix matches.
     */
    public static String getBaseDataFilterEntityName(String property) {
        String entityName = "";
        if (property.startsWith(PERIOD_FILTER)) {
            entityName = "bd_period";
        } else if (property.startsWith("currencybasefilter")) {
            entityName = "bd_currency";
        } else if (property.startsWith(ENTITY_FILTER)) {
            entityName = "bos_org";
        } else if (property.startsWith(CASH_FLOW_FILTER)) {
            entityName = "gl_cashflowitem";
        }
        return entityName;
    }


    /**
     * Exports the list with a cash flow item name column filled from the presets; dealQFilter may
     * rewrite the service's filters in place before the permission filter is added.
     */
    public static void export(BillList billList, Consumer<QFilter[]> dealQFilter) {
        ExportBillListService service = new ExportBillListService(billList, ResManager.loadKDString("现金流量表导出","EPMLCashFlowHelper_1","epm-epml-business",new Object[0]));
        //自定义字段处理，已经自定义编码
        List<String> itemNumbers = new LinkedList<>();
        // Cell writes deferred until the batch name query has filled itemNumberNameMap.
        List<Runnable> setItemName = new LinkedList<>();
        Map<String, String> itemNumberNameMap = new HashMap<>(16);
        // A code not yet in the map is queued along with a deferred cell write; codes already in
        // the map are written at once from the cached name.
        service.addUserActions("cashflowitemname", (row, cell) -> {
            String accNumber = row.getString("cashflowitem");
            if (!itemNumberNameMap.containsKey(accNumber)) {
                itemNumbers.add(accNumber);
                // putIfAbsent returns the name stored by the batch query; when the code got no
                // name it stores a null entry, so containsKey is true for later rows and they take
                // the direct path.
                setItemName.add(() -> cell.setCellValue(itemNumberNameMap.putIfAbsent(accNumber, null)));
            } else {
                //已查询过的编码直接取名称
                cell.setCellValue(itemNumberNameMap.get(accNumber));
            }
        });
        List<QFilter> filters = service.getFilters();
        // The array holds the same QFilter objects as the service's list, so in-place rewrites
        // reach the export query.
        dealQFilter.accept(filters.toArray(new QFilter[0]));
        //数据权限
        BillListServicePermHelper.setPermQfilter(service,DataModelPresetEnum.T_EPM_CASHFLOW);
        //数据获取前需要查询
        service.queryData(()->{
            DataModelPresetHelper.queryPresetFieldNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_CASHFLOW,itemNumberNameMap,itemNumbers,setItemName,"fcashflowitem");
            //防止重复
            itemNumbers.clear();
            setItemName.clear();
        });
        //导出
        service.export();
    }




    /**
     * 非排序分页查询时，处理非别名字段的基础资料值名显示
     *
     * @param pageData 分页查询结果
     */
    public static void queryNoAliasField(DynamicObjectCollection pageData) {
        // The column set is read from the collection's type, so the checks below hold for every
        // row.
        DynamicObjectType dynamicObjectType = pageData.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        //自定义字段查询名称
        List<String> allQueryField = properties.stream().map(IMetadata::getName).collect(Collectors.toList());

        //查询币别和现金流量项字段名称
        Set<String> itemNumberList = new HashSet<>(pageData.size());
        Map<String, String> itemNumberNameMap = new HashMap<>(pageData.size());
        List<Runnable> setItemNameFunc = new ArrayList<>(pageData.size());
        Set<String> currencyNumberList = new HashSet<>(pageData.size());
        Map<String, DynamicObject> currencyNumberDynMap = new HashMap<>(pageData.size());
        List<Runnable> setCurrencyDynFunc = new ArrayList<>(pageData.size());
        //判断是否存在cashflowitem的自定义字段
        boolean hasItem = allQueryField.contains("cashflowitem");
        boolean hasCurrency = allQueryField.contains("currency");
        //筛选需要查询的字段，并绑定到itemNumberNameMap和currencyNumberDynMap中
        for (DynamicObject dynamicObject : pageData) {
            if (hasItem) {
                String itemNumber = dynamicObject.getString("cashflowitem");
                itemNumberList.add(itemNumber);
                // The setter only reads the map when run, after the batch query below has filled
                // it.
                setItemNameFunc.add(() -> dynamicObject.set("cashflowitemname", itemNumberNameMap.get(itemNumber)));
            }
            if (hasCurrency) {
                String currencyNumber = dynamicObject.getString("currency");
                currencyNumberList.add(currencyNumber);
                setCurrencyDynFunc.add(() -> dynamicObject.set("currencybasefilter", currencyNumberDynMap.get(currencyNumber)));
            }
        }
        //数据获取前需要查询
        if (allQueryField.contains("cashflowitemname")) {
            DataModelPresetHelper.queryPresetFieldNumberNameMapThenDoAction(DataModelPresetEnum.T_EPM_CASHFLOW
                    , itemNumberNameMap, itemNumberList, setItemNameFunc, "fcashflowitem");
        }
        //数据获取前需要查询
        if (allQueryField.contains("currencybasefilter")) {
            // Currency objects are written into currencybasefilter the same way, in one batch per
            // page.
            DataModelPresetHelper.queryPresetFieldNumberDynThenDoAction(DataModelPresetEnum.T_EPM_CASHFLOW
                    , currencyNumberDynMap, currencyNumberList, setCurrencyDynFunc, "fcurrency");
        }
    }


    /**
     * epm_cashflow 现金流量表用到编码+名称的基础数据，查询返回 编码+显示名称
     * @param pageData 直接的查询对象
     */
    public static void convertRefField(DynamicObjectCollection pageData) {
        // Uses the cash flow preset and skips currency and cashflowitem.
        convertRefField(pageData, DataModelPresetEnum.T_EPM_CASHFLOW, REF_IGNORE_LIST);
    }

    /**
     * 转换方法
     * @param pageData dy集合
     * @param presetEnum 对应枚举
     * @param refIgnoreList 忽略字段
     */
    public static void  convertRefField(DynamicObjectCollection pageData,DataModelPresetEnum presetEnum,Set<String> refIgnoreList) {
        Map<String, Map<String, String>> refShowNameMap
                = qryRefShowName(pageData, presetEnum, refIgnoreList);

        // A field is overwritten only when a non-empty display name is found, so codes with no
        // mapping keep their original value.
        if (MapUtils.isNotEmpty(refShowNameMap)){
            for (DynamicObject pageDatum : pageData) {
                for (Map.Entry<String, Map<String, String>> entry : refShowNameMap.entrySet()) {
                    Map<String, String> showNameMap = entry.getValue();
                    if (MapUtils.isNotEmpty(showNameMap)){
                        String showName = showNameMap.get(pageDatum.getString(entry.getKey()));
                        if (StringUtils.isNotEmpty(showName)){
                            pageDatum.set(entry.getKey(),showName);
                        }
                    }
                }
            }
        }
    }


    /**
     * 查询引用类型用名称，返回 key=字段名，value=（key=编码（factField字段的编码） value=显示名称）
     * @param pageData dy集合
     * @param presetEnum 对应枚举
     * @param refIgnoreList 忽略字段
     * @return 字段名到编码-显示名称映射
     */
    public static Map<String, Map<String, String>> qryRefShowName(DynamicObjectCollection pageData
            , DataModelPresetEnum presetEnum, Set<String> refIgnoreList) {
        // An empty page or a preset with no form id gives an empty map, and callers then change
        // nothing.
        if (CollectionUtils.isEmpty(pageData)|| StringUtils.isEmpty(presetEnum.getFormId())){
            return Collections.emptyMap();
        }
        refIgnoreList = null != refIgnoreList ? refIgnoreList : Collections.emptySet();
        // Maps property names to their alias; a preset is matched when its field equals that
        // alias.
        Map<String,String> dbFieldMapping = MetadataUtil.getPropertyToAlias(presetEnum.getFormId());

        Collection<EPDMDataModelPreset> refCollection =
                DataModelPresetHelper.getDataModelRefPresetByEnum(presetEnum);
        //field=模型预设
        Map<String, EPDMDataModelPreset> dimToPreset = refCollection.stream()
                .collect(Collectors.toMap(EPDMDataModelPreset::getField, a -> a, (v1, v2) -> v1));

        Map<String, Pair<EPDMDataModelPreset, Set<String>>>
                dimToPresetByPropName =   new HashMap<>(16);

        // Properties come from the first row, so every row is taken to share that type.
        DataEntityPropertyCollection entityProperties = pageData.get(0).getDynamicObjectType().getProperties();

        for (IDataEntityProperty property : entityProperties) {
            // Alias
            EPDMDataModelPreset epdmDataModelPreset = dimToPreset.get(dbFieldMapping.get(property.getName()));
            if (epdmDataModelPreset != null && !refIgnoreList.contains(property.getName())) {

                // Each pair joins the preset with the set of distinct codes gathered for that
                // property.
                dimToPresetByPropName.put(property.getName(), Pair.onePair(epdmDataModelPreset,new HashSet<>(16)));
            }
        }

        if (MapUtils.isEmpty(dimToPresetByPropName)){
            return Collections.emptyMap();
        }

        Map<String, Map<String, String>> refShowNameMap =  new HashMap<>(16);
        for (DynamicObject pageDatum : pageData) {
            for (IDataEntityProperty property : entityProperties) {
                String propName =  property.getName();
                String propValue = pageDatum.getString(propName);
                Pair<EPDMDataModelPreset, Set<String>> pair = dimToPresetByPropName.get(propName);
                // Empty values are skipped, so only distinct, non-empty codes are sent to the
                // lookup.
                if (null != pair && StringUtils.isNotEmpty(propValue)){
                    pair.p2.add(propValue);
                }
            }

        }

        for (Map.Entry<String, Pair<EPDMDataModelPreset, Set<String>>> entry : dimToPresetByPropName.entrySet()) {
            Pair<EPDMDataModelPreset, Set<String>> pair = entry.getValue();
            // One batch lookup runs per reference property, not one per row.
            refShowNameMap.put(entry.getKey(), DataModelPresetHelper.qryRefShowNameMulti(pair.p1, pair.p2));
        }

        return refShowNameMap;
    }








    /**
     * Always throws, so the class can be used only through its static members.
     */
    private EPMLCashFlowHelper(){String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。","EPMLCashFlowHelper_2","epm-epml-business",new Object[0]),getClass().getName());throw new IllegalStateException(msg);}

}
