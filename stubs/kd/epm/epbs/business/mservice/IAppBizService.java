// Stand-in for the EPBS interface of other EPM apps' business services (CM, EB, EMR, BGMD), as reached by AppBizServiceHelper.proxy.
package kd.epm.epbs.business.mservice;

import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.business.olap.api.QueryOlapDataParam;
import kd.epm.epbs.business.openapi.DimQueryParamApi;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IAppBizService {

    /** Data of a model: {"dimension": dimension numbers, "datas": rows of members followed by the value}. */
    EpbsOperationResult<Object> queryOlapDatas(String modelNum, QueryOlapDataParam params);

    /** Dimensions (or business model fields) of a model: [{id, number, name, mdDimType}]. */
    EpbsOperationResult<Object> queryDims(DimQueryParamApi param);

    /** Dimensions of a model (those of the business model when given): id -> {id, number, name, dimtype}. */
    EpbsOperationResult<Map<Long, Map<String, Object>>> getAllDimenNumberByModel(Long modelId, Long bizModelId);

    EpbsOperationResult<Map<String, Object>> getExtModelInfoById(Long bizModelId);

    EpbsOperationResult<Map<String, Object>> getDataSetInfoById(Long bizModelId);

    EpbsOperationResult<Map<String, Object>> findMemberByNumber(Long modelId, Long bizModelId, String dimNumber, String memberNumber);

    /** Fields of an extended model: number -> {id, number, name, mdDimType, dataType, mustInput}. */
    EpbsOperationResult<Map<String, Map<String, Object>>> getAllDimenExByExModel(Long modelId, Long bizModelId);

    /** Properties of each dimension of a model: number -> {property -> value}. */
    EpbsOperationResult<Map<String, Map<String, Object>>> getDimFieldMap(Long modelId, Set<String> properties);

    /** Extended fields of a business model by kind: "number" -> numeric fields, "date" -> date fields. */
    EpbsOperationResult<Map<String, Set<String>>> getNumOrDataExtMembers(Long modelId, Long bizModelId);

    /** Clears the cells of the context's ranges; the data holds errors by dimension (empty when none). */
    EpbsOperationResult<Map<String, String>> clearModelData(CleanDataContext context);

    /** Hands a data integration batch message to the app's consumer. */
    EpbsOperationResult<Object> publishDIMessage(String message);
}
