// Stand-in for the EB (epm/eb) app's member picker service: tells the caller which multi-member F7 to open and under which parameter.
package kd.epm.eb.mservice;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class MemberF7Service {

    /** params: databaseNumber, cubeNumber, dimensionNumber, viewId, selected; returns formId and the picker's parameter (paramKey, paramValue). */
    public Map<String, Object> openMultiF7(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("formId", "eb_mulmemberf7");
        result.put("paramKey", "multiMemberF7Param");
        Map<String, Object> f7 = new HashMap<>(params);
        f7.put("multiSelect", true);
        result.put("paramValue", JSON.toJSONString(f7));
        return result;
    }
}
