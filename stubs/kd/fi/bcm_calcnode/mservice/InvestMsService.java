// Stand-in for the CM calculation node's investment service (fi/bcm_calcnode InvestMsService): the lowest common parent of organisation pairs in a CM model's tree.
package kd.fi.bcm_calcnode.mservice;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;

public class InvestMsService {

    /**
     * param: serialised map {queryMemberDTO: query JSON, orgNums: pairs (my org, opposite org)};
     * returns my org -> (opposite org -> their lowest common parent member) as JSON. Pairs without one are left out.
     */
    @SuppressWarnings("unchecked")
    public String invokeQueryMinCommonParentEntity(String param) {
        Map<String, Object> paramMap = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(param);
        CmEntityTree tree = new CmEntityTree(JSON.parseObject((String) paramMap.get("queryMemberDTO")));
        JSONObject result = new JSONObject(true);
        for (Pair<String, String> pair : (Collection<Pair<String, String>>) paramMap.get("orgNums")) {
            JSONObject my = tree.byNumber(pair.p1);
            JSONObject op = tree.byNumber(pair.p2);
            if (my == null || op == null) {
                continue;
            }
            List<JSONObject> opPath = tree.path(op);
            for (JSONObject ancestor : tree.path(my)) {
                if (opPath.contains(ancestor)) {
                    JSONObject byOp = result.getJSONObject(pair.p1);
                    if (byOp == null) {
                        byOp = new JSONObject(true);
                        result.put(pair.p1, byOp);
                    }
                    byOp.put(pair.p2, ancestor);
                    break;
                }
            }
        }
        return result.toJSONString();
    }
}
