// Stand-in for the Cosmic platform's SaveServiceHelper: saves data entities into the host's store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.HostStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        stampModifyDate(dataEntities);
        HostStore.save(dataEntities);
        return dataEntities;
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        if (option != null && "false".equals(option.getVariableValue("updateModifyDate", "true"))) {
            HostStore.save(dataEntities);
            return dataEntities;
        }
        return save(dataEntities);
    }

    /** Saving fills an empty modify date of entities whose type has a date field "modifydate" (unless the option says not to). */
    private static void stampModifyDate(DynamicObject[] dataEntities) {
        if (dataEntities == null) {
            return;
        }
        Date now = new Date();
        for (DynamicObject o : dataEntities) {
            DynamicProperty p = o == null ? null : o.getDynamicObjectType().getProperty("modifydate");
            if (p != null && Date.class.isAssignableFrom(p.getPropertyType()) && o.get("modifydate") == null) {
                o.set("modifydate", now);
            }
        }
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        List<DynamicObject> objs = new ArrayList<>();
        if (dataEntities != null) {
            for (Object o : dataEntities) {
                if (o instanceof DynamicObject) {
                    objs.add((DynamicObject) o);
                }
            }
        }
        DynamicObject[] array = objs.toArray(new DynamicObject[0]);
        HostStore.save(array);
        return array;
    }

    public static void update(DynamicObject[] dataEntities) {
        HostStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        HostStore.save(new DynamicObject[]{dataEntity});
    }

    /** The stand-in keeps no cache of data entities: nothing to clear. */
    public static void clearDataEntityCache(String entityName) {
    }
}
