// Stand-in for the EPM base module's ModelCacheHelper: the cache of a model (see EpbsModelCacheHelper).
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ModelCacheHelper {

    private ModelCacheHelper() {
    }

    public static EpbsModelCache get(Long modelId) {
        return EpbsModelCacheHelper.get(modelId);
    }
}
