// Stand-in for the EPBS permission result as permitted members (hasAllPerm: every member is permitted).
package kd.epm.epbs.business.permission.bean;

import java.util.Collection;

import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;

public class PermCollectionItemResult {

    private final boolean hasAllPerm;
    private final Collection<DataPermMemItem> collection;

    public PermCollectionItemResult(boolean hasAllPerm, Collection<DataPermMemItem> collection) {
        this.hasAllPerm = hasAllPerm;
        this.collection = collection;
    }

    public PermCollectionItemResult(Collection<DataPermMemItem> collection) {
        this(false, collection);
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public Collection<DataPermMemItem> getCollection() {
        return collection;
    }
}
