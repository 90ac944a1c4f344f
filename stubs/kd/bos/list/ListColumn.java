// Stand-in for the Cosmic platform's ListColumn: a list column showing one entity field.
package kd.bos.list;

public class ListColumn extends AbstractListColumn {

    private boolean blankFieldCanOrderAndFilter;

    public String getFieldKey() {
        return getListFieldKey();
    }

    public void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter) {
        this.blankFieldCanOrderAndFilter = blankFieldCanOrderAndFilter;
    }
}
