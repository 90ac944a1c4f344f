/*
 * Declares the data-integration handling contract: planning a batch run from per-key SQL lists,
 * resolving dimension mappings for a scheme, and creating data for one model, period and org
 * within a batch.
 */
package kd.epm.epdm.business.di.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.Pair;

public interface IDIDataHandleService {


    void createPlan(String batchId,long currentUserId,long startTime,
                    Map<String, List<String>> mapExecuteSql, Map<String, List<String>> mapAllSql);


    Pair<Set<String>, Collection<String>> getMappingDim(long schemeId, String dimNumberTarget, long otherTargetDim, Long mapRelationId);

    void doCreate(Pair<String, String> modelNumber, DynamicObject integrateScheme, String batchId, String accountTableNumber,
                  Long periodId, String orgNumber);
}
