/*
 * Serializable description of one OLAP-style quota query. It holds the application, the model and
 * business-model ids and numbers, the numeric display format, the dimension selections in dims, a
 * separate filterDims list, a calculation method, a cloud-configuration id, an expression, and the
 * paging values. Both OlapDetailDim lists carry include and exclude members for each dimension.
 * All state lives in plain fields that are set through setters or the three-argument constructor,
 * and page and pageSize both start at -1.
 */
package kd.epm.epdm.business.quota.model;

import java.io.Serializable;
import java.util.List;

/**
 * 指标明细（olap查询方式）
 *
 */
public class OlapDetail implements Serializable {

    /**
     * 应用标识
     */
    private String app;
    /**
     * 模型
     */
    private Long modelId;
    /**
     * 模型编码
     */
    private String modelNumber;
    /**
     * 业务模型id
     */
    private Long bizModelId;
    /**
     * 业务模型编码
     */
    private String bizModelNumber;
    /**
     * 数值格式信息
     */
    private NumericFormat numericFormat;

    /**
     * 具体的查询信息
     */
    private List<OlapDetailDim> dims;

    /**
     * 计算方式
     */
    private String gmethod;

    /**
     * 云配置id
     */
    private Long databaselink;

    /**
     * 查询表达式
     */
    private String expression;

    /**
     * 过滤维度
     */
    private List<OlapDetailDim> filterDims;

    /**
     * 分页查询-page
     */
    private int page = -1;

    /**
     * 分页查询-pageSize
     */
    private int pageSize = -1;

    /**
     * Leaves every reference field null; only page and pageSize keep their -1 defaults.
     */
    public OlapDetail() {
    }

    /**
     * Sets only app, modelId and bizModelId. The model and business-model numbers, the format,
     * both dimension lists and the other fields stay null until they are set.
     */
    public OlapDetail(String app, Long modelId, Long bizModelId) {
        this.app = app;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<OlapDetailDim> getDims() {
        return dims;
    }

    public void setDims(List<OlapDetailDim> dims) {
        this.dims = dims;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public NumericFormat getNumericFormat() {
        return numericFormat;
    }

    public void setNumericFormat(NumericFormat numericFormat) {
        this.numericFormat = numericFormat;
    }

    public String getGmethod() {
        return gmethod;
    }

    public void setGmethod(String gmethod) {
        this.gmethod = gmethod;
    }

    public Long getDatabaselink() {
        return databaselink;
    }

    public void setDatabaselink(Long databaselink) {
        this.databaselink = databaselink;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public List<OlapDetailDim> getFilterDims() {
        return filterDims;
    }

    public void setFilterDims(List<OlapDetailDim> filterDims) {
        this.filterDims = filterDims;
    }

    /**
     * -1 is the initial value of both page and pageSize, and any other value is stored unchecked.
     * A reader can tell an unset value from a set one by comparing it with -1.
     */
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
