/*
 * Runs create, update and delete on data model tables in two steps. A request is first registered
 * through DataModelCURDServiceHelper, which yields a numeric CUDid. Later calls look up the
 * registered requests by that id and execute them. Every public method runs its work inside call,
 * so a RuntimeException becomes a 500 response instead of propagating, and a successful result map
 * is wrapped in a 200 response.
 */
package kd.epm.epdm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.mservice.EPDMBatchParam;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.database.BatchEntity;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelCURDServiceHelper;

/**
 * 数据模型增删改服务：先登记请求（CUDid），再按 CUDid 执行
 */
public class DataModelCUDService {

    private static final Log log = LogFactory.getLog(DataModelCUDService.class);

    /**
     * The new id is returned to the caller wrapped by cudId as {"CUDid": id}.
     */
    public EPDMDataResponse<Map<String, Object>> createCUDid(EPDMCUDRequest request) {
        return call(() -> cudId(DataModelCURDServiceHelper.createCUDid(request)));
    }

    public EPDMDataResponse<Map<String, Object>> createMultCUDid(List<EPDMCUDRequest> requests) {
        return call(() -> cudId(DataModelCURDServiceHelper.createMultCUDid(requests)));
    }

    public EPDMDataResponse<Map<String, Object>> delete(Map<String, Object> params) {
        return call(() -> {
            // D.l converts the "CUDid" entry to a long; only the first request registered under
            // that id is used for the delete.
            long id = D.l(params.get("CUDid"));
            EPDMCUDRequest request = DataModelCURDServiceHelper.toRequest(id, EPDMCUDRequest.class).get(0);
            return DataModelCURDServiceHelper.delete(request, id);
        });
    }

    /**
     * 批量更新：每个参数为一个动作（U 按条件设置值，D 按条件删除）
     */
    public EPDMDataResponse<Map<String, Object>> updateMult(Long CUDid, List<EPDMBatchParam> params) {
        return call(() -> {
            EPDMCUDRequest request = DataModelCURDServiceHelper.toRequest(CUDid, EPDMCUDRequest.class).get(0);
            // Sized to the parameter count; a null list gives an empty batch, so the helper still
            // runs with no actions and "count" becomes 0.
            List<BatchEntity> batchs = new ArrayList<>(params == null ? 0 : params.size());
            if (params != null) {
                for (EPDMBatchParam param : params) {
                    batchs.add(new BatchEntity(param.getAct(), param.getSets(), new EpdmWhere(param.getExpress())));
                }
            }
            // "count" reports how many batch actions were sent to the helper.
            Map<String, Object> res = DataModelCURDServiceHelper.updateMutl(request, batchs);
            res.put("count", batchs.size());
            return res;
        });
    }

    /**
     * 多个请求一次执行：每个参数按 CUDid、pkey 找到登记的请求，按请求的动作写入 rows（C）、设置 sets（U）或删除（D）
     */
    public EPDMDataResponse<Map<String, Object>> actionMult(List<Map<String, Object>> params) {
        return call(() -> {
            int count = 0;
            Map<String, Object> res = new HashMap<>(4);
            // A null params list throws NullPointerException here, which call turns into a 500
            // response.
            for (Map<String, Object> param : params) {
                long id = D.l(param.get("CUDid"));
                List<EPDMCUDRequest> requests = DataModelCURDServiceHelper.toRequest(id, EPDMCUDRequest.class);
                // Defaults to the first registered request; the loop switches to the one whose
                // pkey equals the parameter's "pkey", so an absent or unmatched pkey executes the
                // first request.
                EPDMCUDRequest request = requests.get(0);
                Object pkey = param.get("pkey");
                for (EPDMCUDRequest r : requests) {
                    if (pkey != null && pkey.equals(r.getPkey())) {
                        request = r;
                        break;
                    }
                }
                // A null action falls back to "C", and any value other than U or D after
                // upper-casing also takes the create branch, e.g. "u" updates and "x" creates.
                String action = request.getAction() == null ? "C" : request.getAction().toUpperCase();
                Map<String, Object> one;
                switch (action) {
                    case "U":
                        one = DataModelCURDServiceHelper.update(request, id, sets(param));
                        break;
                    case "D":
                        one = DataModelCURDServiceHelper.delete(request, id);
                        break;
                    default:
                        one = DataModelCURDServiceHelper.create(request, id, rows(param));
                        break;
                }
                // Sums the helper-reported counts over all parameters, e.g. two parameters
                // reporting 3 and 2 give a total count of 5.
                count += D.i(one.get("count"));
            }
            res.put("count", count);
            return res;
        });
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> params) {
        // A missing "rows" becomes an empty list rather than null; a value that is not a List
        // fails the cast with ClassCastException.
        Object rows = params.get("rows");
        return rows == null ? new ArrayList<>() : (List<Map<String, Object>>) rows;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sets(Map<String, Object> params) {
        Object sets = params.get("sets");
        return sets == null ? new HashMap<>() : (Map<String, Object>) sets;
    }

    private static Map<String, Object> cudId(long id) {
        Map<String, Object> data = new HashMap<>(2);
        data.put("CUDid", id);
        return data;
    }

    /**
     * The 200 response is built before the action runs and is replaced on failure; when the
     * exception has no message, its toString is used as the message.
     */
    private static EPDMDataResponse<Map<String, Object>> call(Supplier<Map<String, Object>> action) {
        EPDMDataResponse<Map<String, Object>> response;
        try {
            response = new EPDMDataResponse<>(200, "OK");
            response.setData(action.get());
        } catch (RuntimeException e) {
            log.error("DataModelCUDService error", e);
            response = new EPDMDataResponse<>(500, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return response;
    }
}
