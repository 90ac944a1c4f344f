/*
 * Runs reconciliation ("check") for pairs of own and opposite organizations and keeps the
 * resulting summary records consistent. doCheck first builds the set of organization pairs that
 * have voucher or check-detail data for the template. It then runs a CheckRecordService for each
 * pair on a thread pool, and every task writes into one shared CheckResult. doCalculateSumAmount
 * rebuilds a summary record's amounts, difference and status from its detail rows and renumbers
 * those rows. The remaining helpers open an account picker, derive group ids, seed missing
 * difference-type records under a distributed lock and cache the difference types per thread.
 */
package kd.epm.epdm.business.check.servicehelper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.record.CheckContext;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.record.EntityKey;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.service.CheckRecordService;
import kd.epm.epdm.business.period.PeriodHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckDiffTypeEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

public class CheckRecordHelper {

    /**
     * The number is "C" followed by the current server time in epoch milliseconds.
     */
    public static String genChkNumber() {
        return "C" + TimeServiceHelper.now().getTime();
    }

    /**
     * The organization pairs are cut into groups of 500, and each group is handed to the
     * EPML_CHECK pool as one batch of Runnables. A pair that fails only adds an error message, so
     * the remaining pairs still run. The one CheckResult receives append and addError calls from
     * many pool threads.
     */
    public static CheckResult doCheck(CheckParam checkParam) {
        Set<EntityKey> entityKeys = getEntityKeySet(checkParam);

        CheckResult checkResult = CheckResult.of();
        BatchProcessHelper.batchConsume(new ArrayList<>(entityKeys), 500,
                groupEntityKeys -> ThreadPoolService.getInstance(EpmlThreadPoolDefEnum.EPML_CHECK).batchExecute4Await(
                        groupEntityKeys.stream().map(entityKey -> {
                            return (Runnable) () -> {
                                try {
                                    // Each task works on its own copy because it overwrites the
                                    // organization lists. Writing into the shared checkParam would
                                    // let parallel tasks see each other's organizations.
                                    CheckParam copyParam = checkParam.getCopyParam();
                                    // Narrows the copy to this single pair. Id 0L goes with the
                                    // organization number taken from the key.
                                    copyParam.setMyOrgList(Collections.singletonList(Pair.onePair(0L, entityKey.getMycompany())));
                                    copyParam.setOpOrgList(Collections.singletonList(Pair.onePair(0L, entityKey.getCompany())));
                                    CheckContext checkContext = new CheckContext(copyParam, entityKey);
                                    checkResult.append(new CheckRecordService(checkContext).execute());
                                } catch (Throwable t) {
                                    checkResult.addError(String.format(ResManager.loadKDString("组织%1$s对账失败，失败原因为%2$s。", "CheckRecordHelper_1", "epm-epml-business", new Object[0]), entityKey, ThrowableHelper.toString(t)));
                                }
                            };
                        }).collect(Collectors.toList())));
        return checkResult;
    }

