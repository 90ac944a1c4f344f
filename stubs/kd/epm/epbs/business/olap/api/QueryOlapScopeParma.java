// Stand-in for the EPBS OLAP query scope: a dimension and its member value(s).
package kd.epm.epbs.business.olap.api;

import java.io.Serializable;

public class QueryOlapScopeParma implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dim;
    private Object val;

    public QueryOlapScopeParma() {
    }

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }
}
