/*
 * Maps a mapped-type code to a DimMappingTypeStrategy. Codes 4, 5, 6 and the empty string each
 * return one static instance that all callers share.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.HashMap;
import java.util.Map;

public class DimMappingTypeStrategyFactory {
    private static final Map<String, DimMappingTypeStrategy> stratetys = new HashMap<String, DimMappingTypeStrategy>() {
        private static final long serialVersionUID = 1L;

        {
            put("4", new CombineMapping());
            put("", new DefaultMapping());
            put("5", new SimpleMapping());
            put("6", new SpecialMapping());
        }

    };

    public static DimMappingTypeStrategy getInstance(String dimType) {
        DimMappingTypeStrategy dimMappingTypeStrategy = stratetys.get(dimType);
        // Null or unknown codes get a new DefaultMapping on every call, not the instance stored
        // under the empty key.
        if (dimMappingTypeStrategy == null) {
            dimMappingTypeStrategy = new DefaultMapping();
        }
        return dimMappingTypeStrategy;

    }
}
