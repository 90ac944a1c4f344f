/*
 * Filter node settings whose filter list is never null: it starts empty, and the setter replaces
 * null with a new empty list.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 过滤节点
 */
public class FilterNodeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<SolutionFilterProps> filters = new ArrayList<>(0);

    /**
     * Returns the live list, so adding to it changes this config.
     */
    public List<SolutionFilterProps> getFilters() {
        return filters;
    }

    public void setFilters(List<SolutionFilterProps> filters) {
        this.filters = filters == null ? new ArrayList<>(0) : filters;
    }
}
