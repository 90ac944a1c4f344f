/*
 * Builds CM and RPT OLAP data and dimension requests. Data queries go to the app's OpenAPI in the
 * current tenant, and dimension requests carry the model show number and a report type derived
 * from the app type.
 */
package kd.epm.epdm.business.api;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.business.olap.api.QueryOlapDataParam;
import kd.epm.epbs.business.openapi.DimQueryParamApi;
import kd.epm.epbs.common.openapi.AppOpenApiError;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * description: 应用 - 云API - CM
 **/
public class CmAppOpenApiHelper extends AppOpenApiHelper {
    
    
    /**
     * 查询数据
     *
     * @param appNum   应用编号
     * @param modelNum 模型编码
     * @param parmas   查询数据条件
     * @return 查询结果
     */
    @Override
    public CustomApiResult<Object> queryOlapDatas(String appNum, String modelNum, QueryOlapDataParam parmas) {
        
        AppOpenApiEnum appOpenApi = AppOpenApiEnum.getByName(appNum);
        if (null == appOpenApi) {
            return AppOpenApiError.appNumError(appNum);
        }
        Map<String, Object> requestData = buildOlapDatasParams(modelNum, parmas);
        // Replaces the typed parmas with its JSON round-tripped form, so the request holds plain
        // JSON structures.
        requestData.put("parmas", JSON.parse(JSONUtils.toJson(parmas)));
        log.info("queryOlapDatas, cm:" + JSONUtils.toJson(requestData));
        return invokeOpenApi(appOpenApi.getQueryOlapDatas(), requestData);
    }
    
    
    /**
     * 构建查询维度参数
     *
     * @return 请求参数
     */
    @Override
    public Map<String, Object> buildQueryDimsParams(AppOpenApiEnum appOpenApi, DimQueryParamApi param) {
        String reportType = getReportType(appOpenApi.getAppType());
        Map<String, Object> paramRequest = new HashMap<>(3);
        paramRequest.put("number", param.getModelShowNumber());
        paramRequest.put("reportType", reportType);
        // Setting reportType on the parameter matters for the local dimension call, which ignores
        // the returned map and uses the parameter instead.
        param.setReportType(reportType);
        return paramRequest;
    }
}
