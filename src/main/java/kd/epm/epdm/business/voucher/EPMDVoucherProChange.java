/*
 * Rewrites query filters written against the voucher entity's property names so they use the
 * voucher description entity's property names instead, matching the two entities through shared
 * field aliases. The constructor builds both lookup maps, and changeFilter then rewrites each
 * filter item. Full-text "ftlike" items have the property list inside their value rewritten, "id"
 * items are replaced by a number/source-system/source-type match, and other items just get their
 * property renamed. The basedata map filled while collecting aliases lets dotted paths that start
 * at a basedata field keep their sub-field path.
 */
package kd.epm.epdm.business.voucher;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.constant.SystemSeparator;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.common.util.MetadataUtil;

public class EPMDVoucherProChange {

    /**
     * Keys are voucher property names, prefixed with "entryName." for entry fields; values are
     * their metadata aliases.
     */
    private final Map<String, String> propertyToAlias;
    /**
     * Queried only with upper-cased aliases (Locale.ROOT), giving the description entity's
     * property for a voucher alias.
     */
    private final Map<String, String> aliasToPropertyName;
    /**
     * Filled as a side effect of getPropertyToAlias with the keys of aliased basedata fields; the
     * constructor fills it before getNewProperty can read it.
     */
    private final Map<String, BasedataProp> namePropertyMap = new HashMap<>(16);


    public EPMDVoucherProChange() {
        propertyToAlias = getPropertyToAlias("epdm_voucher");
        aliasToPropertyName = MetadataUtil.getAliasToPropertyName("epdm_voucherdesc");
    }


    /**
     * Wraps the array in a mutable list because changeFilter appends to the list it receives.
     */
    public QFilter[] changeFilterByArray(QFilter[] filters) {
        return changeFilter(Lists.newArrayList(filters)).toArray(new QFilter[0]);
    }

    /**
     * Items are changed in place and the same list is returned, so the caller's list must support
     * addAll whenever an id item is converted.
     */
    public List<QFilter> changeFilter(List<QFilter> filters) {

        List<QFilter> rs = new ArrayList<>(16);
        for (QFilter filter : filters) {
            QFBuilder.iterator(filter, item -> {
                String property = item.getProperty();
                if ("ftlike".equals(item.getCP())) {
                    ftlikeValue(item);
                } else if ("id".equalsIgnoreCase(property)) {
                    QFilter fil = uniFilter(item);
                    if (null != fil) {
                        // The id item is turned into the always-true condition 1 = 1 so it stays
                        // in its filter tree but no longer restricts it, while the equivalent
                        // number/source filter is appended.
                        item.__setProperty("1");
                        item.__setCP("=");
                        item.__setValue(1);
                        rs.add(fil);
                    }
                } else {
                    transNewProperty(item, property);
                }
            });
        }

        if (CollectionUtils.isNotEmpty(rs)) {
            filters.addAll(rs);
        }
        return filters;
    }

    private QFilter ftlikeValue(QFilter filter) {
        Object value = filter.getValue();
        String valueStr = value.toString();
        // The first segment holds comma-separated property names and the last holds the search
        // text. For example, "a,b" + separator + "x" becomes the mapped names of a and b, then the
        // separator, then "x". Middle segments are not carried into the new value.
        String[] valueSplit = valueStr.split(SystemSeparator.S_SPLIT + "");
        String properties = valueSplit[0];
        String val = valueSplit[valueSplit.length - 1];

        String[] pArr = properties.split(",");
        StringJoiner propertyJoiner = new StringJoiner(",");
        for (String singleP : pArr) {
            String newProperty = getNewProperty(singleP);
            propertyJoiner.add(newProperty);
        }
        String newVal = propertyJoiner.toString() + SystemSeparator.S_SPLIT + val;

        filter.__setValue(newVal);
        return filter;
    }

    private QFilter transNewProperty(QFilter oldFilter, String property) {
        String newProperty = getNewProperty(property);
        oldFilter.__setProperty(newProperty);
        return oldFilter;
    }

