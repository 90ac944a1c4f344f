// Stand-in for the EPBS base module's CodeRuleUtil: access to the platform's code rule (numbering) service.
package kd.epm.epbs.common.util;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.service.ServiceFactory;

public final class CodeRuleUtil {

    private CodeRuleUtil() {
    }

    public static ICodeRuleService getCodeRuleService() {
        return (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
    }
}
