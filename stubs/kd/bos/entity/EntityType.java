// Stand-in for the Cosmic platform's EntityType: an entity (or entry) type whose properties are the entity field kinds.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;

public class EntityType extends DynamicObjectType {
    private LocaleString displayName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(getName());
    }

    @Override
    protected DynamicProperty createProperty(String propertyName, Object value) {
        if (PK.equals(propertyName)) {
            return new PKFieldProp(propertyName, value instanceof String ? String.class : Long.class);
        }
        if (value instanceof DynamicObject) {
            BasedataProp p = new BasedataProp(propertyName);
            p.setBaseEntityId(((DynamicObject) value).getDynamicObjectType().getName());
            return p;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
            if (itemType == null) {
                itemType = new EntityType(propertyName);
            }
            return new EntryProp(propertyName, itemType);
        }
        if (value instanceof Long) {
            return new LongProp(propertyName);
        }
        return new FieldProp(propertyName, value == null ? Object.class : value instanceof LocaleString ? String.class : value.getClass());
    }

    @Override
    protected void refine(DynamicProperty property, Object value) {
        if (property instanceof BasedataProp && value instanceof DynamicObject
                && ((BasedataProp) property).getBaseEntityId() == null) {
            ((BasedataProp) property).setBaseEntityId(((DynamicObject) value).getDynamicObjectType().getName());
        }
    }
}
