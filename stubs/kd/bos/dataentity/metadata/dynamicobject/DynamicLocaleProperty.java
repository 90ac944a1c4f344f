// Stand-in for the Cosmic platform's DynamicLocaleProperty: the per-language values of a multi-language field.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name) {
        super(name, LocaleString.class);
    }
}
