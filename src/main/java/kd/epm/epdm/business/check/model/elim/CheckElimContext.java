/*
 * Holds the inputs of one check-and-eliminate run: scene, org structure plan, period, check and
 * elimination template ids, and two org maps. The constructor loads the period record and then its
 * period type. The two templates, the scene info and the scene route are loaded lazily on their
 * first getter call and cached afterwards. The id setters only replace the stored ids and never
 * clear or reload those cached objects, so any change to an id must happen before the matching
 * getter is first called.
 */
package kd.epm.epdm.business.check.model.elim;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;

public class CheckElimContext {
    private long periodId;
    private Long sceneId;
    private Long orgStructPlanId;
    private Long checkTmplId;
    private Long elimTmplId;
    private Map<Long, String> orgSimples;
    private Map<Long, String> mergeOrgs;

    private DynamicObject periodDyn;
    private DynamicObject periodTypeDyn;
    /**
     * 当前场景辅助信息
     */
    private SceneInfo sceneInfo;
    private SceneRouteBean sceneRoute;
    /**
     * 当前检查方案模板
     */
    private CheckTmpl checkTmpl;
    /**
     * 当前消除方案模板
     */
    private ElimTmpl elimTmpl;


    /**
     * The period must be loaded first, because the period type id is read from that period's
     * "periodtype.id". Both lookups request every property of their entity type.
     */
    public CheckElimContext(Long sceneId, Long orgStructPlanId, long periodId, Long checkTmplId, Long elimId,
                            Map<Long, String> orgSimples, Map<Long, String> mergeOrgs) {
        this.sceneId = sceneId;
        this.checkTmplId = checkTmplId;
        this.elimTmplId = elimId;
        this.orgSimples = orgSimples;
        this.mergeOrgs = mergeOrgs;
        this.periodId = periodId;
        this.orgStructPlanId = orgStructPlanId;
        periodDyn = BusinessDataServiceHelper.loadSingle(
                "epml_period",
                String.join(",", DynUtils.getDynamicTypeProperties("epml_period")),
                new QFBuilder("id", "=", periodId).toArray());
        periodTypeDyn =
                BusinessDataServiceHelper.loadSingle(
                        "epml_periodtype",
                        String.join(",", DynUtils.getDynamicTypeProperties("epml_periodtype")),
                        new QFBuilder("id", "=", periodDyn.getLong("periodtype.id")).toArray());
    }

    /**
     * Loads the elimination template by elimTmplId on first use and caches it. If the loader
     * returns null, the next call tries again. A later setElimTmplId does not refresh the cache.
     */
    public ElimTmpl getElimTmpl() {
        if (this.elimTmpl == null) {
            this.elimTmpl = CheckElimServiceHelper.loadElimTmpl(getElimTmplId());
        }
        return elimTmpl;
    }

    /**
     * Same lazy pattern as getElimTmpl, keyed by checkTmplId; the cached template is kept even if
     * checkTmplId changes later.
     */
    public CheckTmpl getCheckTmpl() {
        if (this.checkTmpl == null) {
            this.checkTmpl = CheckTmplHelper.getCheckTmpl(this.getCheckTmplId());
        }
        return this.checkTmpl;
    }

    public SceneInfo getSceneInfo() {
        if (this.sceneInfo == null) {
            this.sceneInfo = CheckSceneServiceHelper.loadSceneInfo(this.getSceneId());
        }
        return sceneInfo;
    }

    /**
     * Cached separately from sceneInfo, so the two can come from different scene ids if setSceneId
     * is called between the first calls to each getter.
     */
    public SceneRouteBean getSceneRoute() {
        if (sceneRoute == null) {
            sceneRoute = CheckSceneServiceHelper.loadSceneRoute(getSceneId());
        }
        return sceneRoute;
    }

    public DynamicObject getPeriodDyn() {
        return periodDyn;
    }

    public Long getSceneId() {
        return sceneId;
    }

    /**
     * Does not clear sceneInfo or sceneRoute if they are already loaded.
     */
    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public Long getElimTmplId() {
        return elimTmplId;
    }

    public void setElimTmplId(Long elimTmplId) {
        this.elimTmplId = elimTmplId;
    }

    public Map<Long, String> getOrgSimples() {
        return orgSimples;
    }

    public void setOrgSimple(Map<Long, String> orgSimples) {
        this.orgSimples = orgSimples;
    }

    public long getPeriodId() {
        return periodId;
    }

    /**
     * Does not reload periodDyn or periodTypeDyn, which keep the period given to the constructor.
     */
    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public Map<Long, String> getMergeOrgs() {
        return mergeOrgs;
    }

    public void setMergeOrgs(Map<Long, String> mergeOrgs) {
        this.mergeOrgs = mergeOrgs;
    }

    public Long getOrgStructPlanId() {
        return orgStructPlanId;
    }

    public void setOrgStructPlanId(Long orgStructPlanId) {
        this.orgStructPlanId = orgStructPlanId;
    }

    public Long getCheckTmplId() {
        return checkTmplId;
    }

    public void setCheckTmplId(Long checkTmplId) {
        this.checkTmplId = checkTmplId;
    }

    /**
     * Loaded once in the constructor from the period's period type id.
     */
    public DynamicObject getPeriodTypeDyn() {
        return periodTypeDyn;
    }
}
