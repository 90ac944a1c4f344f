// Stand-in for the EPM base module's EpdmDataModelCacheHelper: the cache of EPDM's data-model permission model.
package kd.epm.epbs.common.cache.model.epdm;

import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.cache.permset.EpdmAuthSetBeanCache;

public class EpdmDataModelCacheHelper {

    /** The model EPDM's data permissions are kept under. */
    public static final Long EPDM_PERM_MODEL_ID = 2002574111513845493L;

    private EpdmDataModelCacheHelper() {
    }

    public static EpdmDataModelCacheHelper get() {
        return new EpdmDataModelCacheHelper();
    }

    /** EPDM's permission sets and data-model grants, read from the store. */
    public AuthSetBeanCache getAuthSet() {
        return new EpdmAuthSetBeanCache(EPDM_PERM_MODEL_ID);
    }
}
