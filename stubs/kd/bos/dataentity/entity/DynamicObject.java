// Stand-in for the Cosmic platform's DynamicObject: an in-memory data entity holding properties by name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.HostStore;
import kd.bos.orm.HostValues;

public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        Object v = values.get(DynamicObjectType.PK);
        return v == null ? 0L : v;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type != null && type.getProperty(name) != null;
    }

    /** Host-internal: whether a value is held under exactly this name. */
    public boolean containsValue(String name) {
        return values.containsKey(name);
    }

    /** Host-internal: the names of the values held, in order. */
    public Set<String> valueNames() {
        return values.keySet();
    }

    /** Host-internal: holds a value under exactly this name (no path or reference handling). */
    public void putValue(String name, Object value) {
        values.put(name, value);
        if (type != null) {
            type.ensureProperty(name, value);
        }
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object v = get(head);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                return c.isEmpty() ? null : c.get(0).get(rest);
            }
            if (v != null && !(v instanceof DynamicObject) && DynamicObjectType.PK.equals(rest)) {
                return HostValues.key(v);
            }
            DynamicObject ref = reference(head, v);
            return ref == null ? null : ref.get(rest);
        }
        if (name.endsWith("_id") && name.length() > 3) {
            String base = name.substring(0, name.length() - 3);
            if (values.containsKey(base)) {
                Object v = values.get(base);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            if (type != null && type.getProperty(base) instanceof BasedataProp) {
                return 0L;
            }
        }
        DynamicProperty p = type == null ? null : type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        return p instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) p).getDefaultValue() : null;
    }

    public void set(String name, Object value) {
        if (!values.containsKey(name) && (type == null || type.getProperty(name) == null)) {
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                DynamicObject owner = getDynamicObject(name.substring(0, dot));
                if (owner != null) {
                    owner.set(name.substring(dot + 1), value);
                }
                return;
            }
            if (name.endsWith("_id") && name.length() > 3 && type != null
                    && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
        }
        if (DynamicObjectType.PK.equals(name) && !(value instanceof DynamicObject)) {
            Object key = HostValues.key(value);
            // numeric keys become Long; other text keys stay as given (e.g. a voucher id ending in a blank part)
            value = key instanceof String ? value : key;
        }
        if (value instanceof String && type != null && type.getProperty(name) instanceof DynamicLocaleProperty) {
            value = new LocaleString((String) value);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        if (type != null) {
            type.ensureProperty(name, value);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        String s = HostValues.toStr(get(name));
        return s == null ? "" : s;
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        return HostValues.toLong(get(name));
    }

    public int getInt(String name) {
        return HostValues.toInt(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = HostValues.toBigDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public boolean getBoolean(String name) {
        return HostValues.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return HostValues.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString ls = v instanceof Map ? LocaleString.fromMap(castMap(v)) : new LocaleString(v == null ? null : HostValues.toStr(v));
        if (name.indexOf('.') < 0) {
            values.put(name, ls);
            if (type != null) {
                type.ensureProperty(name, ls);
            }
        }
        return ls;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> castMap(Object v) {
        return (Map<String, String>) v;
    }

    public DynamicObject getDynamicObject(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            DynamicObject owner = getDynamicObject(name.substring(0, dot));
            return owner == null ? null : owner.getDynamicObject(name.substring(dot + 1));
        }
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            return c.isEmpty() ? null : c.get(0);
        }
        return reference(name, v);
    }

    /** The referenced object for a reference property's value: the object itself, or the one its id names. */
    private DynamicObject reference(String name, Object v) {
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v == null || HostValues.isEmptyPk(v)) {
            return null;
        }
        DynamicProperty p = type == null ? null : type.getProperty(name);
        String refEntity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
        if (refEntity != null) {
            DynamicObject ref = HostStore.find(refEntity, v);
            if (ref != null) {
                if (values.get(name) == v) {
                    values.put(name, ref);
                }
                return ref;
            }
        }
        DynamicObject stub = new DynamicObject(refEntity != null ? HostStore.type(refEntity) : new EntityType(name));
        stub.values.put(DynamicObjectType.PK, HostValues.key(v));
        return stub;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            DynamicObject owner = getDynamicObject(name.substring(0, dot));
            return owner == null ? null : owner.getDynamicObjectCollection(name.substring(dot + 1));
        }
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicProperty p = type == null ? null : type.getProperty(name);
        DynamicObjectType itemType = p instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : null;
        if (itemType == null) {
            itemType = new EntityType(name);
        }
        DynamicObjectCollection c = new DynamicObjectCollection(itemType, this);
        if (v instanceof Iterable) {
            for (Object o : (Iterable<?>) v) {
                if (o instanceof DynamicObject) {
                    c.add((DynamicObject) o);
                }
            }
        }
        set(name, c);
        return c;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type == null ? "DynamicObject" : type.getName()).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            Object v = e.getValue();
            sb.append(e.getKey()).append('=');
            if (v instanceof DynamicObject) {
                sb.append(((DynamicObject) v).getDynamicObjectType().getName()).append('#').append(((DynamicObject) v).getPkValue());
            } else if (v instanceof DynamicObjectCollection) {
                sb.append('[').append(((DynamicObjectCollection) v).size()).append(" rows]");
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }
}
