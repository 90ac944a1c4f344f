/*
 * Records which pairs of elimination plan id and check plan id have had their difference
 * assignment take effect. It uses a set-backed multimap, so one elimination plan can map to
 * several check plans and a repeated pair is stored only once.
 */
package kd.epm.epdm.business.check.model.elim;

import com.google.common.collect.HashMultimap;

import kd.epm.epbs.common.util.IDUtils;

/**
 * 抵消差异分配生效的记录
 *
 */
public class ElimAssignRecord {
    HashMultimap<Long, Long> elimAssignRecords;

    public void addEffectRecord(Long elimPlanId, Long checkPlanId){
        // A pair in which either id fails IDUtils.isNotNull is silently dropped, so isEffectRecord
        // will not report it.
        if (IDUtils.isNotNull(elimPlanId) && IDUtils.isNotNull(checkPlanId)){
            getElimAssignRecords().put(elimPlanId, checkPlanId);
        }
    }

    public boolean isEffectRecord(Long elimPlanId, Long checkPlanId){
        return getElimAssignRecords().containsEntry(elimPlanId, checkPlanId);
    }

    /**
     * Creates the multimap on first use, so the field stays null until either public method runs.
     */
    private HashMultimap<Long, Long> getElimAssignRecords() {
        if (this.elimAssignRecords == null){
            this.elimAssignRecords = HashMultimap.create();
        }
        return elimAssignRecords;
    }
}
