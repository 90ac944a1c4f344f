// Stand-in for the EPM base module's DataPermTreeItem: the values a permission set grants the user, split by read and write.
package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataPermTreeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long permSetId;
    private final List<DataPermValueItem> read = new ArrayList<>();
    private final List<DataPermValueItem> write = new ArrayList<>();

    public DataPermTreeItem(Long permSetId) {
        this.permSetId = permSetId;
    }

    public Long getPermSetId() {
        return permSetId;
    }

    /** Values granted for reading only. */
    public List<DataPermValueItem> getRead() {
        return read;
    }

    /** Values granted for reading and writing. */
    public List<DataPermValueItem> getWrite() {
        return write;
    }
}
