// Stand-in for the EPM base module's form-field enum contract: an enum constant is a field key of a form and reads it from data.
package kd.epm.epbs.common.enums.form;

import kd.bos.dataentity.entity.DynamicObject;

public interface IFormFieldEnum {

    String name();

    /** The field key. */
    default String s() {
        return name();
    }

    default String getString(DynamicObject dy) {
        return dy.getString(name());
    }

    /** The field as a long; a referenced object gives its id. */
    default long getLong(DynamicObject dy) {
        return dy.getLong(name());
    }

    /** The field as a boolean; the flags "Y"/"N" count too. */
    default boolean getBoolean(DynamicObject dy) {
        return "Y".equalsIgnoreCase(dy.getString(name())) || dy.getBoolean(name());
    }
}
