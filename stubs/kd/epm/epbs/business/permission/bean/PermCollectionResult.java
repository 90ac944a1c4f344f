// Stand-in for the EPBS permission result as a collection of permitted ids (hasAllPerm: everything is permitted).
package kd.epm.epbs.business.permission.bean;

import java.util.Collection;

public class PermCollectionResult {

    private final boolean hasAllPerm;
    private final Collection<Long> collection;

    public PermCollectionResult(boolean hasAllPerm, Collection<Long> collection) {
        this.hasAllPerm = hasAllPerm;
        this.collection = collection;
    }

    public PermCollectionResult(Collection<Long> collection) {
        this(false, collection);
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    /** The permitted ids; null when everything is permitted. */
    public Collection<Long> getCollection() {
        return collection;
    }
}
