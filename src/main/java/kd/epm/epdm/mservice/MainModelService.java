/*
 * Model maintenance entry points, each wrapped by MainModelSupport.call so a failure returns code
 * 500. create and save differ only in whether the model's table is created right away. The field
 * methods resolve the model through MainModelSupport.modelId.
 */
package kd.epm.epdm.mservice;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.helper.MainModelFieldServiceHelper;

/**
 * 数据模型服务：创建、保存、发布模型，查询与新增字段
 */
public class MainModelService {

    /** 创建模型（数据表类型随即建表） */
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params) {
        return MainModelSupport.call(() -> MainModelSupport.saveModel(params, true));
    }

    /** 保存模型，建表在发布时进行 */
    public EPDMDataResponse<Map<String, Object>> save(Map<String, Object> params) {
        return MainModelSupport.call(() -> MainModelSupport.saveModel(params, false));
    }

    public EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> params) {
        return MainModelSupport.call(() -> MainModelSupport.iscReverse(params));
    }

    @SuppressWarnings("unchecked")
    public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> params) {
        // "compatible" is read as a boolean flag and "cols" as an optional column list, and both
        // are passed to the field query.
        return MainModelSupport.call(() -> MainModelFieldServiceHelper.queryDetails(MainModelSupport.modelId(params),
                D.x(params.get("compatible")), (List<String>) params.get("cols")));
    }

    @SuppressWarnings("unchecked")
    public EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> params) {
        return MainModelSupport.call(() -> {
            // The single "field" map is added with the request's link and route, and the same map
            // is returned as the response data.
            Map<String, Object> field = (Map<String, Object>) params.get("field");
            MainModelFieldServiceHelper.add(MainModelSupport.modelId(params), D.s(params.get("link")),
                    MainModelSupport.dbRoute(params), Collections.singletonList(field), true);
            return field;
        });
    }
}
