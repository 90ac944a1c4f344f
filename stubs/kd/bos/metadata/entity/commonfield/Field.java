// Stand-in for the Cosmic platform's metadata Field: a field of an entity design, stored in a table column.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public abstract class Field extends EntityItem {

    private String fieldName;

    /** The table column of the field. */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
