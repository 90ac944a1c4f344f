// Stand-in for the EPBS relation-data query info: model and business model, the dimensions/measures to read and member filters.
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RdQueryComInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long bizModelId;
    private List<String> selects = new ArrayList<>();
    private final Map<String, Set<Object>> filters = new LinkedHashMap<>();

    public RdQueryComInfo(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<String> getSelects() {
        return selects;
    }

    public void setSelects(List<String> selects) {
        this.selects = selects == null ? new ArrayList<>() : selects;
    }

    /** Keeps only cells whose dimension is one of the members (several calls on one dimension add members). */
    public void addFilter(String dim, Object[] members) {
        filters.computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(Arrays.asList(members == null ? new Object[0] : members));
    }

    public Map<String, Set<Object>> getFilters() {
        return filters;
    }
}
