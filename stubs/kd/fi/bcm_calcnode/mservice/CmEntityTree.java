// Stand-in helper (no platform counterpart) of the CM calculation node's services: the organisation members of a CM model (entity bcm_entitymembertree of the host's store) as a tree.
package kd.fi.bcm_calcnode.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

final class CmEntityTree {
    static final String ENTITY = "bcm_entitymembertree";

    /** member id -> member node {id, parentId, number, name, data{currency, currencyname}} */
    final Map<Long, JSONObject> nodes = new LinkedHashMap<>();
    private final Map<String, JSONObject> byNumber = new LinkedHashMap<>();

    /** The members of the model named in the query (modelNum; dimNum and schemeNum when the members carry their dimension and scheme). */
    CmEntityTree(JSONObject query) {
        List<QFilter> filters = new ArrayList<>();
        String modelNum = query.getString("modelNum");
        if (modelNum != null && !modelNum.isEmpty()) {
            filters.add(new QFilter("model.number", "=", modelNum));
        }
        for (DynamicObject m : QueryServiceHelper.query(ENTITY, "id,number,name,parent.id,dimension.number,cslscheme.number,currency.number,currency.name",
                filters.toArray(new QFilter[0]))) {
            String dimNum = query.getString("dimNum");
            String memberDim = m.getString("dimension.number");
            String schemeNum = query.getString("schemeNum");
            String memberScheme = m.getString("cslscheme.number");
            if (dimNum != null && !memberDim.isEmpty() && !dimNum.equalsIgnoreCase(memberDim)
                    || schemeNum != null && !memberScheme.isEmpty() && !schemeNum.equalsIgnoreCase(memberScheme)) {
                continue;
            }
            JSONObject node = new JSONObject(true);
            node.put("id", m.getLong("id"));
            node.put("parentId", m.getLong("parent.id"));
            node.put("number", m.getString("number"));
            node.put("name", m.getString("name"));
            JSONObject data = new JSONObject();
            data.put("currency", m.getString("currency.number"));
            data.put("currencyname", m.getString("currency.name"));
            node.put("data", data);
            nodes.put(m.getLong("id"), node);
            byNumber.put(m.getString("number"), node);
        }
    }

    JSONObject byNumber(String number) {
        return byNumber.get(number);
    }

    /** The member itself and its ancestors, nearest first. */
    List<JSONObject> path(JSONObject node) {
        List<JSONObject> path = new ArrayList<>();
        for (JSONObject n = node; n != null && !path.contains(n); n = nodes.get(n.getLong("parentId"))) {
            path.add(n);
        }
        return path;
    }
}
