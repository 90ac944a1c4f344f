// Stand-in for the EPBS base module's DynUtils: entity type lookups and DynamicObject copies.
package kd.epm.epbs.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class DynUtils {

    private DynUtils() {
    }

    public static DynamicObjectType getDynamicObjectType(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType();
    }

    /** Names of the entity's plain properties (entry collections left out), usable as select fields. */
    public static Set<String> getDynamicTypeProperties(String entityName) {
        Set<String> names = new LinkedHashSet<>();
        for (IDataEntityProperty p : getDynamicObjectType(entityName).getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                names.add(p.getName());
            }
        }
        return names;
    }

    /** A new object of the same type with the same property values; entry rows are copied too when deep. */
    public static DynamicObject copyDynamicObject(DynamicObject source, boolean deep) {
        if (source == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (p instanceof DynamicCollectionProperty) {
                if (deep) {
                    DynamicObjectCollection target = copy.getDynamicObjectCollection(name);
                    for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                        target.add(copyDynamicObject(row, true));
                    }
                }
            } else {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }
}
