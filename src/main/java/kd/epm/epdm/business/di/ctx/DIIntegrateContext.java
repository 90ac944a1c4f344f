/*
 * Holds one integration run's scope and custom params, and loads its dimension mappings lazily.
 * The first mapping getter calls DIMappedBuilder.getAllMapping once and caches the result. Every
 * later getter reads a sub-map ("allMapping", "defMapping", "mappingIndex", "dimIndex" or a
 * dimension set) from that cached map. The clear methods null or remove entries in it, and
 * clearAllMapping drops it so the next read rebuilds it. The source product and the metric set are
 * also computed once and kept.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.enums.IntegrateProductEnum;
import kd.epm.epdm.business.di.service.AbstractDIIntegrateService;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * @Description 缓存并共享数据处理过程中的必需环境参数
 *
 */
public class DIIntegrateContext implements DIIIntegrateContext {
    // 方案信息
    private Pair<Long, String> model;

    private Pair<Long, String> busModel;

    private Pair<Long, String> scheme;

    private IntegrateProductEnum srcProduct;


    private Map<String, List<String>> fy;

    private Map<String, List<String>> period;

    private Map<String, List<String>> org;

    private Map<String, List<String>> otherTarDim;

    /**
     * 存放自定义参数
     */
    private Map<String, Object> customParams;

    /** 数据处理过程的维度映射参数*/
    private Map<String, Object> mappingMap;

    /**
     * Stays null until setValueList is called.
     */
    private ValueList valueList;

    /*---------------以下为执行服务类信息-------------------*/
    Class<? extends AbstractDIIntegrateService> serviceClass;

    /**
     * Filled on the first getMetrics call and never reset, not even by the clear methods.
     */
    private Set<String> metricSet;

    String app;
    String batNo;

    /**
     * A null org returns a new empty map on each call, so writes to the returned map are not kept.
     */
    public Map<String, List<String>> getOrg() {
        return (org==null)?new HashMap(16):org;
    }

    public Map<String, List<String>> getOtherTarDim() {
        return otherTarDim == null?new HashMap<>(16):otherTarDim;
    }

    public void setOtherTarDim(Map<String, List<String>> otherTarDim) {
        this.otherTarDim = otherTarDim;
    }

    /**
     * The consumer passes a null serviceClass. getServiceClass then returns null, so callers must
     * not rely on it in that path.
     */
    public DIIntegrateContext(Pair<Long, String> model, Pair<Long, String> busModel, Pair<Long, String> scheme, Map<String, List<String>> org,
                              Map<String, List<String>> fy, Map<String, List<String>> period,
                              Class<? extends AbstractDIIntegrateService> serviceClass,String app, String batNo) {
        this.model = model;
        this.busModel = busModel;
        this.scheme = scheme;
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.serviceClass = serviceClass;
        this.app = app;
        this.batNo = batNo;
        initEnv();
    }

    /**
     * 初始化自定义参数容器
     */
    private void initEnv() {
        customParams = new HashMap<>();
    }

    @Override
    public String getApp() {
        return app;
    }

    @Override
    public String getBatNo() {
        return batNo;
    }
    @Override
    public Pair<Long, String> getSchema() {
        return scheme;
    }

    @Override
    public Map<String, List<String>> getFy() {
        return (fy == null)?new HashMap<>(16):fy;
    }

