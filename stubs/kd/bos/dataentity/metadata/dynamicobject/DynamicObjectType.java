// Stand-in for the Cosmic platform's DynamicObjectType: a named data entity type whose properties are registered by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    public static final String PK = "id";

    private String name;
    private String alias;
    private String dbRouteKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** properties registered from a null value: their kind is not known yet and a later value may refine them */
    private final Set<String> unsure = new HashSet<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias != null ? alias : "t_" + name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey != null ? dbRouteKey : "epm.epdm";
    }

    /** A snapshot of the properties (objects of the type may register new ones meanwhile). */
    @Override
    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection copy = new DataEntityPropertyCollection();
        copy.addAll(properties);
        return copy;
    }

    public synchronized DynamicProperty getProperty(String propertyName) {
        IDataEntityProperty p = properties.get(propertyName);
        return (DynamicProperty) p;
    }

    @Override
    public synchronized DynamicSimpleProperty getPrimaryKey() {
        DynamicProperty p = getProperty(PK);
        if (!(p instanceof DynamicSimpleProperty)) {
            p = createProperty(PK, 0L);
            replace(PK, p);
        }
        return (DynamicSimpleProperty) p;
    }

    public synchronized DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        replace(property.getName(), property);
        return property;
    }

    public synchronized DynamicProperty registerProperty(DynamicProperty property) {
        replace(property.getName(), property);
        return property;
    }

    public synchronized DynamicSimpleProperty registerProperty(String propertyName, Class<?> propertyType, Object defaultValue, boolean readOnly) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(propertyName, propertyType, defaultValue);
        replace(propertyName, p);
        return p;
    }

    public synchronized void addProperty(IDataEntityProperty property) {
        replace(property.getName(), (DynamicProperty) property);
    }

    public synchronized DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {
        replace(property.getName(), property);
        return property;
    }

    /**
     * Host-internal: makes sure a property of this name exists, creating one that fits the value seen.
     * Returns the property.
     */
    public synchronized DynamicProperty ensureProperty(String propertyName, Object value) {
        DynamicProperty p = getProperty(propertyName);
        if (p == null) {
            p = createProperty(propertyName, value);
            replace(propertyName, p);
            if (value == null) {
                unsure.add(propertyName);
            }
        } else if (value != null && unsure.contains(propertyName)) {
            unsure.remove(propertyName);
            p = createProperty(propertyName, value);
            replace(propertyName, p);
        } else {
            refine(p, value);
        }
        return p;
    }

    /** Creates a property fitting a value; entity types create the entity property kinds. */
    protected DynamicProperty createProperty(String propertyName, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return new DynamicCollectionProperty(propertyName, ((DynamicObjectCollection) value).getDynamicObjectType());
        }
        return new DynamicSimpleProperty(propertyName, value == null ? Object.class : value.getClass(), null);
    }

    /** Lets an existing property learn from a later value (e.g. the entity a reference points to). */
    protected void refine(DynamicProperty property, Object value) {
    }

    private void replace(String propertyName, DynamicProperty p) {
        p.setParent(this);
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i).getName().equals(propertyName)) {
                properties.set(i, p);
                return;
            }
        }
        properties.add(p);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
