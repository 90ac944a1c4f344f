// Stand-in for the Cosmic platform's LogORM: writes log entities; on the stand-in host they are saved to the in-memory ORM store.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogORM {

    private LogORM() {
    }

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> logs) {
        if (logs != null && !logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }
}
