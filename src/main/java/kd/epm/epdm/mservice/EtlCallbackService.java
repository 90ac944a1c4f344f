/*
 * Receives the data flow engine's running-status callback and passes the request map to a new
 * IscxService, returning its result map as is.
 */
package kd.epm.epdm.mservice;

import java.util.Map;

import kd.epm.epdm.business.etl.IscxService;

/**
 * 数据流引擎运行状态回调服务（StatusCallback 指定的远程服务）
 */
public class EtlCallbackService {

    public Map<String, Object> iscxRunningStatus(Map<String, Object> req) {
        return new IscxService().callback(req);
    }
}
