/*
 * Serves one page of list rows straight from the entity's table. getData keeps only properties
 * that have a physical column and field permission. It queries that page with the list filters
 * plus data permission and copies each row into an object of a type built for the call. Replacing
 * base-data keys waits until every row is read: loadBaseData fetches each referenced base entity
 * once for the whole page, and only then do the deferred setters run. getRealCount uses the same
 * filters, so the total matches the pages.
 */
package kd.epm.epdm.common.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 模型列表的数据：按页查询表单数据（带数据权限、去掉无权限字段），引用的基础资料批量加载
 */
public class QueryBillListService extends EPDMBillListService implements IListDataProvider {

    /**
     * A name longer than this suffix and ending with it, such as "orgrow", is also written under
     * the name without it, "org"; a property named exactly "row" fails the length check and is
     * left alone.
     */
    private static final String ROW_SUFFIX = "row";

    /** 列表原来的数据提供者 */
    protected final IListDataProvider provider;
    /** 列表的过滤条件 */
    protected final List<QFilter> listFilters = new ArrayList<>(8);
    /**
     * Passed unchanged as the sort of the page query; getRealCount does not use it.
     */
    protected String orderBy;
    /**
     * Read only by checkPermFields to fill the model name into its message, where null shows as an
     * empty string.
     */
    private String dataModelName;

    /**
     * The entity number goes to the base class, which supplies getEntityNumber, getDBService,
     * withPerm, hasPermField and allPresetFields used below.
     */
    public QueryBillListService(String entityNumber, IListDataProvider provider) {
        super(entityNumber);
        this.provider = provider;
    }

    @Override
    public void setQFilters(List<QFilter> qFilters) {
        // Clearing first makes each call replace the earlier filters. A null list leaves none, and
        // null entries are dropped so withPerm only receives real filters.
        listFilters.clear();
        if (qFilters != null) {
            qFilters.stream().filter(java.util.Objects::nonNull).forEach(listFilters::add);
        }
    }

