// Stand-in for the Cosmic platform's BasedataProp: a reference to another entity (basedata), by that entity's name.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;
    private DynamicObjectType complexType;

    public BasedataProp() {
    }

    public BasedataProp(String name) {
        super(name, DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
        if (complexType != null && baseEntityId == null) {
            baseEntityId = complexType.getName();
        }
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        if (complexType == null && baseEntityId != null) {
            return EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    @Override
    public String getAlias() {
        return getAliasOrNull() != null ? getAliasOrNull() : "f" + getName() + "id";
    }
}
