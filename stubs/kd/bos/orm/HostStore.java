// Stand-in helper of the host (no platform counterpart): the in-memory ORM store, entity name -> pk -> stored copy.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * The host's data: each entity name maps primary keys to stored copies of the saved data entities.
 * Saving stores copies (merging into what is stored, so partly loaded objects keep the other values);
 * loading hands out copies whose references are refreshed from the store by (entity name, pk).
 * Seeds use the platform API (BusinessDataServiceHelper.newDynamicObject, DynamicObject.set, SaveServiceHelper.save);
 * {@link #reference} declares which entity a reference property points to, so that an id set on it resolves.
 */
public final class HostStore {
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    /** Create-date fields by entity name: filled with the save time when a new object is saved without a value. */
    private static final Map<String, List<String>> CREATE_DATES = new ConcurrentHashMap<>();
    private static final int REFRESH_DEPTH = 3;

    private HostStore() {
    }

    /** Forgets all data, all entity types (with their declared references) and restarts the id counter. */
    public static synchronized void reset() {
        DATA.clear();
        TYPES.clear();
        CREATE_DATES.clear();
        ID.reset();
    }

    /**
     * The entity type of an entity name (created on first use; its properties are those seen and declared, and
     * those of the entity design deployed under the name, with its template's).
     */
    public static MainEntityType type(String entity) {
        MainEntityType type = TYPES.computeIfAbsent(entity, BasedataEntityType::new);
        HostDeployedTypes.apply(type);
        return type;
    }

    /**
     * Declares that {@code property} of {@code entity} (or {@code entry.property} of one of its entries)
     * references {@code refEntity}: an id set on it resolves to that entity's stored object.
     */
    public static void reference(String entity, String property, String refEntity) {
        DynamicObjectType t = type(entity);
        String prop = property;
        int dot = property.indexOf('.');
        if (dot > 0) {
            String entry = property.substring(0, dot);
            DynamicProperty ep = t.getProperty(entry);
            if (!(ep instanceof EntryProp)) {
                ep = t.registerCollectionProperty(new EntryProp(entry, new EntityType(entry)));
            }
            t = ((EntryProp) ep).getDynamicCollectionItemPropertyType();
            prop = property.substring(dot + 1);
        }
        BasedataProp p = new BasedataProp(prop);
        p.setBaseEntityId(refEntity);
        t.registerProperty(p);
    }

    /** Declares create-date fields of {@code entity}: a new object saved without a value gets the save time. */
    public static void createDate(String entity, String... properties) {
        CREATE_DATES.computeIfAbsent(entity, k -> new ArrayList<>()).addAll(java.util.Arrays.asList(properties));
    }

    /** Declares multi-language text properties of {@code entity}: a text set on one is kept as its current-language value. */
    public static void localized(String entity, String... properties) {
        DynamicObjectType t = type(entity);
        for (String property : properties) {
            t.registerProperty(new DynamicLocaleProperty(property));
        }
    }

    /** Host-internal: the known entity whose table (its type's alias, t_ + name) this is; null when none. */
    public static synchronized String entityOfTable(String table) {
        for (Map.Entry<String, MainEntityType> e : TYPES.entrySet()) {
            if (e.getValue().getAlias().equalsIgnoreCase(table)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Saves data entities: gives new ones (and new entry rows) ids, stores copies. Returns the pks. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        List<Object> pks = new ArrayList<>();
        if (objects == null) {
            return new Object[0];
        }
        for (DynamicObject o : objects) {
            if (o == null) {
                continue;
            }
            if (HostValues.isEmptyPk(o.getPkValue())) {
                o.set(DynamicObjectType.PK, ID.genLongId());
                for (String field : CREATE_DATES.getOrDefault(o.getDynamicObjectType().getName(), new ArrayList<>(0))) {
                    if (o.get(field) == null) {
                        o.set(field, new Date());
                    }
                }
            }
            completeEntries(o);
            String entity = o.getDynamicObjectType().getName();
            type(entity);
            Map<Object, DynamicObject> table = DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            Object key = HostValues.key(o.getPkValue());
            DynamicObject copy = copy(o);
            DynamicObject stored = table.get(key);
            if (stored != null) {
                DynamicObject merged = copy(stored);
                for (String name : new ArrayList<>(copy.valueNames())) {
                    merged.putValue(name, copy.get(name));
                }
                copy = merged;
            }
            table.put(key, copy);
            o.getDataEntityState().setFromDatabase(true);
            pks.add(o.getPkValue());
        }
        return pks.toArray();
    }

    private static void completeEntries(DynamicObject o) {
        for (String name : new ArrayList<>(o.valueNames())) {
            Object v = o.get(name);
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject e : (DynamicObjectCollection) v) {
                    if (HostValues.isEmptyPk(e.getPkValue())) {
                        e.set(DynamicObjectType.PK, ID.genLongId());
                    }
                    if (!e.containsValue("seq")) {
                        e.set("seq", seq);
                    }
                    seq++;
                    completeEntries(e);
                }
            }
        }
    }

    /** A loaded copy of the stored object with this pk, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> table = DATA.get(entity);
        DynamicObject stored = table == null ? null : table.get(HostValues.key(pk));
        return stored == null ? null : load(stored);
    }

    /** The stored object for a referenced object (read only), or the object itself when it is not stored. */
    public static synchronized DynamicObject current(DynamicObject ref) {
        if (ref == null) {
            return null;
        }
        Map<Object, DynamicObject> table = DATA.get(ref.getDynamicObjectType().getName());
        DynamicObject stored = table == null ? null : table.get(HostValues.key(ref.getPkValue()));
        return stored != null ? stored : ref;
    }

    /** The stored objects of an entity that satisfy all filters (the stored objects themselves: read only). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> table = DATA.get(entity);
        List<DynamicObject> out = new ArrayList<>();
        if (table == null) {
            return out;
        }
        for (DynamicObject o : table.values()) {
            if (matches(o, filters)) {
                out.add(o);
            }
        }
        return out;
    }

    public static boolean matches(DynamicObject o, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Loaded copies of the stored objects that satisfy the filters, ordered and limited (top <= 0: all). */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = select(entity, filters);
        HostQuery.sort(rows, orderBy, null);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : rows) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(load(o));
        }
        return out;
    }

    /** Removes the stored objects with these pks; returns how many were removed. */
    public static synchronized int delete(String entity, Collection<?> pks) {
        Map<Object, DynamicObject> table = DATA.get(entity);
        int n = 0;
        if (table != null && pks != null) {
            for (Object pk : pks) {
                if (table.remove(HostValues.key(pk)) != null) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The entity names that have stored data. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(new TreeSet<>(DATA.keySet()));
    }

    /** Loaded copies of all stored objects of an entity, in saving order. */
    public static synchronized List<DynamicObject> all(String entity) {
        return load(entity, null, null, -1);
    }

    /** A deep copy of a data entity (entry rows and referenced objects copied too). */
    public static DynamicObject copy(DynamicObject o) {
        return copy(o, new IdentityHashMap<>(), -1);
    }

    private static DynamicObject load(DynamicObject stored) {
        return copy(stored, new IdentityHashMap<>(), 0);
    }

    private static DynamicObject copy(DynamicObject src, Map<Object, Object> seen, int refresh) {
        Object done = seen.get(src);
        if (done != null) {
            return (DynamicObject) done;
        }
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        seen.put(src, c);
        for (String name : new ArrayList<>(src.valueNames())) {
            c.putValue(name, copyValue(src.get(name), c, seen, refresh));
        }
        c.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase() || refresh >= 0);
        return c;
    }

    private static Object copyValue(Object v, DynamicObject owner, Map<Object, Object> seen, int refresh) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject e : src) {
                c.add(copy(e, seen, refresh));
            }
            return c;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (refresh >= 0 && refresh < REFRESH_DEPTH) {
                Map<Object, DynamicObject> table = DATA.get(ref.getDynamicObjectType().getName());
                DynamicObject current = table == null ? null : table.get(HostValues.key(ref.getPkValue()));
                if (current != null) {
                    Object done = seen.get(current);
                    return done != null ? done : copy(current, seen, refresh + 1);
                }
            }
            return copy(ref, seen, refresh < 0 ? -1 : refresh + 1);
        }
        if (v instanceof LocaleString) {
            return LocaleString.fromMap((LocaleString) v);
        }
        if (v instanceof Date) {
            return ((Date) v).clone();
        }
        return v;
    }
}
