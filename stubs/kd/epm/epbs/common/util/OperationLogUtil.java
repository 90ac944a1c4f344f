// Stand-in for the EPBS base module's OperationLogUtil: writes business operation logs to the log entity.
package kd.epm.epbs.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public final class OperationLogUtil {

    /** Entity the operation logs are stored in. */
    public static final String LOG_ENTITY = "bos_log_operation";

    private static final Log log = LogFactory.getLog(OperationLogUtil.class);

    private OperationLogUtil() {
    }

    public static void writeLog(String appId, String entityId, IOperationTypeInfo<?> opType, MultiLangEnumBridge desc) {
        writeLog(appId, entityId, opType, desc, null);
    }

    /** Records who did which operation on which entity (and record), with the description text. */
    public static void writeLog(String appId, String entityId, IOperationTypeInfo<?> opType, MultiLangEnumBridge desc, Object pkId) {
        try {
            Object name = opType == null ? null : opType.getName();
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            entry.set("bizappid", appId);
            entry.set("bizobjid", entityId);
            entry.set("opname", name instanceof MultiLangEnumBridge ? ((MultiLangEnumBridge) name).loadKDString() : D.s(name));
            entry.set("opdescription", desc == null ? null : desc.loadKDString());
            entry.set("pkid", D.s(pkId));
            entry.set("user", UserUtils.getUserId());
            entry.set("username", RequestContext.get().getUserName());
            entry.set("optime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{entry});
        } catch (RuntimeException e) {
            log.error("write operation log failed: " + e.getMessage(), e);
        }
    }
}
