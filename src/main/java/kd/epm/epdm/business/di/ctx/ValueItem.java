/*
 * Mutable holder for one output value. It stores the source member number per mapped dimension,
 * the value itself, free-form properties and a data-trace origin. The copy constructor copies the
 * member and property maps shallowly but leaves value and dataTraceFrom unset. A copy therefore
 * starts with the same members and properties and must be given its own value.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epdm.business.di.datatrace.DataTraceFrom;

public class ValueItem implements IValueItem {

    /**
     * Keys are MappedDimItem instances compared by identity. Adding the same instance again
     * replaces its member number.
     */
    private Map<MappedDimItem, String> srcDimMap = new HashMap<>(1);
    private Object value;
    private Map<String, Object> properties = new HashMap<>();
    private DataTraceFrom dataTraceFrom=null;

    public ValueItem() {

    }

    public ValueItem(ValueItem item) {
        this.srcDimMap.putAll(item.srcDimMap);
        this.properties.putAll(item.properties);
    }

    @Override
    public void addMappedMemb(MappedDimItem dimMapped, String membNum) {
        srcDimMap.put(dimMapped, membNum);
    }

    @Override
    public String getMembByMappedDimItem(MappedDimItem dimMapped) {
        return srcDimMap.get(dimMapped);
    }

    @Override
    public <T> void setValue(T v) {
        this.value = v;
    }

    @Override
    public <T> T getValue() {
        return (T) value;
    }

    @Override
    public <T> void setProperty(String key, T t) {
        properties.put(key, t);
    }

    @Override
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    @Override
    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }

    @Override
    public DataTraceFrom getDataTraceFrom() {
        return dataTraceFrom;
    }

    @Override
    public Map<MappedDimItem, String> getMembItems() {
        // Returns the live map, so callers' changes alter this item.
        return srcDimMap;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
