/*
 * Serializable parameter object for batch merge elimination calculation. It carries one scene, org
 * structure plan and period with lists of check template ids and elimination ids, plus the org
 * scope and merge org maps. Every getter and setter reads or writes its field directly, with no
 * copying or checks.
 */
package kd.epm.epdm.business.check.model.elim;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

/**
 * 批量合并消除计算传参对象
 */
public class CheckElimParam implements Serializable {
    private static final long serialVersionUID = 7619802398302553027L;
    private long sceneId;
    /**
     * Primitive here, so it reads as 0 when unset, whereas the context object keeps the same value
     * as a nullable Long.
     */
    private long orgStructPlanId;
    private String tip;//说明
    /**
     * The period is a Long/String pair, the same shape used by CheckElimEntryParam.
     */
    private Pair<Long, String> period;
    /**
     * The lists and maps are stored by reference, with no copying.
     */
    private List<Long> checkTmplIds;
    private List<Long> elimIds;
    /**
     * Written through setOrgSimple and read through getOrgScope; no setOrgScope exists.
     */
    private Map<Long, String> orgScope;
    private Map<Long, String> mergeOrgs;

    public CheckElimParam() {
    }

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public List<Long> getElimIds() {
        return elimIds;
    }

    public void setElimIds(List<Long> elimIds) {
        this.elimIds = elimIds;
    }

    public Map<Long, String> getOrgScope() {
        return orgScope;
    }

    public void setOrgSimple(Map<Long, String> orgSimples) {
        this.orgScope = orgSimples;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Map<Long, String> getMergeOrgs() {
        return mergeOrgs;
    }

    public void setMergeOrgs(Map<Long, String> mergeOrgs) {
        this.mergeOrgs = mergeOrgs;
    }

    public long getOrgStructPlanId() {
        return orgStructPlanId;
    }

    public void setOrgStructPlanId(long orgStructPlanId) {
        this.orgStructPlanId = orgStructPlanId;
    }

    public List<Long> getCheckTmplIds() {
        return checkTmplIds;
    }

    public void setCheckTmplIds(List<Long> checkTmplIds) {
        this.checkTmplIds = checkTmplIds;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
