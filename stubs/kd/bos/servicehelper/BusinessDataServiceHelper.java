// Stand-in for the Cosmic platform's BusinessDataServiceHelper: creates and loads data entities from the host's store (copies).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.HostStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(HostStore.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * selectProperties is ignored in this stub, so every entity comes back with all its
     * properties, unlike the platform, which loads only the listed ones.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return HostStore.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> out = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject o = HostStore.find(type.getName(), pk);
                if (o != null) {
                    out.add(o);
                }
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return HostStore.find(entityName, pk);
    }

    /**
     * selectProperties is ignored here as well, so this overload finds the same entity as
     * loadSingle(pk, entityName).
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return HostStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return HostStore.find(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> list = HostStore.load(entityName, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadRefence(Object[] pks, IDataEntityType type) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : load(pks, type)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }
}
