// Stand-in for the EPM base module's EpbsModelCacheHelper: gives the model cache of a model (read from the store on each call).
package kd.epm.epbs.common.model.cache;

public class EpbsModelCacheHelper {

    private EpbsModelCacheHelper() {
    }

    /** The model; null when it does not exist. */
    public static EpbsModelCache get(Long modelId) {
        return EpbsModelCache.load(modelId);
    }
}
