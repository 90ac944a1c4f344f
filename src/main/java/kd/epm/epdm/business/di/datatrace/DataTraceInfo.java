/*
 * Holds one data-trace record to be saved: the model id, the search key of a dimension member
 * combination, the year and period as strings, when and by whom it was updated, and a
 * DataTraceFrom source. It is a plain mutable bean with no checks, so every field stays null until
 * its setter is called.
 */
package kd.epm.epdm.business.di.datatrace;

import java.util.Date;

/**
 * 待保存的数据追溯记录：检索键、年期与数据来源
 */
public class DataTraceInfo {

    private Long modelId;
    // 维度成员组合的检索键
    private String searchKey;
    private String year;
    private String period;
    /**
     * Kept as a mutable java.util.Date, and the getter and setter pass the same instance to and
     * from the caller.
     */
    private Date updateDate;
    private Long modifierId;
    private DataTraceFrom dtf;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public DataTraceFrom getDtf() {
        return dtf;
    }

    public void setDtf(DataTraceFrom dtf) {
        this.dtf = dtf;
    }

}
