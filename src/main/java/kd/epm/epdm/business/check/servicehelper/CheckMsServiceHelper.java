/*
 * Forwards calls to business services in other apps: the "fi"/"bcm_calcnode" services, the
 * "epm"/"epdm" ETL task service, and an EPML check service reached through a class-path service
 * factory. Each static method packs its arguments into the target method's parameter array and
 * casts the untyped result to the type its caller expects. The methods hold no state and can be
 * called in any order. Only invokeRunningEtlTask2 turns a failure into a response object; every
 * other method lets the dispatch exception reach the caller.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.utils.DispatchUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ThrowableHelper;

public class CheckMsServiceHelper {

    /**
     * Takes no arguments, so no parameter array is passed. The cast to List does not check the
     * element types, so a mismatch only shows when an element is read.
     */
    public static List<Map<String, Object>> invokeQueryIntegrateCMAdjustEntryFields() {
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "bcm_calcnode",
                "AdjustMsService", "queryIntegrateAdjustEntryFields");
    }

    public static EPDMDataResponse<Long> invokeCreateEtlTask(Map<String, Object> createParam ) {
        return (EPDMDataResponse<Long>) DispatchServiceHelper.invokeBizService("epm", "epdm",
                "EtlTaskMsService", "createEtlTask", new Object[]{createParam});
    }

    /**
     * Sends the task id and parameter list to runningEtlTask. A failure propagates to the caller
     * instead of becoming a response.
     */
    public static EPDMDataResponse<Long> invokeRunningEtlTask(Long taskId, List<Map<String, Object>> params ) {
        return (EPDMDataResponse<Long>) DispatchServiceHelper.invokeBizService("epm", "epdm",
                "EtlTaskMsService", "runningEtlTask", new Object[]{taskId, params});
    }

    /**
     * Catches every Throwable from the remote call, including Errors. Callers must read the
     * response code to detect failure, because nothing is thrown.
     */
    public static EPDMDataResponse<Object> invokeRunningEtlTask2(Long taskId, Map<String, Object> params, String remark) {
        EPDMDataResponse<Object> result;
        try {
            result = (EPDMDataResponse<Object>) DispatchServiceHelper.invokeBizService("epm", "epdm",
                    "EtlTaskMsService", "runningEtlTask2", new Object[]{taskId, params, remark});
        } catch (Throwable e) {
            // The error response carries code 500 and the full throwable text behind a fixed
            // prefix that names this method.
            result = new EPDMDataResponse<>(500,
                    "invokeRunningEtlTask2 error : " + ThrowableHelper.toString(e));
        }
        return result;
    }


    public static Map<String, Object> invokeCreateIntegrateCMAdjustEntry(Map<String, Object> createParam ) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "bcm_calcnode",
                "AdjustMsService", "createIntegrateAdjustEntry", new Object[]{createParam});
    }

    /**
     * The result comes back as the platform's OperationResult rather than a map, so the caller
     * reads success and errors from that object.
     */
    public static OperationResult invokeBackIntegrateCMAdjustEntry(Map<String, Object> createParam ) {
        return (OperationResult) DispatchServiceHelper.invokeBizService("fi", "bcm_calcnode",
                "AdjustMsService", "backIntegrateAdjustEntry", new Object[]{createParam});
    }

    public static String invokeQueryCMMinCommonParentEntity(String param ) {
        return (String) DispatchServiceHelper.invokeBizService("fi", "bcm_calcnode",
                "InvestMsService", "invokeQueryMinCommonParentEntity", new Object[]{param});
    }


    public static String invokeQueryCMEntityMember(String param ) {
        return (String) DispatchServiceHelper.invokeBizService("fi", "bcm_calcnode",
                "MemberQueryMsService", "queryMemberTree", new Object[]{param});
    }


    /**
     * The check, balance and elimination calls differ only in the EPML method name. Each one
     * passes its single string argument through the shared routing helper below.
     */
    public static String invokeCheckService(String param ) {
        return invokeEpmlServiceByGivenClassPath("EpmlCheckMsService", "doCheck", param);
    }

    public static String invokeBalanceService(String param ) {
        return invokeEpmlServiceByGivenClassPath("EpmlCheckMsService", "genBalance", param);
    }


    public static String invokeElimService(String param ) {
        return invokeEpmlServiceByGivenClassPath("EpmlCheckMsService", "doElim", param);
    }

    /**
     * The map goes into the varargs as a single element, so the remote doBatchAudit receives one
     * map argument.
     */
    public static String invokeBatchAuditService(Map<String, Object> excuteParams ) {
        return invokeEpmlServiceByGivenClassPath("EpmlCheckMsService", "doBatchAudit", excuteParams);
    }

    public static List<String> invokeQueryCMProcssMember(String param ) {
        return (List<String>) DispatchServiceHelper.invokeBizService("fi", "bcm_calcnode",
                "AdjustMsService", "queryCMProcssMember", new Object[]{param});
    }


    /**
     * Resolves the EPML app route from its app number on every call. It then calls the named
     * service through the "kd.epm.epml.servicehelper.ServiceFactory" class path and casts the
     * result to String.
     */
    private static String invokeEpmlServiceByGivenClassPath(String serviceName, String methodName, Object... paras) {
        return (String) AppBizServiceHelper.invokeBizServiceByGivenClassPath("epm", DispatchUtils.getAppRoute(AppTypeEnum.EPML.getAppNum()),
                "kd.epm.epml.servicehelper.ServiceFactory", serviceName, methodName, paras);
    }
}
