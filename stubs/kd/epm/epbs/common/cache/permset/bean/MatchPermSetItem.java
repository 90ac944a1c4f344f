// Stand-in for the EPM base module's MatchPermSetItem: a data permission set (epbs_permset) that applies to a business entity.
package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;
import java.util.List;

public class MatchPermSetItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long permSetId;
    private final String bizNum;
    private final List<String> dims;

    public MatchPermSetItem(Long permSetId, String bizNum, List<String> dims) {
        this.permSetId = permSetId;
        this.bizNum = bizNum;
        this.dims = dims;
    }

    public Long getPermSetId() {
        return permSetId;
    }

    public String getBizNum() {
        return bizNum;
    }

    /** The dimensions (entity numbers) a value of the set combines, in order. */
    public List<String> getDims() {
        return dims;
    }
}
