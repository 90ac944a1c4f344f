// Stand-in for the Cosmic platform's OperationServiceHelper: runs an operation (save, delete, submit, audit, enable, ...) on the host's store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.HostStore;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /**
     * Runs the operation on data entities (DynamicObjects) or on the pks of stored ones.
     * save stores them; delete removes them; submit/audit/unaudit set the status (B/C/A) of billstatus or status;
     * enable/disable set enable to 1/0; any other operation succeeds without changing data.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataEntitiesOrPks, OperateOption option) {
        // This stub ignores the option argument and runs no operation plug-ins or validations,
        // while the Cosmic platform's OperationServiceHelper passes the option on to the entity's
        // configured operation and runs its plug-ins and validators.
        OperationResult result = new OperationResult();
        List<DynamicObject> objs = new ArrayList<>();
        if (dataEntitiesOrPks != null) {
            for (Object o : dataEntitiesOrPks) {
                if (o instanceof DynamicObject) {
                    objs.add((DynamicObject) o);
                } else {
                    DynamicObject stored = HostStore.find(entityName, o);
                    if (stored == null) {
                        OperateErrorInfo info = new OperateErrorInfo("bos.operate.notexist", ErrorLevel.Error, o);
                        info.setMessage(String.format("数据不存在：%s %s", entityName, o));
                        result.addErrorInfo(info);
                    } else {
                        objs.add(stored);
                    }
                }
            }
        }
        String op = operationKey == null ? "" : operationKey.toLowerCase(Locale.ROOT);
        if ("delete".equals(op)) {
            List<Object> pks = new ArrayList<>();
            objs.forEach(o -> pks.add(o.getPkValue()));
            HostStore.delete(entityName, pks);
        } else {
            for (DynamicObject o : objs) {
                switch (op) {
                    case "submit":
                        setStatus(o, "B");
                        break;
                    case "audit":
                        setStatus(o, "C");
                        break;
                    case "unaudit":
                    case "unsubmit":
                        setStatus(o, "A");
                        break;
                    case "enable":
                        o.set("enable", "1");
                        break;
                    case "disable":
                        o.set("enable", "0");
                        break;
                    default:
                        break;
                }
            }
            if ("save".equals(op) || !objs.isEmpty() && op.matches("submit|audit|unaudit|unsubmit|enable|disable")) {
                HostStore.save(objs.toArray(new DynamicObject[0]));
            }
        }
        objs.forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    private static void setStatus(DynamicObject o, String status) {
        boolean any = false;
        for (String name : new String[]{"billstatus", "status"}) {
            if (o.containsProperty(name)) {
                o.set(name, status);
                any = true;
            }
        }
        if (!any) {
            o.set("status", status);
        }
    }
}