    @Override
    public void setOrderByExpr(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setDataModelName(String dataModelName) {
        this.dataModelName = dataModelName;
    }

    /**
     * 查询条件：列表过滤加数据权限
     */
    public QFilter[] getFilters() {
        // Built anew on each call; getData and getRealCount both use it, so a page and the total
        // apply the same conditions.
        return withPerm(listFilters);
    }

    /**
     * 没有权限的预置字段的提示
     */
    public Optional<String> checkPermFields() {
        // allPresetFields maps field name to display label. Entries with a null name are skipped,
        // and a null label falls back to the name; the collected names are joined into one
        // message.
        List<String> noPerm = allPresetFields.entrySet().stream()
                .filter(e -> e.getKey() != null && !hasPermField(e.getKey()))
                .map(e -> e.getValue() == null ? e.getKey() : e.getValue())
                .collect(Collectors.toList());
        if (noPerm.isEmpty()) {
            return Optional.empty();
        }
        String model = dataModelName == null ? "" : dataModelName;
        return Optional.of(String.format(ResManager.loadKDString("没有模型%1$s字段%2$s的查看权限。",
                "QueryBillListService_0", "epm-epml-common"), model, String.join("、", noPerm)));
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        String entity = getEntityNumber();
        EPDMDBCommonService service = getDBService(entity);
        // Ordered as the entity metadata lists its properties, so the select list and the output
        // columns follow that order.
        Map<String, IDataEntityProperty> properties = listProperties(entity, service);
        Set<String> newSelectFields = new LinkedHashSet<>(properties.keySet());
        // Maps each selected field to output property names: every field targets itself, and a
        // row-suffixed field also targets its stripped name.
        Multimap<String, String> map = ArrayListMultimap.create();
        Map<String, BasedataProp> keyBase = new HashMap<>(8);
        properties.forEach((name, property) -> {
            map.put(name, name);
            // 行表上的表头字段（表头字段名 + "row"，见凭证保存）在列表中按表头字段名显示
            if (name.length() > ROW_SUFFIX.length() && name.endsWith(ROW_SUFFIX)) {
                map.put(name, name.substring(0, name.length() - ROW_SUFFIX.length()));
            }
            // Only the original property name is registered, so the stripped alias of a base-data
            // field keeps its raw key value.
            if (property instanceof BasedataProp) {
                keyBase.put(name, (BasedataProp) property);
            }
        });
        DynamicObjectType type = new DynamicObjectType(entity);
        // The set drops duplicate names: if both "org" and "orgrow" are selected, one "org"
        // property is registered and the value written later in select order wins.
        new LinkedHashSet<>(map.values()).forEach(name -> type.registerSimpleProperty(new DynamicSimpleProperty(name, Object.class, null)));
        DynamicObjectCollection data = new DynamicObjectCollection(type, null);
        // For each base-data property, holds the keys seen on this page and, after loading, the
        // loaded objects by primary key; action holds one setter per non-null base-data cell.
        Map<String, Tuple<Set<Object>, Map<Object, DynamicObject>>> collector = new HashMap<>(8);
        List<Runnable> action = new ArrayList<>(16);
        // Returns before querying when no property is visible, so no query with an empty select
        // list is sent; the returned collection's type then has no properties.
        if (newSelectFields.isEmpty()) {
            return data;
        }
        // A negative start is clamped to 0 and limit is passed as given; the dataset is closed
        // before base data is loaded.
        try (DataSet rows = service.queryDataSet(getClass().getName(), entity, String.join(",", newSelectFields),
                getFilters(), orderBy, Math.max(0, start), limit, false)) {
            buildData(data, rows, type, newSelectFields, map, keyBase, collector, action);
        }
        // One load per base-data property covers every key on the page, however many rows share
        // it.
        loadBaseData(keyBase, collector);
        // Must follow loadBaseData: run earlier, the lookup maps are still empty and every cell
        // keeps its raw key. Keys with no loaded object also keep their raw value.
        action.forEach(Runnable::run);
        return data;
    }

    @Override
    public int getRealCount() {
        // Counts with the same filters as getData, without paging or ordering.
        String entity = getEntityNumber();
        return getDBService(entity).count(entity, getFilters());
    }

    /**
     * 数据集的行转为列表数据
     */
    public void buildData(DynamicObjectCollection data, DataSet rows, DynamicObjectType dynamicObjectType, Set<String> newSelectFields,
                          Multimap<String, String> map, Map<String, BasedataProp> keyBase,
                          Map<String, Tuple<Set<Object>, Map<Object, DynamicObject>>> collector, List<Runnable> action) {
        // Rows are appended in dataset order, so orderBy decides the list order.
        while (rows.hasNext()) {
            data.add(buildDynamicObject(rows.next(), dynamicObjectType, newSelectFields, map, keyBase, collector, action));
        }
    }

    /**
     * 一行数据转为列表数据包：map 为 查询字段 -> 数据包属性；基础资料属性先收集主键，加载后由 action 赋值
     */
    protected DynamicObject buildDynamicObject(Row row, DynamicObjectType dynamicObjectType, Set<String> newSelectFields,
                                               Multimap<String, String> map, Map<String, BasedataProp> keyBase,
                                               Map<String, Tuple<Set<Object>, Map<Object, DynamicObject>>> collector,
                                               List<Runnable> action) {
        DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
        for (String field : newSelectFields) {
            Object value = row.get(field);
            // Fields missing from map are written under their own name; getData maps every
            // selected field, so this fallback matters only to other callers.
            Collection<String> targets = map.containsKey(field) ? map.get(field) : Collections.singleton(field);
            for (String target : targets) {
                dynamicObject.set(target, value);
                // Null values are neither collected nor given a setter, so they stay null.
                if (value != null && keyBase.containsKey(target)) {
                    // One tuple per property is shared by all rows, and its set keeps each key
                    // once.
                    Tuple<Set<Object>, Map<Object, DynamicObject>> refs = collector.computeIfAbsent(target,
                            k -> new Tuple<>(new HashSet<>(16), new HashMap<>(16)));
                    refs.item1.add(value);
                    // The closure captures this row's object, target and key, and runs after
                    // loading; the lookup succeeds only if a loaded primary key equals the row
                    // value.
                    action.add(() -> {
                        DynamicObject ref = refs.item2.get(value);
                        if (ref != null) {
                            dynamicObject.set(target, ref);
                        }
                    });
                }
            }
        }
        return dynamicObject;
    }

    private void loadBaseData(Map<String, BasedataProp> keyBase, Map<String, Tuple<Set<Object>, Map<Object, DynamicObject>>> collector) {
        collector.forEach((property, refs) -> {
            // keyBase always holds this property, because the collector only gains keys that
            // keyBase contains. A null base entity or an empty key set leaves the raw values in
            // place.
            String baseEntity = keyBase.get(property).getBaseEntityId();
            if (baseEntity == null || refs.item1.isEmpty()) {
                return;
            }
            // Only id, number and name are loaded, stored by primary key for the deferred setters.
            for (DynamicObject ref : BusinessDataServiceHelper.load(baseEntity, "id,number,name",
                    new QFilter[]{new QFilter("id", "in", new ArrayList<>(refs.item1))})) {
                refs.item2.put(ref.getPkValue(), ref);
            }
        });
    }

    /**
     * 列表的字段：表上有字段且有权限的属性
     */
    private Map<String, IDataEntityProperty> listProperties(String entity, EPDMDBCommonService service) {
        // Column names and aliases are lowercased with Locale.ROOT, so matching ignores case and
        // does not depend on the default locale.
        Set<String> columns = service.getColumnNames(MetadataUtil.getTableName(entity)).stream()
                .map(c -> c.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        Map<String, IDataEntityProperty> result = new LinkedHashMap<>(32);
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            String alias = property.getAlias();
            // A property is kept only when it has an alias, that alias is a column of the table,
            // and the user has permission on its name; the property name, not the alias, is then
            // selected.
            if (alias != null && columns.contains(alias.toLowerCase(Locale.ROOT)) && hasPermField(property.getName())) {
                result.put(property.getName(), property);
            }
        }
        return result;
    }
}
