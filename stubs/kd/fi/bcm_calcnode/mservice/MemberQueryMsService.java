// Stand-in for the CM calculation node's member query service (fi/bcm_calcnode MemberQueryMsService): the organisation tree of a CM model from the host's store.
package kd.fi.bcm_calcnode.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MemberQueryMsService {

    /** param: the query (modelNum, dimNum, ...) as JSON; returns member id -> member node as JSON. */
    public String queryMemberTree(String param) {
        CmEntityTree tree = new CmEntityTree(JSON.parseObject(param));
        JSONObject result = new JSONObject(true);
        tree.nodes.forEach((id, node) -> result.put(String.valueOf(id), node));
        return result.toJSONString();
    }
}
