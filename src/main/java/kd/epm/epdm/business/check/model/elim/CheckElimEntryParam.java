/*
 * Serializable parameter object for pushing selected elimination entries to merge elimination. It
 * carries the entry ids, the period as a Long/String pair, the scene, the task id, the org
 * structure plan and a tip text.
 */
package kd.epm.epdm.business.check.model.elim;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.common.util.Pair;

/**
 * 下推合并消除
 */
public class CheckElimEntryParam implements Serializable {
    private static final long serialVersionUID = 7619802398302553027L;
    private Pair<Long, String> period;
    private long sceneId;
    /**
     * Primitive, so it stays 0 when never set; the same holds for sceneId.
     */
    private long eltTaskId;
    /**
     * Boxed, unlike sceneId, so it may be null when not set.
     */
    private Long orgStructPlanId;
    private String tip;
    /**
     * Stored by reference, so later changes to the caller's list show through this getter.
     */
    private List<Long> needPushElimEntryIds;

    public CheckElimEntryParam() {
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Long getOrgStructPlanId() {
        return orgStructPlanId;
    }
    public void setOrgStructPlanId(Long orgStructPlanId) {
        this.orgStructPlanId = orgStructPlanId;
    }

    public List<Long> getNeedPushElimEntryIds() {
        return needPushElimEntryIds;
    }

    public void setNeedPushElimEntryIds(List<Long> needPushElimEntryIds) {
        this.needPushElimEntryIds = needPushElimEntryIds;
    }

    public long getEltTaskId() {
        return this.eltTaskId;
    }

    public void setEltTaskId(long eltTaskId) {
        this.eltTaskId = eltTaskId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
