// Stand-in for the EPM base module's RefModelItem: the grants of one permission record (epbs_refmodelperm) on a data model.
package kd.epm.epbs.common.cache.permset.bean;

import java.util.ArrayList;
import java.util.List;

public class RefModelItem {

    private final Long refModelId;
    private final List<RefModelPermValItem> valItems = new ArrayList<>();

    public RefModelItem(Long refModelId) {
        this.refModelId = refModelId;
    }

    public Long getRefModelId() {
        return refModelId;
    }

    public List<RefModelPermValItem> getValItems() {
        return valItems;
    }
}
