// Stand-in for the Cosmic platform's SchemeFilterColumnAp: the design of one field of a list's filter scheme.
package kd.bos.metadata.filter;

import kd.bos.filter.SchemeFilterColumn;
import kd.bos.metadata.form.ControlAp;

public class SchemeFilterColumnAp extends ControlAp<SchemeFilterColumn> {

    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
