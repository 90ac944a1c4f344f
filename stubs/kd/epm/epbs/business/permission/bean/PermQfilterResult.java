// Stand-in for the EPBS permission result as a filter on the business entity (hasAllPerm: the filter lets everything through).
package kd.epm.epbs.business.permission.bean;

import kd.bos.orm.query.QFilter;

public class PermQfilterResult {

    private final boolean hasAllPerm;
    private final QFilter qFilter;

    public PermQfilterResult(boolean hasAllPerm, QFilter qFilter) {
        this.hasAllPerm = hasAllPerm;
        this.qFilter = qFilter == null ? new QFilter("1", "=", 1) : qFilter;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public QFilter qFilter() {
        return qFilter;
    }
}
