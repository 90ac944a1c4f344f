/*
 * Sends BGMD data and dimension queries as OpenAPI calls in the current tenant and reshapes the
 * tabular data response. queryOlapDatas flattens the filters into a dimension-to-member map, wraps
 * the request under params, and passes the result through buildQueryOlapDatas, which turns the
 * header row and data rows into a map. The dimension request is built from the model show number
 * and the dataset number.
 */
package kd.epm.epdm.business.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.business.olap.api.QueryOlapDataParam;
import kd.epm.epbs.business.olap.api.QueryOlapScopeParma;
import kd.epm.epbs.business.openapi.DimQueryParamApi;
import kd.epm.epbs.common.openapi.AppOpenApiError;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * description: 应用 - 云API -BGMD
 **/
public class BgmdAppOpenApiHelper extends AppOpenApiHelper {
    
    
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
        // The body carries the model number, the parameter's business model number as
        // datasetNumber, maxSize 500000 and the filter map as data; the whole map is sent under
        // the single key params.
        Map<String, Object> requestData = new HashMap<>(4);
        requestData.put("modelNumber", modelNum);
        requestData.put("datasetNumber", parmas.getBizModelNumber());
        requestData.put("maxSize", 500000);
        
        requestData.put("data", buildQueryOlapDatasParams(parmas));
        log.info("queryOlapDatas, bgmd:" + JSONUtils.toJson(requestData));
        return buildQueryOlapDatas(
                invokeOpenApi(appOpenApi.getQueryOlapDatas(), Collections.singletonMap("params", requestData)));
    }
    
    
    /**
     * 数据组装
     *
     * @param parmas 查询数据条件
     * @return 维度 -> 成员
     */
    public Map<String, Object> buildQueryOlapDatasParams(QueryOlapDataParam parmas) {
        // Each filter adds its dim as key and its val as value. A later filter on the same dim
        // overwrites an earlier one, and null filters give an empty map.
        Map<String, Object> dimMemberMap = new HashMap<>();
        if (parmas.getFilters() != null) {
            for (QueryOlapScopeParma param : parmas.getFilters()) {
                dimMemberMap.put(param.getDim(), param.getVal());
            }
        }
        return dimMemberMap;
    }
    
    
    /**
     * 转换Open API的结果
     * - 首行为维度，其余各行把第一列指标移到最后一列，其余列转为字符串
     *
     * @param apiResult Open API的结果
     * @return 转换结果
     */
    @SuppressWarnings("unchecked")
    public CustomApiResult<Object> buildQueryOlapDatas(CustomApiResult<Object> apiResult) {
        // Expects data as a list of arrays whose first row holds the dimensions; null or empty
        // data returns the result untouched.
        List<Object[]> data = (List)apiResult.getData();
        if (CollectionUtils.isEmpty(data)) {
            return apiResult;
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("dimension", data.get(0));
        
        List<List<Object>> rowList = new ArrayList<>(data.size() - 1);
        if (data.size() > 1) {
            List<Object> newRow = null;
            // Each row's first column is moved to the end, e.g. {100, e1, p1} becomes [D.s(e1),
            // D.s(p1), 100]. A response with only the header row gives empty datas.
            for (Object[] row : data.subList(1, data.size())) {
                //指标移到最后一列
                Object fmoney = row[0];
                newRow = new ArrayList<>(row.length);
                for (int i = 1; i < row.length; i++) {
                    newRow.add(D.s(row[i]));
                }
                newRow.add(fmoney);
                rowList.add(newRow);
            }
        }
        result.put("datas", rowList);
        apiResult.setData(result);
        return apiResult;
    }
    
    
    /**
     * 构建查询维度参数
     *
     * @return 请求参数
     */
    @Override
    protected Map<String, Object> buildQueryDimsParams(AppOpenApiEnum appOpenApi, DimQueryParamApi param) {
        // The dimension body uses the model show number as modelNumber and the business model
        // number as datasetNumber, wrapped under params. It is only sent when queryDims has a
        // link.
        Map<String, Object> params = new HashMap<>(16);
        params.put("modelNumber", param.getModelShowNumber());
        params.put("datasetNumber", param.getBizModelNumber());
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("params", params);
        return paramMap;
    }
    
}
