/*
 * Item kind for a plain field, whose type string is "field". parseRange always returns null, so
 * setValue leaves a Field with an empty value list. buildF7 also returns null, so callers get no
 * picker form for a field.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonTypeName;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

@JsonTypeName(value = "Field")
public class Field extends Item {

    public Field() {
    }

    public Field(String number, String name, boolean mustInput) {
        super(number, name, mustInput);
    }

    @Override
    protected Range parseRange(Object rangeVal) {
        return null;
    }

    @Override
    public FormShowParameter buildF7(IFormView formView) {
        return null;
    }

    @Override
    public String getType() {
        return ItemType.field.name();
    }
}
