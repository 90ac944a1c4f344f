/*
 * Maps an application type to a check service and a balance-type setting to an executor that
 * balances one elimination group. Services are built once as static instances and shared by every
 * caller, while each executor request gets a new object. Unmatched values fall back to the empty
 * service or to the unknown executor, which throws only when a group is out of balance.
 */
package kd.epm.epdm.business.check.factory;

import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epdm.business.check.factory.executor.AbsMaxBalanceExecutor;
import kd.epm.epdm.business.check.factory.executor.AbsMinBalanceExecutor;
import kd.epm.epdm.business.check.factory.executor.IElimBalanceExecutor;
import kd.epm.epdm.business.check.factory.executor.MaxBalanceExecutor;
import kd.epm.epdm.business.check.factory.executor.MinBalanceExecutor;
import kd.epm.epdm.business.check.factory.executor.UnknownBalanceExecutor;
import kd.epm.epdm.business.check.factory.msservice.CMCheckMsServiceImpl;
import kd.epm.epdm.business.check.factory.msservice.EmptyCheckMsServiceImpl;
import kd.epm.epdm.business.check.factory.msservice.EmrCheckMsServiceImpl;
import kd.epm.epdm.business.check.factory.msservice.ICheckMsService;
import kd.epm.epdm.common.check.enums.CheckBlanceTypeEnum;

public class CheckCommonFactory {

    /**
     * Created at class load; the same instance goes to every caller asking for the matching
     * application type.
     */
    private static final EmptyCheckMsServiceImpl EMPTY_MSSERVICE = new EmptyCheckMsServiceImpl();
    private static final CMCheckMsServiceImpl CM_MSSERVICE = new CMCheckMsServiceImpl();
    private static final EmrCheckMsServiceImpl EMR_MSSERVICE = new EmrCheckMsServiceImpl();

    public static ICheckMsService getMsService(AppTypeEnum appType) {
        // Switching on a null enum throws NullPointerException; every type other than CM and EMR
        // gets the empty service.
        switch (appType) {
            case CM:
                return CM_MSSERVICE;
            case EMR:
                return EMR_MSSERVICE;
            default:
                return EMPTY_MSSERVICE;
        }
    }

    public static IElimBalanceExecutor getElimBalanceExecutor(CheckBlanceTypeEnum balanceType) {
        // A new executor is built on each call, and any type not listed here lands on the unknown
        // executor.
        switch (balanceType) {
            case ABS_MAX:
                return new AbsMaxBalanceExecutor();
            case ABS_MIN:
                return new AbsMinBalanceExecutor();
            case MAX:
                return new MaxBalanceExecutor();
            case MIN:
                return new MinBalanceExecutor();
            default:
                return new UnknownBalanceExecutor();
        }
    }

}
