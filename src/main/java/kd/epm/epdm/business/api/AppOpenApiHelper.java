/*
 * Routes dimension and OLAP data queries for an app either to the local app service or to the
 * app's OpenAPI. get picks a subclass by app number. queryDims calls the local service proxy when
 * no database link is given and otherwise posts to the remote tenant, while queryOlapDatas here
 * always uses the local proxy. Subclasses override the request builders and the data query, and
 * convertApiResult wraps local results into CustomApiResult.
 */
package kd.epm.epdm.business.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.util.HttpClientUtils;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.olap.api.QueryOlapDataParam;
import kd.epm.epbs.business.openapi.DimQueryParamApi;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.AppOpenApiError;
import kd.epm.epbs.common.openapi.AppOpenApiTokenHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DatabaselinkHelper;
import kd.epm.epbs.common.util.epdm.DatabaselinkInfo;

/**
 * description: 应用 - 云API
 **/
public class AppOpenApiHelper {
    
    protected static final Log log = LogFactory.getLog(AppOpenApiHelper.class);
    
    /** openapi路径前缀 **/
    public static final String KAPI = "/kapi";
    
    
    /**
     * CM and RPT get CmAppOpenApiHelper and BGMD gets BgmdAppOpenApiHelper; EMR, unknown or null
     * numbers fall back to this base class.
     */
    public static AppOpenApiHelper get(String appNum) {
        AppOpenApiEnum appOpenApi = AppOpenApiEnum.getByName(appNum);
        if (appOpenApi == AppOpenApiEnum.CM || appOpenApi == AppOpenApiEnum.RPT) {
            return new CmAppOpenApiHelper();
        } else if (appOpenApi == AppOpenApiEnum.BGMD) {
            return new BgmdAppOpenApiHelper();
        }
        return new AppOpenApiHelper();
    }
    
    
    /**
     * 同一租户的OpenApi调用
     *
     * @param apiUrl      OpenApi路径
     * @param requestData OpenApi消息体
     * @return OpenApi响应结果
     */
    protected CustomApiResult<Object> invokeOpenApi(String apiUrl, Map<String, Object> requestData) {
        CustomApiResult apiResult;
        // Calls the OpenAPI in the current tenant through the SDK with no extra headers, copying
        // the data on success or the error code and message on failure.
        OpenApiResult result = OpenApiSdkUtil.invoke(apiUrl, requestData, new HashMap<>());
        if (result.isStatus()) {
            apiResult = CustomApiResult.success(result.getData());
        }
        else {
            apiResult = CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
        return apiResult;
    }
    
    
    /**
     * 跨租户的OpenApi调用
     *
     * @param apiUrl      OpenApi路径
     * @param requestData OpenApi消息体
     * @param dbLink      连接配置
     * @return OpenApi响应结果
     */
    protected CustomApiResult<Object> invokeOpenApi(String apiUrl, Map<String, Object> requestData,
                                                    DynamicObject dbLink) {
        CustomApiResult apiResult;
        // The link is resolved to its URL, account and app credentials first; if it can't be
        // resolved, no request is made.
        DatabaselinkInfo linkInfo = getDatabaselinkInfo(dbLink);
        if (null == linkInfo) {
            return AppOpenApiError.linkNull(dbLink);
        }
        try {
            // A login token is fetched for the link's account, user, app ID and secret. The
            // request map is then posted as JSON to the link's context URL followed by /kapi and
            // the API path, e.g. /kapi/v2/emr/dimension/queryDims for EMR.
            String contextUrl = linkInfo.getContextUrl();
            //登录获取token
            String accesstoken = AppOpenApiTokenHelper.getLoginToken(contextUrl, linkInfo.getAccountId(),
                    linkInfo.getUser(), "",
                    linkInfo.getAppId(), linkInfo.getAppSecret());
            
            //api调用
            String result = HttpClientUtils.postjson(contextUrl + KAPI + apiUrl, getHeader(accesstoken),
                    JSONUtils.toJson(requestData));
            // The remote response body is parsed straight into a CustomApiResult.
            apiResult = JSONUtils.parse(result, CustomApiResult.class);
        } catch (KDBizException e) {
            apiResult = CustomApiResult.fail("Login_Error", e.getMessage());
        } catch (Exception e) {
            log.error(String.format("invokeOpenApi error. %s,%s", apiUrl, requestData), e);
            apiResult = CustomApiResult.fail("099", e.getMessage());
        }
        return apiResult;
    }
    
    
    /**
     * 查询数据
     *
     * @param appNum   应用编码
     * @param modelNum 模型编码
     * @param parmas   查询条件
     */
    public CustomApiResult<Object> queryOlapDatas(String appNum, String modelNum, QueryOlapDataParam parmas) {
        AppOpenApiEnum appOpenApi = AppOpenApiEnum.getByName(appNum);
        if (null == appOpenApi) {
            return AppOpenApiError.appNumError(appNum);
        }
        // Always served by the local service proxy for the app type; a failed result is mapped to
        // code 004 by convertApiResult.
        return convertApiResult(AppBizServiceHelper.proxy(appOpenApi.getAppType()).queryOlapDatas(modelNum, parmas));
    }
    
    
    /**
     * Request body for a data query holds modelNum and the query object under the key parmas;
     * CmAppOpenApiHelper reuses it and replaces parmas.
     */
    protected Map<String, Object> buildOlapDatasParams(String modelNum, QueryOlapDataParam parmas) {
        Map<String, Object> paramRequest = new HashMap<>(2);
        paramRequest.put("modelNum", modelNum);
        paramRequest.put("parmas", parmas);
        return paramRequest;
    }
    
    
    /**
     * 查询维度
     *
     * @param appNum         应用编号
     * @param modelNum       模型编码
     * @param bizModelNumber 业务模型编码
     * @param dbLink         连接配置，为空时本地调用
     * @return 查询结果
     */
    public CustomApiResult<Object> queryDims(String appNum, String modelNum, String bizModelNumber,
                                             DynamicObject dbLink) {
        
        AppOpenApiEnum appOpenApi = AppOpenApiEnum.getByName(appNum);
        if (null == appOpenApi) {
            return AppOpenApiError.appNumError(appNum);
        }
        
        DimQueryParamApi dimQueryParamApi = new DimQueryParamApi(modelNum, bizModelNumber);
        if (null == dbLink) {
            // The returned map is discarded; the call runs for its effect on dimQueryParamApi,
            // which CmAppOpenApiHelper uses to set the report type before the local call.
            buildQueryDimsParams(appOpenApi, dimQueryParamApi);
            return convertApiResult(AppBizServiceHelper.proxy(appOpenApi.getAppType()).queryDims(dimQueryParamApi));
        }
        // With a link, the query goes to the app's dimension path on the remote tenant, with the
        // body built by the subclass.
        return invokeOpenApi(appOpenApi.getQueryDims(), buildQueryDimsParams(appOpenApi, dimQueryParamApi), dbLink);
    }
    
    
    /**
     * The default body wraps the dimension parameter under the single key param and leaves the
     * parameter unchanged.
     */
    protected Map<String, Object> buildQueryDimsParams(AppOpenApiEnum appOpenApi, DimQueryParamApi param) {
        Map<String, Object> paramRequest = new HashMap<>(1);
        paramRequest.put("param", param);
        return paramRequest;
    }
    
    
    protected String getReportType(AppTypeEnum appType) {
        AppModelEnum appModel = AppModelEnum.getByNumber(appType.name());
        return appModel.getReportType();
    }
    
    /**
     * Content-Type is always JSON in UTF-8; the accesstoken header is added only when the token is
     * non-empty.
     */
    protected Map<String, String> getHeader(String accesstoken) {
        Map<String, String> header = new HashMap<>(2);
        header.put("Content-Type", "application/json; charset=UTF-8");
        if (StringUtils.isNotEmpty(accesstoken)) {
            header.put("accesstoken", accesstoken);
        }
        return header;
    }
    
    
    /**
     * 获取连接信息
     *
     * @param dbLink 连接配置
     * @return 连接信息
     */
    public DatabaselinkInfo getDatabaselinkInfo(DynamicObject dbLink) {
        return DatabaselinkHelper.getDatabaselinkInfoByAPI(dbLink);
    }
    
    
    protected CustomApiResult<Object> convertApiResult(EpbsOperationResult result) {
        if (result.isSuccess()) {
            return CustomApiResult.success(result.getData());
        } else {
            return CustomApiResult.fail("004", result.getMsg());
        }
    }
    
    
    /**
     * True only when the link resolves and its account ID equals that of the current request
     * context; an unresolvable link gives false.
     */
    public boolean checkCurrentAccountId(DynamicObject dbLink) {
        DatabaselinkInfo databaselinkInfo = getDatabaselinkInfo(dbLink);
        if (databaselinkInfo == null) {
            return false;
        }
        return StringUtils.equals(databaselinkInfo.getAccountId(), RequestContext.get().getAccountId());
    }
}
