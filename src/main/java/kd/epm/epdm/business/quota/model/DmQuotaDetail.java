/*
 * Holds the settings of one quota query as a mutable bean: a NumericFormat for displaying values,
 * a list of dimension-filter maps, a calculation method string, a cloud-configuration id, a query
 * expression, a list of DmQuotaEntryDetail rows and a TreeNode for the analysed result. Each field
 * starts null and is read or replaced only through its getter and setter pair. No method checks
 * the values it is given, and each getter returns the same reference its setter stored.
 */
package kd.epm.epdm.business.quota.model;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 各种查询方式的信息
 *
 */
public class DmQuotaDetail {

    /**
     * 数值格式信息
     */
    private NumericFormat numericFormat;
    /**
     * 维度筛选设置
     */
    private List<Map<String, Object>> filterList;
    /**
     * 计算方式
     */
    private String gmethod;
    /**
     * 云配置id
     */
    private Long databaselink;
    /**
     * 查询信息
     */
    private String expression;
    /**
     * 指标明细信息
     */
    private List<DmQuotaEntryDetail> detailList;
    /**
     * 分析的结果的指标信息
     */
    private TreeNode dmTreeNode;

    public NumericFormat getNumericFormat() {
        return numericFormat;
    }

    public void setNumericFormat(NumericFormat numericFormat) {
        this.numericFormat = numericFormat;
    }

    /**
     * Each map in the list describes one dimension filter; this class fixes no keys, so the code
     * that writes the maps and the code that reads them must agree on the keys.
     */
    public List<Map<String, Object>> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<Map<String, Object>> filterList) {
        this.filterList = filterList;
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

    public List<DmQuotaEntryDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<DmQuotaEntryDetail> detailList) {
        this.detailList = detailList;
    }

    public TreeNode getDmTreeNode() {
        return dmTreeNode;
    }

    public void setDmTreeNode(TreeNode dmTreeNode) {
        this.dmTreeNode = dmTreeNode;
    }
}
