/*
 * Bundles the inputs of one conversion run (scene, scene route, check template, period, period
 * type, organization numbers and target currency) and validates them once, at construction. The
 * constructor stores every argument and then calls init, which checks them in a fixed order and
 * loads the organization-structure plan from the scene. The first failing check appends one
 * localized message to errMsg, clears available and stops. A caller should read isAvailable and
 * getErrMsg before using the getters, because after a failure the later fields are left unchecked
 * and orgStructPlan may still be null.
 */
package kd.epm.epdm.business.check.model.convert;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;

public class ConvertContext {

    private SceneInfo sceneInfo;

    private SceneRouteBean sceneRoute;

    private OrgStructPlan orgStructPlan;

    private CheckTmpl checkTmpl;

    private DynamicObject periodDyn;

    private DynamicObject periodTypeDyn;

    private Set<String> orgNumbers;

    private String tarCurNum;

    /**
     * Starts true and is cleared only by init or setAvailable; no setter re-runs validation, so
     * changing a field afterwards leaves this flag as it was.
     */
    private boolean available = true;

    /**
     * Holds at most one message after construction, because init returns at its first failure.
     */
    private StringBuilder errMsg = new StringBuilder();

    public ConvertContext(SceneInfo sceneInfo, SceneRouteBean sceneRoute, CheckTmpl checkTmpl,
                          DynamicObject period, DynamicObject periodtype, Set<String> orgNumbers, String tarCurNum) {
        this.sceneInfo = sceneInfo;
        this.sceneRoute = sceneRoute;
        this.checkTmpl = checkTmpl;
        this.periodDyn = period;
        this.periodTypeDyn = periodtype;
        this.orgNumbers = orgNumbers;
        this.tarCurNum = tarCurNum;
        // init must run after every field is assigned, because it reads all of them.
        init();
    }

    /**
     * Each failure loads its text through ResManager.loadKDString with its own ConvertContext_n
     * key in the epm-epml-business resource, so the message follows the user's language.
     */
    private void init() {
        if(CollectionUtils.isEmpty(orgNumbers)){
            errMsg.append(ResManager.loadKDString("余额计算组织参数为空。", "ConvertContext_1", "epm-epml-business", new Object[]{}));
            available = false;
            return;
        }

        // Must come before the plan lookup below, which dereferences sceneInfo; for example, a
        // null scene with non-empty orgNumbers fails here and the helper is never called.
        if(sceneInfo == null){
            errMsg.append(ResManager.loadKDString("对账情景不存在。", "ConvertContext_2", "epm-epml-business", new Object[]{}));
            available = false;
            return;
        }

        if(sceneRoute == null){
            errMsg.append(ResManager.loadKDString("对账情景路由不存在。。", "ConvertContext_3", "epm-epml-business", new Object[]{}));
            available = false;
            return;
        }

        // The plan is the only value derived here rather than passed in; it is loaded through
        // OrgStructPlanHelper from the plan reference the scene carries.
        this.orgStructPlan = OrgStructPlanHelper.getOrgStruct(sceneInfo.getOrgStructPlan());
        if(orgStructPlan == null){
            errMsg.append(ResManager.loadKDString("对账情景配置的目标架构方案不存在。", "ConvertContext_4", "epm-epml-business", new Object[]{}));
            available = false;
            return;
        }

        if(checkTmpl == null){
            errMsg.append(ResManager.loadKDString("对账方案不存在。", "ConvertContext_5", "epm-epml-business", new Object[]{}));
            available = false;
            return;
        }

        // Last check: when this one and all earlier ones pass, available stays true and errMsg
        // stays empty.
        if(StringUtils.isBlank(tarCurNum)){
            errMsg.append(ResManager.loadKDString("目标币不能为空。", "ConvertContext_6", "epm-epml-business", new Object[]{}));
            available = false;
            return;
        }
    }


    public SceneInfo getSceneInfo() {
        return sceneInfo;
    }

    public void setSceneInfo(SceneInfo sceneInfo) {
        this.sceneInfo = sceneInfo;
    }

    public SceneRouteBean getSceneRoute() {
        return sceneRoute;
    }

    public void setSceneRoute(SceneRouteBean sceneRoute) {
        this.sceneRoute = sceneRoute;
    }

    public CheckTmpl getCheckTmpl() {
        return checkTmpl;
    }

    public void setCheckTmpl(CheckTmpl checkTmpl) {
        this.checkTmpl = checkTmpl;
    }

    public Set<String> getOrgNumbers() {
        return orgNumbers;
    }

    public void setOrgNumbers(Set<String> orgNumbers) {
        this.orgNumbers = orgNumbers;
    }

    public String getTarCurNum() {
        return tarCurNum;
    }

    public void setTarCurNum(String tarCurNum) {
        this.tarCurNum = tarCurNum;
    }

    public OrgStructPlan getOrgStructPlan() {
        return orgStructPlan;
    }

    public void setOrgStructPlan(OrgStructPlan orgStructPlan) {
        this.orgStructPlan = orgStructPlan;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public StringBuilder getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(StringBuilder errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * Period and period type are neither validated nor settable after construction.
     */
    public DynamicObject getPeriodDyn() {
        return periodDyn;
    }

    public DynamicObject getPeriodTypeDyn() {
        return periodTypeDyn;
    }
}
