// Stand-in for the Cosmic platform's FilterColumn: a field offered in a list's filter panel.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FilterColumn extends Control {

    private String fieldName;
    private LocaleString caption;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
        this.key = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