    /**
     * Collects the (own entity, opposite entity) pairs that have data, as the union of two
     * queries. The first query reads vouchers in the selected period on the template's accounts.
     * The second reads check details of the template in the selected period and the period before
     * it. Only the first entry of checkTmplList is used, so that list must not be empty.
     */
    private static Set<EntityKey> getHasDataEntityKeys(CheckParam checkParam) {
        Set<EntityKey> result = new HashSet<>(16);

        CheckTmpl checkTmpl = CheckTmplHelper.getCheckTmpl(checkParam.getCheckTmplList().get(0).p1);

        QFilter qfilter = new QFilter("fperiod", "=", checkParam.getPeriod().p2);
        qfilter.and(new QFilter("faccount", "in", checkTmpl.getAllAccountNums()));

        // distinct() drops repeated entity pairs before the loop. The try-with-resources block
        // closes the DataSet even if reading fails.
        try (DataSet rows = CheckDBServiceHelper.queryDataSet(
                getCheckBizModelQueryParam(checkParam.getCheckScenario().p1, CheckMainModelTypeEnum.VOURCHER,
                        Sets.newHashSet(checkTmpl.getMyEntityField(), checkTmpl.getOpEntityField()), qfilter.toArray()))
                .distinct()) {
            while (rows.hasNext()) {
                Row row = rows.next();
                result.add(EntityKey.genKey(row.getString(checkTmpl.getMyEntityField()),
                        row.getString(checkTmpl.getOpEntityField())));
            }
        }

        List<String> periods = new ArrayList<>(10);
        periods.add(checkParam.getPeriod().p2);

        // The previous period is looked up by the current period id. When none exists, only the
        // current period number is queried.
        Pair<Long, String> lastPeriod = PeriodHelper.get().getPrePeriodId(checkParam.getPeriod().p1);
        if (lastPeriod != null) {
            periods.add(lastPeriod.p2);
        }

        // Because the previous period is included, a pair that has details only from last period
        // is still checked even without current vouchers.
        QFilter qfilterDetatil = new QFilter("fperiod", "in", periods);
        qfilterDetatil.and("checktmpl", "=", checkTmpl.getId());

        try (DataSet rows = CheckDBServiceHelper.queryDataSet(
                getCheckBizModelQueryParam(checkParam.getCheckScenario().p1, CheckMainModelTypeEnum.CHECKDETAIL,
                        Sets.newHashSet(checkTmpl.getMyEntityField(), checkTmpl.getOpEntityField()), qfilterDetatil.toArray()))
                .distinct()) {
            while (rows.hasNext()) {
                Row row = rows.next();
                result.add(EntityKey.genKey(row.getString(checkTmpl.getMyEntityField()),
                        row.getString(checkTmpl.getOpEntityField())));
            }
        }

        return result;
    }

    /**
     * Selects the given properties if there are any. Otherwise it selects every property of the
     * form that the scene routes to for this model type. The varargs filters are wrapped into a
     * list backed by the same array.
     */
    public static CheckBizModelQueryParam getCheckBizModelQueryParam(Long sceneId, CheckMainModelTypeEnum mainModelType,
                                                                     Set<String> properties, QFilter... qFilters) {
        CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam(sceneId, mainModelType);
        if (CollectionUtils.isNotEmpty(properties)) {
            queryParam.setSelectFieldKeys(properties);
        } else {
            SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(queryParam.getSceneId());
            IFormRouteBean formRouteBean = CheckDBServiceHelper.searchFormRouteBean(sceneRouteBean, mainModelType);
            // This is an identity test against the EMPTYROUTE constant. The query is refused with
            // a KDBizException when the scene has no route for the model type.
            if (formRouteBean == MainModelRouteBean.EMPTYROUTE) {
                throw new KDBizException(ResManager.loadKDString("未找到正确的路由信息", "CheckDBServiceHelper_1", "epm-epml-business", new Object[0]));
            }
            queryParam.setSelectFieldKeys(DynUtils.getDynamicTypeProperties(formRouteBean.getFormNum()));
        }
        queryParam.setFilters(Arrays.asList(qFilters));
        return queryParam;
    }

    /**
     * Crosses every own organization with every opposite organization by number. A pair is kept
     * only if the two numbers differ and the pair had data. Example: own {A,B}, opposite {A,C},
     * data {(A,C),(B,A)} gives (A,C) and (B,A). (A,A) is skipped as the same organization, and
     * (B,C) has no data.
     */
    private static Set<EntityKey> getEntityKeySet(CheckParam checkParam) {
        Set<EntityKey> hasDataEntityKeys = getHasDataEntityKeys(checkParam);

        Set<EntityKey> entityKeys = new HashSet<>();

        for (Pair<Long, String> myOrg : checkParam.getMyOrgList()) {
            for (Pair<Long, String> opOrg : checkParam.getOpOrgList()) {
                if (!myOrg.p2.equals(opOrg.p2)
                        && hasDataEntityKeys.contains(EntityKey.genKey(myOrg.p2, opOrg.p2))) {
                    entityKeys.add(EntityKey.genKey(myOrg.p2, opOrg.p2));
                }
            }
        }

        return entityKeys;
    }

    /**
     * These are the six summary fields that doCalculateSumAmount starts at zero and then writes
     * back to the summary.
     */
    public static final List<String> amountFields = Arrays.asList(
            "myamount", "myconfamount", "myunconfamount",
            "opamount", "opconfamount", "opunconfamount");

