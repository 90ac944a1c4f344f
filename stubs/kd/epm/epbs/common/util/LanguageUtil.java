// Stand-in for the EPBS base module's LanguageUtil: a multi-language value for a resource text.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public final class LanguageUtil {

    private LanguageUtil() {
    }

    public static Object getValue(String description, String resourceId, String systemType) {
        return new LocaleString(ResManager.loadKDString(description, resourceId, systemType));
    }
}
