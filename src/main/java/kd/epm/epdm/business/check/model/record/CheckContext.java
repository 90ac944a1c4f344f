/*
 * Holds what checking one pair of organizations needs: scene, scene route, check plan and previous
 * period. Each is loaded lazily from CheckParam the first time its getter runs. init runs its
 * checks in order and stops at the first failure: missing scene, disabled scene, missing or
 * placeholder plan, disabled plan. A failure goes through setError, which marks the context
 * unavailable with a localized message; on success init preloads the route and previous period.
 * Callers should test isAvailable after init, because getMyEntityField and getOpEntityField
 * dereference the plan.
 */
package kd.epm.epdm.business.check.model.record;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.business.period.PeriodHelper;

/**
 * 一对组织的对账上下文：情景、路由、对账方案与上期
 */
public class CheckContext {

    private final CheckParam checkParam;
    private final EntityKey entityKey;
    private SceneInfo sceneInfo;
    private SceneRouteBean sceneRoute;
    private CheckTmpl checkTmpl;
    private Pair<Long, String> lastPeriod;
    /**
     * A separate flag is needed because a null lastPeriod is a valid loaded result meaning no
     * earlier period. Without it, the lookup would repeat on every call.
     */
    private boolean lastPeriodLoaded;
    /**
     * Stays true until init finds a problem, so a context that was never initialized reads as
     * available.
     */
    private boolean available = true;
    private String errMsg;

    public CheckContext(CheckParam checkParam, EntityKey entityKey) {
        this.checkParam = checkParam;
        this.entityKey = entityKey;
    }

    /**
     * 加载情景、路由、对账方案和上期，并校验是否可对账
     */
    public void init() {
        SceneInfo scene = getSceneInfo();
        if (scene == null) {
            setError(ResManager.loadKDString("对账情景不存在。", "CheckContext_1", "epm-epml-business"));
            return;
        }
        if (!scene.isEnable()) {
            setError(ResManager.loadKDString("对账情景未启用。", "CheckContext_2", "epm-epml-business"));
            return;
        }
        CheckTmpl tmpl = getCheckTmpl();
        // EMPTY_DATA is compared by identity, so only the shared placeholder instance counts as
        // not found.
        if (tmpl == null || tmpl == CheckTmpl.EMPTY_DATA) {
            setError(ResManager.loadKDString("对账方案不存在。", "CheckContext_3", "epm-epml-business"));
            return;
        }
        if (!tmpl.isStatus()) {
            setError(ResManager.loadKDString("对账方案未启用。", "CheckContext_4", "epm-epml-business"));
            return;
        }
        // Called only for their caching effect, so later getters return the loaded values without
        // another lookup.
        getSceneRoute();
        getLastPeriod();
    }

    private void setError(String msg) {
        this.available = false;
        this.errMsg = msg;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public CheckParam getCheckParam() {
        return checkParam;
    }

    public EntityKey getEntityKey() {
        return entityKey;
    }

    public SceneInfo getSceneInfo() {
        // A missing checkParam or scenario returns null and leaves the field null, so the load is
        // tried again on the next call.
        if (sceneInfo == null && checkParam != null && checkParam.getCheckScenario() != null) {
            sceneInfo = CheckSceneServiceHelper.loadSceneInfo(checkParam.getCheckScenario().p1);
        }
        return sceneInfo;
    }

    public SceneRouteBean getSceneRoute() {
        if (sceneRoute == null && getSceneInfo() != null) {
            sceneRoute = CheckSceneServiceHelper.loadSceneRoute(getSceneInfo().getPkId());
        }
        return sceneRoute;
    }

    public void setSceneRoute(SceneRouteBean sceneRoute) {
        this.sceneRoute = sceneRoute;
    }

    public CheckTmpl getCheckTmpl() {
        if (checkTmpl == null && checkParam != null && checkParam.getCheckTmplList() != null
                && !checkParam.getCheckTmplList().isEmpty()) {
            // Only the first plan in the list is used; any other plans are ignored by this
            // context.
            checkTmpl = CheckTmplHelper.getCheckTmpl(checkParam.getCheckTmplList().get(0).p1);
        }
        return checkTmpl;
    }

    /**
     * 上期，当年首期或无上期时为空
     */
    public Pair<Long, String> getLastPeriod() {
        if (!lastPeriodLoaded && checkParam != null && checkParam.getPeriod() != null) {
            lastPeriod = PeriodHelper.get().getPrePeriodId(checkParam.getPeriod().p1);
            lastPeriodLoaded = true;
        }
        return lastPeriod;
    }

    public String getMyEntityField() {
        // Throws a NullPointerException when no plan was loaded. init's checks stop a context in
        // that state from being marked available.
        return getCheckTmpl().getMyEntityField();
    }

    public String getOpEntityField() {
        return getCheckTmpl().getOpEntityField();
    }
}