    /**
     * Each detail is counted on the own side when its own-entity field equals the summary's;
     * otherwise it is counted on the opposite side. It is then split into confirmed or unconfirmed
     * by checkstatus. The method changes the details in place: it writes their summary local
     * amount for non-cash-flow templates and reorders and renumbers them.
     */
    public static void doCalculateSumAmount(DynamicObject sum, List<DynamicObject> details, CheckTmpl checkTmpl) {
        String myEntityNum = sum.getString(checkTmpl.getMyEntityField());
        Map<String, BigDecimal> amountMap = amountFields.stream().collect(Collectors.toMap(k -> k, k -> BigDecimal.ZERO));
        for (DynamicObject detail : details) {
            boolean isMyData = Objects.equals(myEntityNum, detail.getString(checkTmpl.getMyEntityField()));
            boolean isConfirm = CheckStatusEnum.confirm.getCode().equals(detail.getString("checkstatus"));
            BigDecimal rowAmount = BigDecimal.ZERO;
            if (checkTmpl.isCashFlowCheck()) {
                // For cash flow the stored summary local amount is used as it is, and nothing is
                // written back.
                rowAmount = detail.getBigDecimal(BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField());
            } else {
                // Example: debit 100 and credit 30 give 70. That value is added to the totals and
                // also stored on the detail.
                rowAmount = detail.getBigDecimal(BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField())
                        .subtract(detail.getBigDecimal(BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField()));
                // 差额 =借方-贷方(减去)
                detail.set(BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField(), rowAmount);
            }
            if (isMyData) {
                amountMap.put("myamount", amountMap.get("myamount").add(rowAmount));
                if (isConfirm) {
                    amountMap.put("myconfamount", amountMap.get("myconfamount").add(rowAmount));
                } else {
                    amountMap.put("myunconfamount", amountMap.get("myunconfamount").add(rowAmount));
                }
            } else {
                amountMap.put("opamount", amountMap.get("opamount").add(rowAmount));
                if (isConfirm) {
                    amountMap.put("opconfamount", amountMap.get("opconfamount").add(rowAmount));
                } else {
                    amountMap.put("opunconfamount", amountMap.get("opunconfamount").add(rowAmount));
                }
            }
        }

        amountMap.forEach(sum::set);
        // 现金流量，本方-对方（减去）
        if (checkTmpl.isCashFlowCheck()) {
            // For cash flow the difference is own minus opposite, so own 100 and opposite 100 give
            // 0. For other templates the two sides are added, so own 70 and opposite -70 give 0.
            sum.set("diffamount", amountMap.get("myamount").subtract(amountMap.get("opamount")));
        } else {
            sum.set("diffamount", amountMap.get("myamount").add(amountMap.get("opamount")));
        }

        //剩余明细全部是确认的，汇总是确认
        if (details.stream().allMatch(d -> CheckStatusEnum.confirm.getCode().equals(d.getString("checkstatus")))) {
            // An empty details list satisfies allMatch, so a summary without details becomes
            // confirmed.
            sum.set("checkstatus", CheckStatusEnum.confirm.getCode());
        } else if (details.stream().allMatch(d -> CheckStatusEnum.unConfirm.getCode().equals(d.getString("checkstatus")))) {
            sum.set("checkstatus", CheckStatusEnum.unConfirm.getCode());
        } else {
            // A mix of statuses, or any status other than confirm or unConfirm, yields
            // halfConfirm.
            sum.set("checkstatus", CheckStatusEnum.halfConfirm.getCode());
        }

        // Sorts by the existing dseq and renumbers from 1 without gaps: 3,7,5 becomes 3,5,7 and
        // then 1,2,3. The sort reorders the caller's list.
        AtomicInteger index = new AtomicInteger(1);
        details.sort(Comparator.comparingInt(e -> e.getInt("dseq")));
        details.forEach(e -> e.set("dseq", index.getAndIncrement()));
    }

    public static List<AccountTypeEnum> cashType = Arrays.asList(
            AccountTypeEnum.cash_in, AccountTypeEnum.cash_out);

    public static List<AccountTypeEnum> intrType = Arrays.asList(
            AccountTypeEnum.asset, AccountTypeEnum.liab, AccountTypeEnum.loss);

    /**
     * The cash and intr template types get the shared static lists. Any other type gets a new
     * empty list.
     */
    public static List<AccountTypeEnum> getAccountTypes(CheckTmplTypeEnum checkTmplTypeEnum) {
        if (checkTmplTypeEnum == CheckTmplTypeEnum.cash) {
            return cashType;
        }

        if (checkTmplTypeEnum == CheckTmplTypeEnum.intr) {
            return intrType;
        }

        return new ArrayList<>(16);
    }

