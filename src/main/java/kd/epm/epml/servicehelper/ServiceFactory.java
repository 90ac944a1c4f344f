/*
 * Hands out service objects by name and defines the two services behind those names. getService
 * looks the name up in a registry of constructors, so every call builds a new instance.
 * BalanceComputeService passes its parameter map straight to BalanceComputeHelper.
 * EpmlCheckMsService takes JSON text and turns it into a CheckParam or a CheckElimContext. It then
 * runs the check, balance, elimination or batch un-audit helper and answers in one JSON shape with
 * success, errors, tips and message. In that JSON, an id with its name is written as a {p1,p2}
 * object, and an id-to-number map is written as a JSON object keyed by id.
 */
package kd.epm.epml.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.balance.BalanceComputeHelper;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.model.elim.CheckElimContext;
import kd.epm.epdm.business.check.service.CheckElimService;
import kd.epm.epdm.business.check.servicehelper.CheckBalanceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDiffProcessHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.model.CheckResult;

/**
 * 管理会计（epml）的服务工厂：按服务名给出服务对象
 */
public class ServiceFactory {

    /**
     * Filled once in the static block. The values are constructors rather than instances, so no
     * service object is shared between callers.
     */
    private static final Map<String, Supplier<Object>> SERVICES = new HashMap<>(4);

    static {
        SERVICES.put("BalanceComputeService", BalanceComputeService::new);
        SERVICES.put("EpmlCheckMsService", EpmlCheckMsService::new);
    }

    public static Object getService(String serviceName) {
        Supplier<Object> supplier = SERVICES.get(serviceName);
        // An unknown name gives null rather than an exception, so callers must check for it and
        // cast the Object to the service class themselves.
        return supplier == null ? null : supplier.get();
    }

    /**
     * 余额计算服务
     */
    public static class BalanceComputeService {

        public Map<String, Object> executeOrg(Map<String, Object> params) {
            return BalanceComputeHelper.executeOrg(params);
        }
    }

    /**
     * 对账服务：参数与结果均为 JSON
     */
    public static class EpmlCheckMsService {

        /** 对账：参数为 CheckParam 的 JSON（checkScenario、period、checkTmplList、myOrgList、opOrgList，各项为 {p1,p2}） */
        public String doCheck(String param) {
            // A param that parses to null, such as an empty string, is rejected by toCheckParam
            // with a KDBizException before any check runs.
            return toJson(CheckRecordHelper.doCheck(toCheckParam(param)));
        }

        /** 生成对账余额：参数同 doCheck */
        public String genBalance(String param) {
            return toJson(CheckBalanceHelper.genBalance(toCheckParam(param)));
        }

        /** 抵销：参数为 sceneId、orgStructPlanId、periodId、checkTmplId、elimId、orgSimples、mergeOrgs（组织ID到编码） */
        public String doElim(String param) {
            JSONObject json = JSON.parseObject(param);
            // The arguments follow the constructor's order: scene, org structure plan, period,
            // check template, elimination, then the two maps; an absent orgSimples or mergeOrgs
            // gives an empty map, not null.
            CheckElimContext ctx = new CheckElimContext(json.getLong("sceneId"), json.getLong("orgStructPlanId"),
                    D.l(json.get("periodId")), json.getLong("checkTmplId"), json.getLong("elimId"),
                    idNumbers(json.getJSONObject("orgSimples")), idNumbers(json.getJSONObject("mergeOrgs")));
            CheckElimService service = new CheckElimService(ctx);
            // The result is read from the same instance only after excuteElim has run, so these
            // two calls must stay in this order.
            service.excuteElim();
            return toJson(service.getCheckResult());
        }

        /** 批量反审核对账汇总记录：参数 sceneId、sumIds */
        public String doBatchAudit(Map<String, Object> excuteParams) {
            long sceneId = D.l(excuteParams.get("sceneId"));
            Set<Long> sumIds = new HashSet<>();
            Object ids = excuteParams.get("sumIds");
            // sumIds may be any Iterable, such as a list, a set or a JSONArray. Anything else,
            // null included, leaves the set empty and the un-audit is still called; repeated ids
            // collapse into one.
            if (ids instanceof Iterable) {
                for (Object id : (Iterable<?>) ids) {
                    sumIds.add(D.l(id));
                }
            }
            CheckDiffProcessHelper.doUnAuditBatch(sumIds, CheckSceneServiceHelper.loadSceneInfo(sceneId));
            // The reply is a fresh CheckResult.of(), so its JSON does not carry any outcome of
            // doUnAuditBatch.
            return toJson(CheckResult.of());
        }

        private static CheckParam toCheckParam(String param) {
            JSONObject json = JSON.parseObject(param);
            if (json == null) {
                throw new KDBizException("对账参数不能为空。");
            }
            // checkScenario and period each become one pair, or null when absent, and
            // checkTmplList becomes a list that is empty when absent. For example,
            // {"period":{"p1":202401,"p2":"P1"}} gives the pair (202401, "P1").
            CheckParam checkParam = new CheckParam(pair(json.getJSONObject("checkScenario")), pair(json.getJSONObject("period")),
                    pairs(json.getJSONArray("checkTmplList")));
            // The org lists are set only when their key exists, so an absent key keeps
            // CheckParam's own value. A key present with a null value still sets an empty list.
            if (json.containsKey("myOrgList")) {
                checkParam.setMyOrgList(pairs(json.getJSONArray("myOrgList")));
            }
            if (json.containsKey("opOrgList")) {
                checkParam.setOpOrgList(pairs(json.getJSONArray("opOrgList")));
            }
            return checkParam;
        }

        private static Pair<Long, String> pair(JSONObject json) {
            // p1 becomes the id and p2 the name; a missing p1 gives a null Long, not zero.
            return json == null ? null : Pair.onePair(json.getLong("p1"), json.getString("p2"));
        }

        private static List<Pair<Long, String>> pairs(JSONArray array) {
            List<Pair<Long, String>> list = new ArrayList<>();
            // A null array gives an empty list, while a null element inside the array adds a null
            // pair.
            for (int i = 0; array != null && i < array.size(); i++) {
                list.add(pair(array.getJSONObject(i)));
            }
            return list;
        }

        private static Map<Long, String> idNumbers(JSONObject json) {
            Map<Long, String> map = new HashMap<>(8);
            if (json != null) {
                json.forEach((k, v) -> map.put(D.l(k), D.s(v)));
            }
            return map;
        }

        private static String toJson(CheckResult result) {
            // Every EpmlCheckMsService reply is written through here, so all of them share these
            // four keys.
            JSONObject json = new JSONObject();
            json.put("success", result.isSuccess());
            json.put("errors", result.getErrors());
            json.put("tips", result.getTips());
            json.put("message", result.getMessageText());
            return json.toJSONString();
        }
    }
}
