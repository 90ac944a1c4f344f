/*
 * Runs the balance computation for one set of check parameters, and defines the metric field-name
 * lists that balance logic works with. genBalance loads the period and its period type, then maps
 * organisation ids to numbers. It builds a CheckBalanceContext from these and hands it to
 * CheckBalanceComputeService along with the scene id and the first check template. Every failure,
 * whether a thrown error or an unsuccessful response, is collected into the returned CheckResult
 * instead of propagating. generateUniqueId derives a repeatable id from a string, and
 * checkParamAvailable checks the scene and template setup, returning the first problem found as a
 * message.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.record.CheckBalanceContext;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.service.CheckBalanceComputeService;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.common.check.encrypt.Encrypt;
import kd.epm.epdm.common.check.encrypt.EncryptFactory;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.model.CheckResult;

public class CheckBalanceHelper {
    private static final UUID NAMESPACE = UUID.fromString("f81d4fae-7dec-11d0-a765-00a0c91e6bf6");
    protected static final Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
    /**
     * Each of these lists holds three enum fields in the order _D, _C, _S, and that order is kept
     * wherever the lists are concatenated.
     */
    public static List<String> beginPeriodFields = Arrays.asList(BaseDataFieldEnum.METRIC_FIELD_FBPBALANCE_D.getField(),
            BaseDataFieldEnum.METRIC_FIELD_FBPBALANCE_C.getField(),
            BaseDataFieldEnum.METRIC_FIELD_FBPBALANCE_S.getField());
    public static List<String> currentPeriodFields = Arrays.asList(BaseDataFieldEnum.METRIC_FIELD_FCURPERIOD_D.getField(),
            BaseDataFieldEnum.METRIC_FIELD_FCURPERIOD_C.getField(),
            BaseDataFieldEnum.METRIC_FIELD_FCURPERIOD_S.getField());
    public static List<String> endPeriodFields = Arrays.asList(BaseDataFieldEnum.METRIC_FIELD_FENDINGBALANCE_D.getField(),
            BaseDataFieldEnum.METRIC_FIELD_FENDINGBALANCE_C.getField(),
            BaseDataFieldEnum.METRIC_FIELD_FENDINGBALANCE_S.getField());

    /**
     * These follow the same three-field pattern, using the FBC-prefixed fields.
     */
    public static List<String> beginPeriodBaseFields = Arrays.asList(BaseDataFieldEnum.METRIC_FIELD_FBCBPBALANCE_D.getField(),
            BaseDataFieldEnum.METRIC_FIELD_FBCBPBALANCE_C.getField(),
            BaseDataFieldEnum.METRIC_FIELD_FBCBPBALANCE_S.getField());
    public static List<String> currentPeriodBaseFields = Arrays.asList(BaseDataFieldEnum.METRIC_FIELD_FBCCURPERIOD_D.getField(),
            BaseDataFieldEnum.METRIC_FIELD_FBCCURPERIOD_C.getField(),
            BaseDataFieldEnum.METRIC_FIELD_FBCCURPERIOD_S.getField());
    public static List<String> endPeriodBaseFields = Arrays.asList(BaseDataFieldEnum.METRIC_FIELD_FBCENDINGBALANCE_D.getField(),
            BaseDataFieldEnum.METRIC_FIELD_FBCENDINGBALANCE_C.getField(),
            BaseDataFieldEnum.METRIC_FIELD_FBCENDINGBALANCE_S.getField());

    /**
     * The field is final, but the LinkedList behind it can still be changed by any caller.
     */
    public static final List<String> balanceAmountFields;

    static {
        // Fills in a fixed order of begin, begin base, current, current base, end, end base,
        // giving 18 entries in total.
        balanceAmountFields = new LinkedList<>();
        balanceAmountFields.addAll(beginPeriodFields);
        balanceAmountFields.addAll(beginPeriodBaseFields);
        balanceAmountFields.addAll(currentPeriodFields);
        balanceAmountFields.addAll(currentPeriodBaseFields);
        balanceAmountFields.addAll(endPeriodFields);
        balanceAmountFields.addAll(endPeriodBaseFields);
    }


    public static CheckResult genBalance(CheckParam checkParam) {
        CheckResult checkResult = CheckResult.of();
        // An empty org list is not treated as an error, so the caller gets a result with no errors
        // and no computation runs.
        if (CollectionUtil.isEmpty(checkParam.getMyOrgList())) {
            return checkResult;
        }

        try {
            // p1 of the period pair is the period id, and the period's periodtype.id is then used
            // to load the period type.
            DynamicObject periodDyn = BusinessDataServiceHelper.loadSingle("epml_period", new QFBuilder("id", "=", checkParam.getPeriod().p1).toArray());
            DynamicObject periodTypeDyn = BusinessDataServiceHelper.loadSingle("epml_periodtype", new QFBuilder("id", "=", periodDyn.getLong("periodtype.id")).toArray());

            // When an org id appears more than once, the merge function keeps the first number, so
            // pairs (1,"A"),(1,"B") give {1:"A"}.
            Map<Long, String> orgIdNumbers = checkParam.getMyOrgList().stream().collect(Collectors.toMap(pair -> pair.p1, pair -> pair.p2, (v1, v2) -> v1));

            CheckBalanceContext _ctx = new CheckBalanceContext(checkParam, periodTypeDyn, periodDyn, null, orgIdNumbers);

            // Only the first template in the list is used, and an empty template list throws
            // inside the try, which the catch below then reports.
            CheckBalanceComputeService checkBalanceComputeService
                    = new CheckBalanceComputeService(_ctx, _ctx.getSceneInfo().getPkId(), checkParam.getCheckTmplList().get(0).p1, false);

            EPDMComputeResponse computeResponse = checkBalanceComputeService.compute();
            // A response that is not successful adds its message as an error; a successful one
            // leaves the result unchanged.
            if (!computeResponse.isSuccess()) {
                checkResult.addError(computeResponse.getMessage());
            }
        } catch (Throwable e) {
            checkResult.addError(ThrowableHelper.toString(e));
        }
        return checkResult;
    }


    /**
     * Builds a name-based UUID (MD5, version 3) from NAMESPACE's string form followed by input, so
     * the same input always yields the same id. A null input is joined as the text "null".
     */
    public static String generateUniqueId(String input) {
        return UUID.nameUUIDFromBytes((NAMESPACE + input).getBytes(StandardCharsets.UTF_8)).toString();
    }


    /**
     * Runs its checks in order and returns the localized message for the first one that fails, or
     * null when all pass. The order is: orgs, scene exists, scene enabled, org structure plan,
     * templates present, first template exists, first template enabled.
     */
    private static String checkParamAvailable(CheckParam checkParam) {
        if (CollectionUtils.isEmpty(checkParam.getMyOrgList())) {
            return ResManager.loadKDString("余额计算组织参数为空。", "CheckBalanceHelper_1", "epm-epml-business");
        }

        SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(checkParam.getCheckScenario().p1);
        if (sceneInfo == null) {
            return ResManager.loadKDString("对账情景不存在。", "CheckBalanceHelper_2", "epm-epml-business");
        }
        if (!sceneInfo.isEnable()) {
            return ResManager.loadKDString("对账情景未启用。", "CheckBalanceHelper_3", "epm-epml-business");
        }
        OrgStructPlan orgStructPlan = OrgStructPlanHelper.getOrgStruct(sceneInfo.getOrgStructPlan());
        if (orgStructPlan == null) {
            return ResManager.loadKDString("对账情景配置的目标架构方案不存在。", "CheckBalanceHelper_4", "epm-epml-business");
        }
        if (CollectionUtils.isEmpty(checkParam.getCheckTmplList())) {
            return ResManager.loadKDString("对账方案参数为空。", "CheckBalanceHelper_5", "epm-epml-business");
        }
        // Only the first template is checked, which matches the one genBalance uses.
        CheckTmpl checkTmpl = CheckTmplHelper.getCheckTmpl(checkParam.getCheckTmplList().get(0).p1);
        if (checkTmpl == null) {
            return ResManager.loadKDString("对账方案不存在。", "CheckBalanceHelper_6", "epm-epml-business");
        }
        if (!checkTmpl.isStatus()) {
            return ResManager.loadKDString("对账方案未启用。", "CheckBalanceHelper_7", "epm-epml-business");
        }
        return null;
    }

}
