// Stand-in for the EPM base module's EpbsMemberCacheHelper: gives the member cache of a dimension (by number) of a model.
package kd.epm.epbs.common.model.cache;

public class EpbsMemberCacheHelper {

    private EpbsMemberCacheHelper() {
    }

    /** The members of the dimension; empty when the model or dimension does not exist. */
    public static EpbsMemberCache get(Long modelId, String dimNumber) {
        EpbsModelCache model = EpbsModelCache.load(modelId);
        return EpbsMemberCache.load(modelId, model == null ? null : model.getDimensionByNumber(dimNumber));
    }
}
