// Stand-in for the Cosmic platform's BeforeCreateListColumnsArgs: the columns and column groups a list is about to create.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;
import kd.bos.list.ListColumnGroup;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private List<IListColumn> listColumns;
    private List<ListColumnGroup> listGroupColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns, List<ListColumnGroup> listGroupColumns) {
        super(source);
        this.listColumns = listColumns == null ? new ArrayList<>() : listColumns;
        this.listGroupColumns = listGroupColumns == null ? new ArrayList<>() : listGroupColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public List<ListColumnGroup> getListGroupColumns() {
        return listGroupColumns;
    }
}
