// Stand-in for the Cosmic platform's FieldAp: the design of a field editor on a form, bound to an entity field.
package kd.bos.metadata.form.control;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {

    private String fieldId;
    private Field field;

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setField(Field field) {
        this.field = field;
    }
}
