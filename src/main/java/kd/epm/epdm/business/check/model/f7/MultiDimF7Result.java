/*
 * Collects one selected member per dimension number, in insertion order, so a cross-dimension
 * selection can be read back whole or one dimension at a time. Adding the same dimension number
 * again replaces its earlier member.
 */
package kd.epm.epdm.business.check.model.f7;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 结构实现跨维度功能
 */
public class MultiDimF7Result implements Serializable {

    /**
     * 维度的映射关系。key：维度number，value：维度成员
     */
    private final Map<String, DimParamter> dimMemSelectRangeMap = new LinkedHashMap<>(16);

    public void addSelectRangeScope(String dimNum, DimParamter rowData) {
        dimMemSelectRangeMap.put(dimNum, rowData);
    }

    public Map<String, DimParamter> getDimMemSelectRangeMap() {
        // The live map is returned, so changes a caller makes to it alter this result.
        return dimMemSelectRangeMap;
    }

    public DimParamter getDimParamter(String dimNum) {
        return getDimMemSelectRangeMap().get(dimNum);
    }

}
