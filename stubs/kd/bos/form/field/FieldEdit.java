// Stand-in for the Cosmic platform's FieldEdit: the editor control of a data model field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private IDataEntityProperty property;

    public IDataEntityProperty getProperty() {
        if (property == null && getView() != null && getView().getModel() != null) {
            return getView().getModel().getProperty(getKey());
        }
        return property;
    }
}
