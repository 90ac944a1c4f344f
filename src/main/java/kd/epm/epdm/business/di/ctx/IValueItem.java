package kd.epm.epdm.business.di.ctx;

import java.util.Map;

import kd.epm.epdm.business.di.datatrace.DataTraceFrom;

/**
 * A single data value, together with the source member it holds in each mapped dimension, keyed by
 * MappedDimItem.
 */
public interface IValueItem {

    // 源成员mapped key
    void addMappedMemb(MappedDimItem dimMapped, String membNum);

    // return members of mappedDimItem
    String getMembByMappedDimItem(MappedDimItem dimMapped);

    // all members of dimensions
    Map<MappedDimItem, String> getMembItems();

    // value
    <T> void setValue(T value);

    <T> T getValue();

    // other properties
    <T> void setProperty(String key, T value);

    <T> T getProperty(String key);

    // dataTraceFrom
    void setDataTraceFrom(DataTraceFrom dataTraceFrom);

    /**
     * This is null until setDataTraceFrom is called.
     */
    DataTraceFrom getDataTraceFrom();

}
