// Stand-in for the Cosmic platform's DeleteServiceHelper: deletes data entities from the host's store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.HostStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : HostStore.select(entityName, filters)) {
            pks.add(o.getPkValue());
        }
        return HostStore.delete(entityName, pks);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return pks == null ? 0 : HostStore.delete(type.getName(), Arrays.asList(pks));
    }
}
