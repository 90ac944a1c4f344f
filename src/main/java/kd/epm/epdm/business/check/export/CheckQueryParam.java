/*
 * Holds the query parameters for exporting a check report: scenario, period and report type, the
 * header ids picked on the page, a filter for re-running the query when nothing is picked, the
 * fields to export, and a sort order. Both lists start empty rather than null. The three-argument
 * constructor fills only scenario, period and report type, and the rest are left for the setters.
 */
package kd.epm.epdm.business.check.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.common.check.enums.ReportType;

/**
 * 核对报表导出的查询参数
 */
public class CheckQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long scenarioId;
    private Long periodId;
    private ReportType reportType;
    // 前端选中的表头id
    private List<Long> selectedIds = new ArrayList<>(16);
    // 未选中时重新查询的过滤条件
    private QFilter filter;
    // 导出字段
    private List<String> exportFields = new ArrayList<>(16);
    /**
     * Stays null unless it is set, and no default sort is supplied here.
     */
    private String orderBy;

    public CheckQueryParam() {
    }

    public CheckQueryParam(Long scenarioId, Long periodId, ReportType reportType) {
        this.scenarioId = scenarioId;
        this.periodId = periodId;
        this.reportType = reportType;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public List<Long> getSelectedIds() {
        // Returns the live list, so callers can add ids to it in place. setSelectedIds replaces
        // the list outright, so passing null there leaves it null despite the empty default.
        return selectedIds;
    }

    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<String> getExportFields() {
        return exportFields;
    }

    public void setExportFields(List<String> exportFields) {
        this.exportFields = exportFields;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
