/*
 * Table-creation entry points that delegate to MainModelSupport and wrap each result through its
 * call.
 */
package kd.epm.epdm.mservice;

import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataResponse;

/**
 * 建表服务：按模型（number/id）建表，或按字段定义（table/fields）建业务表；发布模型
 */
public class MainModelDDLService {

    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params) {
        // A business table is built from field definitions only when both "fields" and "table" are
        // non-null; otherwise the model is located and its table created.
        return MainModelSupport.call(() -> params.get("fields") != null && params.get("table") != null
                ? MainModelSupport.createByFields(params) : MainModelSupport.createByModel(params));
    }

    public EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> params) {
        return MainModelSupport.call(() -> MainModelSupport.iscReverse(params));
    }
}
