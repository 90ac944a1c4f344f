// Stand-in for the EPBS multidimensional stream query config: dimensions, measures, grouping, member filters and batch size.
package kd.epm.epbs.business.mservice.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MDDQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> dims = new HashSet<>();
    private List<String> measures = new ArrayList<>();
    private List<String> group = new ArrayList<>();
    private Map<String, List<String>> filters = new HashMap<>();
    private Map<String, List<String>> measureFilter = new HashMap<>();
    private int batchSize;

    public Set<String> getDims() {
        return dims;
    }

    public void setDims(Set<String> dims) {
        this.dims = dims;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = measures;
    }

    public List<String> getGroup() {
        return group;
    }

    public void setGroup(List<String> group) {
        this.group = group;
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }

    public void setFilters(Map<String, List<String>> filters) {
        this.filters = filters;
    }

    public Map<String, List<String>> getMeasureFilter() {
        return measureFilter;
    }

    public void setMeasureFilter(Map<String, List<String>> measureFilter) {
        this.measureFilter = measureFilter;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
