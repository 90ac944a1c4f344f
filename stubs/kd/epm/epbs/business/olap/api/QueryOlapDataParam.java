// Stand-in for the EPBS OLAP data query parameter: the business model (data set) and the dimension scopes.
package kd.epm.epbs.business.olap.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QueryOlapDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bizModelNumber;
    private List<QueryOlapScopeParma> filters = new ArrayList<>();

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public List<QueryOlapScopeParma> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryOlapScopeParma> filters) {
        this.filters = filters;
    }
}
