// Stand-in for the CM (fi/bcm) app's member picker service: tells the caller which multi-member F7 to open for a dimension of a model.
package kd.fi.bcm.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MemberF7Service {

    /** params: modelId, dimensionId, selected (JSON); returns formId, caption and the picker's customParams. */
    public Map<String, Object> openMultiF7(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("formId", "bcm_mulmemberf7base");
        Map<String, Object> custom = new HashMap<>(4);
        custom.put("model", params.get("modelId"));
        Object dimensionId = params.get("dimensionId");
        if (dimensionId != null) {
            custom.put("dimension", dimensionId);
            DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "id,number,name",
                    new QFilter[]{new QFilter("id", "=", dimensionId)});
            if (dim != null) {
                custom.put("dimensionNumber", dim.getString("number"));
                result.put("caption", dim.getString("name"));
            }
        }
        result.put("customParams", custom);
        return result;
    }
}
