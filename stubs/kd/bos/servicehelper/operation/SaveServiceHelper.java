// Stand-in for the Cosmic platform's SaveServiceHelper: saves data entities into the host's store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.HostStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        HostStore.save(dataEntities);
        return dataEntities;
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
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
