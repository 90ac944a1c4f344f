// Stand-in for the EPM base module's DataPermMemItem: one member (id and number) of a data permission value.
package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

public class DataPermMemItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long memId;
    private final String number;

    public DataPermMemItem(Long memId, String number) {
        this.memId = memId;
        this.number = number;
    }

    public Long getMemId() {
        return memId;
    }

    public String getNumber() {
        return number;
    }
}
