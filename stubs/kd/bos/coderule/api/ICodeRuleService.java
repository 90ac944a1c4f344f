// Stand-in for the Cosmic platform's ICodeRuleService: the numbering rules of entities and the next number of a rule.
package kd.bos.coderule.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** The entity's numbering rule, or null when it has none. */
    CodeRuleInfo getCodeRule(String entityName, DynamicObject data, String orgId);

    /** Whether the entity has a numbering rule. */
    boolean isExist(String entityName, DynamicObject data, String orgId);

    /** The next number of the entity's rule. */
    String getNumber(String entityName, DynamicObject data, String orgId);

    /** The next numbers of the entity's rule, one per object. */
    List<String> getNumbers(String entityName, List<DynamicObject> dataList);
}
