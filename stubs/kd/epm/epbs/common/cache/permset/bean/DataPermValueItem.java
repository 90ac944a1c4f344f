// Stand-in for the EPM base module's DataPermValueItem: a granted combination of members, one per dimension of the set.
package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

public class DataPermValueItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataPermMemItem[] membs;

    public DataPermValueItem(DataPermMemItem... membs) {
        this.membs = membs;
    }

    /** The members, in the order of the permission set's dimensions. */
    public DataPermMemItem[] getMembs() {
        return membs;
    }
}