    /**
     * Opens the account tree list as a modal lookup, with the scene's account object passed as
     * "catalog". The given ids are preselected, and the optional filter is applied with ordering
     * by "sequence". The selection comes back through closeCallBack. Nothing is shown when
     * sceneInfo is null.
     */
    public static void showAccountF7(SceneInfo sceneInfo, QFilter qFilter, List<Object> selectIds, boolean isMultiSelect,
                                     CloseCallBack closeCallBack, IFormView view) {
        if (sceneInfo != null) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("epml_account_treebill");
            listShowParameter.setBillFormId("epml_account");
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            listShowParameter.setCustomParam("isF7Open", true);
            listShowParameter.setCustomParam("catalog", sceneInfo.getAccountObject());
            if (selectIds != null && !selectIds.isEmpty()) {
                listShowParameter.setSelectedRows(selectIds.toArray());
            }
            List<QFilter> filters = new ArrayList<>(8);
            if (qFilter != null) {
                filters.add(qFilter);
            }
            listShowParameter.setListFilterParameter(new ListFilterParameter(filters, "sequence"));
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            listShowParameter.setShowApproved(true);
            listShowParameter.setShowUsed(true);
            listShowParameter.setLookUp(true);
            listShowParameter.setShowFilter(false);
            listShowParameter.setShowQuickFilter(false);
            listShowParameter.setMultiSelect(isMultiSelect);
            listShowParameter.setShowTitle(false);
            listShowParameter.setF7Style(0);
            listShowParameter.setCloseCallBack(closeCallBack);

            view.showForm(listShowParameter);
        }
    }

    /**
     * Joins the scene number, template number, both entities of the ordered pair, the currency and
     * the group key with commas. The joined key becomes an id through
     * CheckBalanceHelper.generateUniqueId, so the order of the parts is part of the id.
     */
    public static String genGroupKey(String currency, EntityKey entityKey, String groupKey, CheckContext _ctx) {
        String key = String.join(",",
                _ctx.getSceneInfo().getNumber(),
                _ctx.getCheckTmpl().getNumber(),
                entityKey.getOrderEntity().p1, entityKey.getOrderEntity().p2,
                currency,
                groupKey);
        return CheckBalanceHelper.generateUniqueId(key);
    }

    /**
     * Creates a difference-type record for each enum code that has no record with that number yet,
     * using the localized name and the current user as creator. If another node holds the lock,
     * tryLock fails and the call returns without doing anything. Running it again after seeding
     * saves nothing, because every code already exists.
     */
    public static void initDiffType() {
        try (DLock lock = DLock.create("CheckRecordHelper.initDiffType")) {
            if (lock.tryLock()) {
                Set<String> exitsNumbers = QueryServiceHelper.query("epml_checkdifftype", "id,number,name",
                        new QFilter[]{new QFilter("1", "=", 1)}).stream()
                        .map(e -> e.getString("number")).collect(Collectors.toSet());

                List<DynamicObject> saveDatas = new ArrayList<>(8);
                Arrays.stream(CheckDiffTypeEnum.values()).forEach(e -> {
                    if (!exitsNumbers.contains(e.getCode())) {
                        DynamicObject newed = BusinessDataServiceHelper.newDynamicObject("epml_checkdifftype");
                        newed.set("number", e.getCode());
                        newed.set("name", e.getBridge().getLocaleString());
                        newed.set("creater", RequestContext.get().getCurrUserId());
                        saveDatas.add(newed);
                    }
                });

                if (!saveDatas.isEmpty()) {
                    // All missing types are saved in one batch, and no save happens when nothing
                    // is missing.
                    SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[]{}));
                }
            }
        }
    }

    /**
     * Loads every difference type with all fields, keyed by id, once per thread under the cache
     * key "queryAllDiffByIds". Later calls on the same thread get that same map.
     */
    public static Map<Long, DynamicObject> queryAllDiffByIds() {
        return ThreadCache.get("queryAllDiffByIds", () ->
                QueryServiceHelper.query("epml_checkdifftype", "*",
                        new QFBuilder("1", "in", 1).toArray()).stream().collect(Collectors.toMap(p -> p.getLong("id"), p -> p)));
    }

}
