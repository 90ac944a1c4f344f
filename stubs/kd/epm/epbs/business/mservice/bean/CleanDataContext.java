// Stand-in for the EPBS clean-data context: which cells of a model's data to clear (member scopes by dimension, a filter).
package kd.epm.epbs.business.mservice.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.member.bean.MemberScope;

public class CleanDataContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long bizModelId;
    private final Map<String, List<MemberScope>> dimMemScopes = new HashMap<>();
    private final Map<String, List<MemberScope>> cleanDimMemScopes = new HashMap<>();
    private final Set<String> ignoreDimFields = new HashSet<>();
    private final Map<String, Object> customParams = new HashMap<>();
    private QFilter qFilter;

    public CleanDataContext(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    /** The member scopes to clear, by dimension number. */
    public Map<String, List<MemberScope>> getDimMemScopes() {
        return dimMemScopes;
    }

    /** The configured clear ranges, by dimension number (merged into getDimMemScopes by the caller). */
    public Map<String, List<MemberScope>> getCleanDimMemScopes() {
        return cleanDimMemScopes;
    }

    public Set<String> getIgnoreDimFields() {
        return ignoreDimFields;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