    @Override
    public Map<String, List<String>> getPeriod() {
        return (period == null)?new HashMap<>(16):period;
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    @Override
    public Pair<Long, String> getBusModel(){
        return busModel;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        // The cast is unchecked: asking for the wrong T fails with ClassCastException where the
        // caller uses the value, and a missing key gives null.
        return (T) customParams.get(key);
    }

    @Override
    public <T> void putCustomParam(String key, T val) {
        customParams.put(key, val);
    }

    @Override
    public ValueList getValueList() {
        // Like getOrg, a missing value yields a fresh ValueList that is not stored until
        // setValueList is called.
        return valueList == null?new ValueList():valueList;
    }

    @Override
    public void setValueList(ValueList values) {
        this.valueList = values;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<String> getMetrics() {
        // Built from the combination and special combination mappings on the first call. Later
        // changes to the mapping cache do not change the returned set.
        if (metricSet != null) {
            return metricSet;
        }
        metricSet = new HashSet<>(16);
        Map<String, List<DIMappedRow>> allMapping = (Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping");
        List<DIMappedRow> combMapping = allMapping.get("CombMapping");
        List<DIMappedRow> SpecialCombMapping = allMapping.get("SpecialCombMapping");
        DIIntegrationUtil.addMetrics(metricSet, combMapping);
        DIIntegrationUtil.addMetrics(metricSet, SpecialCombMapping);
        return metricSet;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getMappingMap() {
        if (mappingMap == null) {
            // Built once from model, busModel, scheme and app. Every mapping getter goes through
            // here, so the first getter called pays the load cost.
            mappingMap = new DIMappedBuilder().getAllMapping(model, busModel, scheme, app);
        }
        return mappingMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, List<String>> getDefMapping() {
        return (Map<String, List<String>>) getMappingMap().get("defMapping");
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<DIMappedRow> getCombineMapping() {
        // A missing or cleared CombMapping gives an empty list. getSimpleMappingByKey has no such
        // guard and returns null.
        return ((Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping")).get("CombMapping") == null ?
                new ArrayList<>(1) : ((Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping")).get("CombMapping");
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<DIMappedRow> getSpecialCombMapping() {
        return ((Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping")).get("SpecialCombMapping") == null ?
                new ArrayList<>(1) : ((Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping")).get("SpecialCombMapping");
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getAllSrcDim() {
        return (Set<String>) getMappingMap().get("allSrcDim");
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getAllTarDim() {
        return (Set<String>) getMappingMap().get("allTarDim");
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> getSingleDimMapExtend() {
        return (Map<String, String>) getMappingMap().get("singleDimMapExtend");
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getTarDimFromComb() {
        return (Set<String>) getMappingMap().get("tarDimFromComb");
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<DIMappedRow> getSimpleMappingByKey(String key) {
        return ((List<DIMappedRow>) ((Map<String, Object>)getMappingMap().get("allMapping")).get(key));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<Integer, Object> getSimpleMappingIndexByKey(String key) {
        return (Map<Integer, Object>) ((Map<String, Object>)getMappingMap().get("mappingIndex")).get(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<Long, String> getDimIndexByKey(String key) {
        return (Map<Long, String>) ((Map<String, Object>)getMappingMap().get("dimIndex")).get(key);
    }

    /**
     * Stores null under the key instead of removing it, so getCombineMapping then returns an empty
     * list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void clearCombineMapping() {
        ((Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping")).put("CombMapping", null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void clearSimpleMapping(String key) {
        ((Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping")).put(key, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void clearSimpleMapping() {
        Map<String, List<DIMappedRow>> allMapping = (Map<String, List<DIMappedRow>>) getMappingMap().get("allMapping");
        // Removes every simple mapping and also "SpecialCombMapping", so getSpecialCombMapping
        // returns an empty list afterward.
        allMapping.entrySet().removeIf(map -> !"CombMapping".equals(map.getKey()));

    }


    @Override
    public void clearAllMapping() {
        // Only the mapping cache is dropped; metricSet and srcProduct keep their earlier values.
        this.mappingMap = null;
    }

    @Override
    public IntegrateProductEnum getSrcProduct() {
        // Loads only "issrc.number" from the epdm_discheme record whose id is scheme.p1 and turns
        // it into the enum. If getEnumByNumber returns null, the record is loaded again on the
        // next call.
        if (srcProduct == null) {
            DynamicObject dyn = BusinessDataServiceHelper
                    .loadSingle(scheme.p1, "epdm_discheme", "issrc.number");
            srcProduct = IntegrateProductEnum.getEnumByNumber(dyn.getString("issrc.number"));
        }
        return srcProduct;
    }

    @Override
    public Class<? extends AbstractDIIntegrateService> getServiceClass() {
        return serviceClass;
    }

}
