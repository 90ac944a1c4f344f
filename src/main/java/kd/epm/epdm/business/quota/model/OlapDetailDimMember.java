/*
 * Extends Member with a view id and an integer scope; OlapDetailDim.getNumberIdsByScope reads the
 * scope when it maps member ids to scopes.
 */
package kd.epm.epdm.business.quota.model;

import kd.epm.epbs.common.cache.model.Member;

public class OlapDetailDimMember extends Member {

    private long viewId;

    private int scope;

    public OlapDetailDimMember() {
    }

    /**
     * Passes id, number and name on to Member. In the argument order, scope comes before viewId.
     */
    public OlapDetailDimMember(Long id, String number, String name, int scope, long viewId) {
        super(id, number, name);
        this.viewId = viewId;
        this.scope = scope;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
