// Stand-in for the Cosmic platform's CommonBaseDataFilterColumn: a common filter on a base-data field, with its default value.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends FilterColumn {

    private String defaultValue;

    public CommonBaseDataFilterColumn() {
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
