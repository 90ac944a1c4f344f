// Stand-in for the Cosmic platform's CloneUtils: deep copies of data entities, optionally with cleared primary keys.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.HostStore;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /** All properties of the stand-in are stored ones, so onlyDbProperty changes nothing. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject copy = HostStore.copy((DynamicObject) dataEntity);
        copy.getDataEntityState().setFromDatabase(false);
        if (clearPrimaryKeyValue) {
            clearPks(copy);
        }
        return copy;
    }

    public Object clone(IDataEntityType type, Object dataEntity) {
        return clone(dataEntity);
    }

    private static void clearPks(DynamicObject o) {
        if (o.containsValue(DynamicObjectType.PK)) {
            o.putValue(DynamicObjectType.PK, 0L);
        }
        for (String name : new ArrayList<>(o.valueNames())) {
            Object v = o.get(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject e : (DynamicObjectCollection) v) {
                    clearPks(e);
                }
            }
        }
    }
}
