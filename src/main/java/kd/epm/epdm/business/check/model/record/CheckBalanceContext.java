/*
 * Prepares a balance computation context for reconciliation. It builds a BalanceComputeContext
 * with a newly generated global id and the given periods and organizations, loads the scene named
 * in the check parameters, and points the computation at that scene's balance-model table. The
 * constructor also fixes which fields the balance carries. It passes the scene id as a custom
 * parameter, adding the first check plan's id when a plan exists.
 */
package kd.epm.epdm.business.check.model.record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.balance.BalanceComputeContext;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;

/**
 * 对账余额计算上下文：以情景的余额模型表和维度字段作为计算目标
 */
public class CheckBalanceContext extends BalanceComputeContext {

    private static final long serialVersionUID = 1L;

    private final CheckParam checkParam;
    private final SceneInfo sceneInfo;

    public CheckBalanceContext(CheckParam checkParam, DynamicObject periodtype, DynamicObject period,
                               DynamicObject periodSrc, Map<Long, String> orgIdNumbers) {
        // A new global id is generated for each context, so two contexts built from the same
        // parameters still carry different ids.
        super(GlobalIdUtil.genGlobalLongId(), periodtype, period, periodSrc, orgIdNumbers, null, null, false);
        this.checkParam = checkParam;
        // checkScenario must be set. A null scenario pair fails here with a NullPointerException.
        this.sceneInfo = CheckSceneServiceHelper.loadSceneInfo(checkParam.getCheckScenario().p1);
        SceneRouteBean sceneRoute = CheckSceneServiceHelper.loadSceneRoute(sceneInfo.getPkId());
        setBalanceTableName(sceneRoute.getBalanceModelRouteBean().getTable());
        // 对账记录携带的余额维度：余额模型维度（本位币除外，对账记录没有该字段）与系统字段（批次号由计算填写）
        List<String> dims = new ArrayList<>(sceneInfo.getBalanceModel().getDimFieldMap().keySet());
        dims.remove(BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField());
        // fid is excluded along with the batch number. The remaining system fields are appended
        // after the dimensions, so the order is dimension fields first, then system fields.
        sceneInfo.getBalanceModel().getItFieldMap().keySet().stream()
                .filter(f -> !"fid".equals(f) && !BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getField().equals(f))
                .forEach(dims::add);
        setFieldsBalanceDims(dims);
        Map<String, Object> params = new HashMap<>(4);
        params.put("scene", sceneInfo.getPkId());
        // Only the first check plan is passed on. A null or empty plan list leaves checkPlanId out
        // of the parameters.
        if (checkParam.getCheckTmplList() != null && !checkParam.getCheckTmplList().isEmpty()) {
            params.put("checkPlanId", checkParam.getCheckTmplList().get(0).p1);
        }
        setCustomParams(params);
    }

    public CheckParam getCheckParam() {
        return checkParam;
    }

    public SceneInfo getSceneInfo() {
        return sceneInfo;
    }
}