    private QFilter uniFilter(QFilter filter) {
        String cp = filter.getCP();
        Object value = filter.getValue();
        // For "in", each element becomes its own match and the matches are OR-ed. Badly shaped
        // elements are skipped, and null is returned when none qualify or the value is not a
        // Collection.
        if ("in".equals(cp)) {
            List<QFilter> list = new ArrayList<>(16);
            if (value instanceof Collection) {
                for (Object valueSingle : (Collection<Object>) value) {
                    QFilter numberSourceFilter = buildNumberSourceFilter(valueSingle);
                    if (null != numberSourceFilter) {
                        list.add(numberSourceFilter);
                    }
                }
            }
            if (!list.isEmpty()) {
                QFilter remove = list.remove(0);
                for (QFilter qFilter : list) {
                    remove.or(qFilter);
                }
                return remove;
            }
            return null;
        }
        return buildNumberSourceFilter(value);
    }

    private QFilter buildNumberSourceFilter(Object value) {
        // Expects the number, source system and source type joined by ideographic spaces (U+3000);
        // any other shape yields null, leaving the id item unconverted.
        String[] split = value.toString().split("\u3000");
        if (split.length == 3) {
            return new QFilter("numberrow", "=", split[0]).and("sourcesysrow", "=", split[1]).and("sourcestyperow", "=", split[2]);
        }
        return null;
    }

    /**
     * Maps a voucher property path to the description entity's path; names without an alias come
     * back unchanged.
     */
    private String getNewProperty(String property) {


        // 替换
        if (!property.contains(".")) {
            String target = propertyToAlias.get(property);
            if (StringUtils.isEmpty(target)) {
                return property;
            } else {
                // Returns null when the alias has no entry in the description map.
                return aliasToPropertyName.get(target.toUpperCase(Locale.ROOT));
            }
        }
        // 节点1.别名
        String[] split = property.split("\\.");
        if (split.length > 1) {
            String s = split[0];
            // The first segment is a top-level basedata field, e.g. "customer.name": the field is
            // renamed and every later segment such as ".name" is kept.
            if (namePropertyMap.containsKey(s)) {
                String target = propertyToAlias.get(s);
                String pro = aliasToPropertyName.get(target.toUpperCase(Locale.ROOT));
                StringJoiner joiner = new StringJoiner(".");
                joiner.add(pro);
                for (int i = 1; i < split.length; i++) {
                    joiner.add(split[i]);
                }
                return joiner.toString();
            }
            // Otherwise the first two segments are read as entry.field; for "entry.amount.x" the
            // mapped name of "entry.amount" is followed by ".x".
            String proName = s + "." + split[1];
            String target = propertyToAlias.get(proName);
            if (StringUtils.isEmpty(target)) {
                return property;
            }
            String pro = aliasToPropertyName.get(target.toUpperCase(Locale.ROOT));
            return split.length > 2 ? pro + property.substring(proName.length()) : pro;

        }
        // Reached only when splitting yields at most one segment, as for "a." or ".".
        return null;
    }

    /**
     * 排序串原样返回
     *
     * @param orderBy 原排序
     * @return 原排序
     */
    public String changeOrderBy(String orderBy) {
        return orderBy;
    }

    /**
     * 获取非列表库属性名到列表库字段名的映射
     *
     * @param entityNumber 实体编码
     */
    public final Map<String, String> getPropertyToAlias(String entityNumber) {
        Map<String, String> map = new HashMap<>(16);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // An empty prefix keys top-level fields by their bare name.
        getPropertyToAlias("", map, properties);
        return map;
    }

    /**
     * 递归方法-获取非列表库属性名到列表库字段名的映射
     *
     * @param prefix     前缀
     * @param map        映射
     * @param properties 属性集
     */
    private void getPropertyToAlias(String prefix, Map<String, String> map, DataEntityPropertyCollection properties) {
        String name;
        String alias;
        for (IDataEntityProperty property : properties) {
            name = property.getName();
            // Entry fields recurse with the entry's own name as prefix, so fields of a nested
            // entry get only the inner entry name, not the full path.
            if (property instanceof EntryProp) {
                DynamicObjectType itemPropertyType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                getPropertyToAlias(name, map, itemPropertyType.getProperties());
            } else {
                // Only properties with a non-empty alias are recorded; a repeated key overwrites
                // the earlier value.
                if (!StringUtils.isEmpty(alias = property.getAlias())) {
                    final String key = StringUtils.isNotEmpty(prefix) ? prefix + "." + name : name;
                    map.put(key, alias);
                    // Calling the public getPropertyToAlias for another entity also adds that
                    // entity's basedata keys here.
                    if (property instanceof BasedataProp) {
                        namePropertyMap.put(key, (BasedataProp) property);
                    }
                }
            }
        }
    }
}
