/*
 * Mutable description of one query against a scene's main model: the scene id and model type are
 * fixed, while the caller fills in select keys, filters, grouping, sums, ordering, row limit and
 * pager. Select keys and filters are created lazily, so callers can add to the returned
 * collection. Group and sum fields instead fall back to an immutable empty list and must be
 * replaced through their setters.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

public class CheckBizModelQueryParam {

    private final long sceneId;

    private final CheckMainModelTypeEnum modelType;

    private Set<String> selectFieldKeys;

    private List<QFilter> filters;

    private List<String> groupFields;

    private List<String> sumFields;

    private String orderBy;

    /**
     * Defaults to -1 until setTop is called.
     */
    private int top = -1;

    /**
     * The default pager is built from Integer.MAX_VALUE and 1, and getPaper returns this same
     * object by reference.
     */
    private BizDataModelRequest.Pager paper = new BizDataModelRequest.Pager(Integer.MAX_VALUE, 1);

    public CheckBizModelQueryParam(long sceneId, CheckMainModelTypeEnum modelType) {
        this.sceneId = sceneId;
        this.modelType = modelType;
    }

    public long getSceneId() {
        return sceneId;
    }

    public CheckMainModelTypeEnum getModelType() {
        return modelType;
    }

    public Set<String> getSelectFieldKeys() {
        if (selectFieldKeys == null) {
            // LinkedHashSet keeps the keys in the order they are added.
            selectFieldKeys = new LinkedHashSet<>(16);
        }
        return selectFieldKeys;
    }

    public void setSelectFieldKeys(Set<String> selectFieldKeys) {
        this.selectFieldKeys = selectFieldKeys;
    }

    public List<QFilter> getFilters() {
        if (filters == null) {
            filters = new ArrayList<>(16);
        }
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<String> getGroupFields() {
        // Collections.emptyList rejects add with UnsupportedOperationException, so use
        // setGroupFields instead; the same holds for getSumFields.
        return groupFields == null ? Collections.emptyList() : groupFields;
    }

    public void setGroupFields(List<String> groupFields) {
        this.groupFields = groupFields;
    }

    public List<String> getSumFields() {
        return sumFields == null ? Collections.emptyList() : sumFields;
    }

    public void setSumFields(List<String> sumFields) {
        this.sumFields = sumFields;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setPaper(BizDataModelRequest.Pager paper) {
        this.paper = paper;
    }

    public BizDataModelRequest.Pager getPaper() {
        return paper;
    }

}
