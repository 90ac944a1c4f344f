/*
 * Carries one data exchange scheme in memory: model and business model ids, app, number and name,
 * source and target flags, database settings, output options, switches, creator data and mapping
 * version. It also holds child lists of parameters, base attributes and dimension mappings, plus a
 * map of member mappings. Only membMappingMap is created up front; the other collections and
 * importModel stay null until set. Getters return the stored objects, so changes made through them
 * alter the scheme.
 */
package kd.epm.epdm.business.di.bo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * istarg, issrc and singlemetric are Strings, so their values are compared as text rather than
 * read as booleans.
 */
public class DISchemeBO {
    /**
     * 数据模型
     */
    private Long model;

    /**
     * Business model id, kept separately from the model id.
     */
    private Long busModel;

    /**
     * App number, stored as a plain string.
     */
    private String app;

    /**
     * 方案编码
     */
    private String number;

    /**
     * 数据交换方案名称
     */
    private String name;

    /**
     * 是否导出方案
     */
    private String istarg;

    /**
     *是否导入方案
     */
    private String issrc;

    /**
     * 方案数据库类型
     */
    private String datasrctype;

    /**
     * 辅助SQL配置
     */
    private String extendstable;

    /**
     * 方案数据库
     */
    private String database;

    /**
     * 设置目标输出类型
     */
    private String targtype;

    /**
     * 是否合并度量输出为1个字段
     */
    private String singlemetric;

    /**
     * 合并后的字段名
     */
    private String textfield;

    /**
     * 模型导入方式
     */
    private Long importmodeid;

    /**
     * 是否支持特殊成员转换
     */
    private boolean specialmappingable;

    /**
     * 是否启用业务流程
     */
    private boolean startodefault;

    /**
     * 是否支持公式计算
     */
    private boolean calculate;

    /**
     * 创建人
     */
    private Long creator;

    /**
     * 创建时间
     */
    private Date createtime;

    /**
     * 映射版本
     */
    private String mappingVersion;

    /**
     * 方案参数
     */
    private List<DISchemeParamBO> paramList;

    /**
     * 模型导入配置
     */
    private DIImportModelBO importModel;

    /**
     * Base attribute list; null until setBaseAttrList is called.
     */
    private List<DIBaseAttrBO> baseAttrList;

    /**
     * Dimension mapping list; null until setDimMappingList is called.
     */
    private List<DIDimMappingBO> dimMappingList;

    /**
     * LinkedHashMap keeps the member mapping lists in the order their keys were first inserted.
     */
    private Map<String, List<DIMembMappingBO>> membMappingMap = new LinkedHashMap<>(16);

    //OLAP源数据表
    public static final String OLAPDATASYSTEM = "1";

    //扩展SQL数据
    public static final String EXTENDDATASYSTEM = "2";
    /**
     * Values "3" and "4" carry no comment here, so code should use them only through these
     * constant names.
     */
    public static final String OLAPEXTENDDATASYSTEM = "3";
    public static final String EXTENDDATASYSTEMEMR = "4";
    //表数据
    public static final String TABLESYSTEMEMR = "5";
    //分录数据表
    public static final String ENTRIESDATASYSTEM = "6";
    //分录关联模型数据表
    public static final String EMRRELATIONMODEL = "7";
    
    /**
     * Holds the same text as EXTENDDATASYSTEM, so an equals check cannot tell the two apart; which
     * one applies depends on the field being tested.
     */
    public static final String DATASRCTYPE_TABLE = "2";

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public Long getBusModel() {
        return busModel;
    }

    public void setBusModel(Long busModel) {
        this.busModel = busModel;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    /**
     * Returns the stored map itself; putting entries into it changes this scheme.
     */
    public Map<String, List<DIMembMappingBO>> getMembMappingMap() {
        return membMappingMap;
    }

    /**
     * Replaces the map. Passing an unordered map loses the insertion order, and passing null makes
     * the getter return null.
     */
    public void setMembMappingMap(Map<String, List<DIMembMappingBO>> membMappingMap) {
        this.membMappingMap = membMappingMap;
    }

    /**
     * May return null when no list has been set.
     */
    public List<DIDimMappingBO> getDimMappingList() {
        return dimMappingList;
    }

    public void setDimMappingList(List<DIDimMappingBO> dimMappingList) {
        this.dimMappingList = dimMappingList;
    }

    public List<DIBaseAttrBO> getBaseAttrList() {
        return baseAttrList;
    }

    public void setBaseAttrList(List<DIBaseAttrBO> baseAttrList) {
        this.baseAttrList = baseAttrList;
    }

    /**
     * Null until setImportModel is called.
     */
    public DIImportModelBO getImportModel() {
        return importModel;
    }

    public void setImportModel(DIImportModelBO importModel) {
        this.importModel = importModel;
    }

    /**
     * Returns the stored parameter list, or null if none has been set.
     */
    public List<DISchemeParamBO> getParamList() {
        return paramList;
    }

    public void setParamList(List<DISchemeParamBO> paramList) {
        this.paramList = paramList;
    }


    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIstarg() {
        return istarg;
    }

    public void setIstarg(String istarg) {
        this.istarg = istarg;
    }

    public String getIssrc() {
        return issrc;
    }

    public void setIssrc(String issrc) {
        this.issrc = issrc;
    }

    public String getDatasrctype() {
        return datasrctype;
    }

    public void setDatasrctype(String datasrctype) {
        this.datasrctype = datasrctype;
    }

    public String getExtendstable() {
        return extendstable;
    }

    public void setExtendstable(String extendstable) {
        this.extendstable = extendstable;
    }

    public String getTargtype() {
        return targtype;
    }

    public void setTargtype(String targtype) {
        this.targtype = targtype;
    }

    public String getSinglemetric() {
        return singlemetric;
    }

    public void setSinglemetric(String singlemetric) {
        this.singlemetric = singlemetric;
    }

    public String getTextfield() {
        return textfield;
    }

    public void setTextfield(String textfield) {
        this.textfield = textfield;
    }

    public Long getImportmodeid() {
        return importmodeid;
    }

    public void setImportmodeid(Long importmodeid) {
        this.importmodeid = importmodeid;
    }

    /**
     * The three boolean switches are primitives, so an unset scheme reads false rather than null.
     */
    public boolean isSpecialmappingable() {
        return specialmappingable;
    }

    public void setSpecialmappingable(boolean specialmappingable) {
        this.specialmappingable = specialmappingable;
    }

    public boolean isStartodefault() {
        return startodefault;
    }

    public void setStartodefault(boolean startodefault) {
        this.startodefault = startodefault;
    }

    public boolean isCalculate() {
        return calculate;
    }

    public void setCalculate(boolean calculate) {
        this.calculate = calculate;
    }

    /**
     * The mapping version is kept as a string with no format check.
     */
    public String getMappingVersion() {
        return mappingVersion;
    }

    public void setMappingVersion(String mappingVersion) {
        this.mappingVersion = mappingVersion;
    }
}
