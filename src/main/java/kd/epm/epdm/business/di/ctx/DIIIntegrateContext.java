/*
 * Contract for the state shared by one integration run. It covers the scheme, model and business
 * model pairs, the org/year/period filters and free-form custom params. It also covers the cached
 * dimension mappings, which can be read by key and cleared piece by piece. In DIIntegrateContext,
 * the no-argument clearSimpleMapping keeps only the "CombMapping" entry, while clearAllMapping
 * drops the whole cache so that it is rebuilt on the next read.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.enums.IntegrateProductEnum;
import kd.epm.epdm.business.di.service.AbstractDIIntegrateService;

public interface DIIIntegrateContext {

    String getApp();
    String getBatNo();

    Pair<Long, String> getSchema();

    Map<String, List<String>> getFy();

    Map<String, List<String>> getPeriod();

    Pair<Long, String> getModel();

    Pair<Long, String> getBusModel();

    Class<? extends AbstractDIIntegrateService> getServiceClass();

    <T> T getCustomParam(String key);

    <T> void putCustomParam(String key, T t);

    Map<String, List<String>> getDefMapping();

    List<DIMappedRow> getCombineMapping();

    List<DIMappedRow> getSpecialCombMapping();

    List<DIMappedRow> getSimpleMappingByKey(String key);

    Map<Integer, Object> getSimpleMappingIndexByKey(String key);

    Map<Long, String> getDimIndexByKey(String key);

    Set<String> getAllSrcDim();

    Set<String> getAllTarDim();

    Map<String, String> getSingleDimMapExtend();

    Set<String> getTarDimFromComb();

    void clearCombineMapping();

    void clearSimpleMapping(String key);

    void clearSimpleMapping();

    void clearAllMapping();

    IntegrateProductEnum getSrcProduct();

    ValueList getValueList();

    void setValueList(ValueList values);

    Collection<String> getMetrics();

    Map<String, List<String>> getOtherTarDim();

    void setOtherTarDim(Map<String, List<String>> otherTarDim);

    Map<String, List<String>> getOrg();

}
