// Stand-in for the Cosmic platform's ORM: object access to the host's store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(HostStore.type(entityName));
    }
}
