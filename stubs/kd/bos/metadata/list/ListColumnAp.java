// Stand-in for the Cosmic platform's ListColumnAp: the design of one list column (its field, order and filter settings).
package kd.bos.metadata.list;

import kd.bos.list.ListColumn;
import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<ListColumn> {

    private String listFieldId;
    private String columnOrderAndFilter;
    private String seqColumnType;
    private String order;

    public String getListFieldId() {
        return listFieldId;
    }

    public void setListFieldId(String listFieldId) {
        this.listFieldId = listFieldId;
    }

    public void setColumnOrderAndFilter(String columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    public void setSeqColumnType(String seqColumnType) {
        this.seqColumnType = seqColumnType;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
