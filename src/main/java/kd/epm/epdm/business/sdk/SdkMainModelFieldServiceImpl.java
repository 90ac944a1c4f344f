/*
 * Serves the SDK request for main-model field details. It checks that the parameter map holds a
 * non-null model entry, reads the compatible flag and the optional column list, and passes them to
 * MainModelFieldServiceHelper.queryDetails. On success it returns code 200 with the helper's maps.
 * Any exception, including a failed model check, is logged and becomes a result with code 500, the
 * exception message and an empty list.
 */
package kd.epm.epdm.business.sdk;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.helper.MainModelFieldServiceHelper;
import kd.sdk.epm.epdm.bean.MainModelFieldParameter;
import kd.sdk.epm.epdm.service.ISdkMainModelFieldService;
import kd.sdk.epm.service.EpmResult;

/**
 *  主数据模型 SDK
 */
public class SdkMainModelFieldServiceImpl implements ISdkMainModelFieldService {
    private static final Log log = LogFactory.getLog(SdkMainModelFieldServiceImpl.class);

    /**
     * 获取字段详情
     * @param parameter MainModelFieldParameter:{
     *             params.put("model", modelid);
     *             params.put("cols", List<String> 字段数组);
     *             params.put("compatible", boolean:是否兼容映射参数);
     *          }
     * @return List<Map<String, Object>>
     */
    @Override
    public EpmResult<List<Map<String, Object>>> execute(MainModelFieldParameter parameter) {
        try {
            // A missing parameter, a missing params map, a missing model key or a null model value
            // raises EpbsDBException, which the catch below turns into the 500 result.
            if(null == parameter || parameter.getParams()  == null
                    || !parameter.getParams().containsKey("model") || null == parameter.getParams().get("model")) {
                throw new EpbsDBException(ResManager.loadKDString("模型参数不能为空。",
                        "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
            }

            Map<String, Object> params = parameter.getParams();
            // compatible stays false when the key is absent.
            boolean compatible = false;
            if(params.containsKey("compatible")) {
                compatible = D.x(params.get("compatible"));
            }
            // The cast needs the model value to be a Long. An Integer or a String throws
            // ClassCastException, which ends in the 500 result.
            Long modelId = (Long)params.get("model");

            List<String> cols = null;
            // cols stays null when the key is absent, when its value is null, or when the value is
            // not a List. The unchecked cast does not check the element types.
            if (params.containsKey("cols") && null != params.get("cols")) {
                Object obj = params.get("cols");
                if(obj instanceof List) {
                    cols = (List<String>)obj;
                }
            }

            List<Map<String, Object>> maps = MainModelFieldServiceHelper.queryDetails(modelId, compatible, cols);
            return new EpmResult<>(200, maps);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new EpmResult<>(500, e.getMessage(), Collections.emptyList());
        }
    }
}
