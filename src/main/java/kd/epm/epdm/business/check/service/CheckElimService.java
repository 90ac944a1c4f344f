/*
 * Runs the elimination calculation for intercompany balances of one check period and stores the
 * resulting summary and detail elimination records. excuteElim checks the context and drops merge
 * organisations that already have pushed summaries. It then deletes the old records of the
 * remaining ones and finds the minimum common parent for each balance organisation pair. The pairs
 * are grouped by the parent's currency, and one pooled task per currency converts balances and
 * then builds detail rows per group key and difference type. Currency tasks share two record
 * buffers guarded by one lock; they are flushed in batches inside a new transaction, and errors
 * are collected in a CheckResult.
 */
package kd.epm.epdm.business.check.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.check.AccountInfo;
import kd.epm.epbs.business.check.AccountServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.utils.PlatUtil;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.factory.CheckCommonFactory;
import kd.epm.epdm.business.check.model.GlobalNumberDistributer;
import kd.epm.epdm.business.check.model.convert.ConvertContext;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.elim.CheckElimContext;
import kd.epm.epdm.business.check.model.elim.ElimDiffInfo;
import kd.epm.epdm.business.check.model.elim.ElimGroupData;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.business.check.servicehelper.CheckConvertHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckBlanceTypeEnum;
import kd.epm.epdm.common.check.enums.CheckDiffTypeEnum;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.ElimReportTypeEnum;
import kd.epm.epdm.common.check.enums.ElimTypeEnum;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.common.check.util.CheckCommonUtil;
import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

public class CheckElimService {

    /**
     * One distributer is shared by every instance and thread; each saved group takes one number
     * from it, and its summary and all its detail rows carry that same number.
     */
    private static final GlobalNumberDistributer numberDistributer = new GlobalNumberDistributer("epml_elinplan", "createtime");

    /**
     * Scene, period, templates and organisation scope for the run; every read goes through _ctx().
     */
    private final CheckElimContext _ctx;

    /**
     * Collects error messages; precondition failures and failed difference calculations are
     * recorded here instead of being thrown to the caller.
     */
    private final CheckResult checkResult = new CheckResult();

    /**
     * Difference-type record whose number is the rate-difference code, loaded once; it is the
     * fallback for groups with a null difference id, and a null value stops excuteElim.
     */
    private final DynamicObject cvtdiff;

    /**
     * Detail rows waiting for insertion, filled by all currency tasks; only touched while holding
     * the lock on summeryElimDyns and cleared after each flush.
     */
    private final List<DynamicObject> detailElimDyns = new ArrayList<>(16);

    /**
     * Summary rows waiting for insertion; also the lock object that serialises numbering,
     * buffering and flushing across threads.
     */
    private final List<DynamicObject> summeryElimDyns = new ArrayList<>(16);

    public CheckElimService(CheckElimContext _ctx) {
        this._ctx = _ctx;
        // Queried at construction so a missing rate-difference type is reported by excuteElim
        // before any data is touched.
        this.cvtdiff = queryCvtdiff();
    }

    /**
     * 抵销计算入口
     */
    public void excuteElim() {
        // 判断各项前置条件
        if (_ctx().getPeriodDyn() == null) {
            // The period is checked first because every later filter reads its number.
            this.addError(ResManager.loadKDString("找不到对账会计期间。", "CheckElimService_1", "epm-epml-business"));
            return;
        }
        if (this.cvtdiff == null) {
            this.addError(ResManager.loadKDString("找不到默认差异类型（汇率差）。", "CheckElimService_2", "epm-epml-business"));
            return;
        }
        if (_ctx().getCheckTmpl() == null) {
            this.addError(ResManager.loadKDString("找不到对账模板。", "CheckElimService_3", "epm-epml-business"));
            return;
        }

        // Candidate belong-organisations; duplicate values in the merge-org map collapse to one
        // entry.
        Set<String> needCreateMergeOrgSet = new HashSet<>(_ctx().getMergeOrgs().values());
        QFBuilder qfBuilder = new QFBuilder();
        // Matches pushed summary records of this period, check template, elimination template and
        // organisation structure plan for the candidate organisations.
        qfBuilder.add(BaseDataFieldEnum.BALANCE_FIELD_FPERIOD.getField(), QCP.equals, _ctx().getPeriodDyn().getString("number"));
        qfBuilder.add("checktmpl", QCP.equals, _ctx().getCheckTmplId());
        qfBuilder.add("elimtmpl", QCP.equals, _ctx().getElimTmplId());
        qfBuilder.add("belongorg", QCP.in, needCreateMergeOrgSet);
        qfBuilder.add("orgstructplan", QCP.equals, _ctx().getOrgStructPlanId());
        qfBuilder.add("reporttype", QCP.equals, ElimReportTypeEnum.SUMMARY.getType());
        qfBuilder.add("pushstatus", QCP.equals, CheckElimPushStatusEnum.PUSHED.getStatus());
        try (DataSet ds = CheckDBServiceHelper.queryDataSet(_ctx().getSceneId(), CheckMainModelTypeEnum.ELIMINATE,
                "belongorg", qfBuilder.getFilters(), null, -1).distinct()) {
            ds.forEachRemaining(row -> {
                String belongorg = row.getString("belongorg");
                // A blocked organisation is removed, so it is neither deleted nor recalculated
                // while the others proceed; for candidates {A, B} with A pushed, A gets an error
                // and only B is processed.
                if (needCreateMergeOrgSet.contains(belongorg)) {
                    needCreateMergeOrgSet.remove(row.getString("belongorg"));
                    this.addError(String.format(ResManager.loadKDString("组织%1$s抵销方案%2$s已经存在推送成功的分录，不允许抵消计算，请撤回后重试。"
                            , "CheckElimService_4", "epm-epml-business"), belongorg, _ctx().getElimTmpl().getNumber()));
                }
            });
        }
        // Nothing is deleted or calculated when every candidate was blocked or there were none.
        if (CollectionUtil.isEmpty(needCreateMergeOrgSet)) {
            return;
        }

        // 删除已有抵消方案数据
        deleteOldElim(needCreateMergeOrgSet);

        // 获取最小公共父级内部交易实体
        Map<String, Map<String, MemberTreeNode>> minCommonParentEntitys = getMinCommonParentEntitys();
        // Currency to a table of (my entity, op entity) to common parent node, so each currency is
        // calculated separately.
        Map<String, Table<String, String, MemberTreeNode>> groupByCurrency = new HashMap<>(16);
        minCommonParentEntitys.forEach((myEntity, opEntityMap) -> {
            // Entity pairs with no computed parents are skipped.
            if (opEntityMap == null) return;
                opEntityMap.forEach((opEntity, memberTreeNode) -> {
                    // Only pairs whose common parent is one of the remaining merge organisations
                    // take part.
                    if (!needCreateMergeOrgSet.contains(memberTreeNode.getNumber())) {
                        return;
                    }
                    // The currency comes from the parent node's data; pairs whose parent has no
                    // currency are silently left out.
                    String currency = (String) memberTreeNode.getData().get("currency");
                    if (StringUtils.isEmpty(currency)) {
                        return;
                    }
                    groupByCurrency.computeIfAbsent(currency, k -> HashBasedTable.create())
                            .put(myEntity, opEntity, memberTreeNode);
                });
        });
        // Conversion runs before calculation inside the same task, so the calculation's balance
        // query, filtered on this base currency, sees the state after conversion.
        List<Runnable> tasks = new ArrayList<>(16);
        groupByCurrency.forEach((cur, memberTreeNodes) -> tasks.add((Runnable) () -> {
            convertBalanceData(memberTreeNodes, cur);
            doCalcElim(memberTreeNodes, cur);
        }));
        // Blocks until all currency tasks end; they run concurrently and meet only in the shared
        // buffers.
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_COMMON).batchExecute4Await(tasks);
    }

    /**
     * Returns my entity to op entity to minimum common parent node, for every pair present in the
     * period's balances.
     */
    private Map<String, Map<String, MemberTreeNode>> getMinCommonParentEntitys() {
        // 获取参与抵销的组织对
        String myEntityField = _ctx().getCheckTmpl().getMyEntityField();
        String opEntityField = _ctx().getCheckTmpl().getOpEntityField();

        // 获取本方和对方均在组织范围内的组织对
        CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam(_ctx().getSceneId()
                , CheckMainModelTypeEnum.BALANCE);
        queryParam.setSelectFieldKeys(Sets.newHashSet(myEntityField, opEntityField));

        QFBuilder qfBuilder = new QFBuilder();
        // Both sides must lie in the organisation scope, so pairs with an outside counterpart
        // never reach elimination.
        qfBuilder.add(myEntityField, QCP.in, _ctx().getOrgSimples().values());
        qfBuilder.add(opEntityField, QCP.in, _ctx().getOrgSimples().values());
        qfBuilder.add(BaseDataFieldEnum.BALANCE_FIELD_FPERIOD.getField(), QCP.equals, _ctx().getPeriodDyn().getString("number"));
        qfBuilder.add(BaseDataFieldEnum.BALANCE_FIELD_CHECKTMPL.getField(), QCP.equals, _ctx().getCheckTmplId());
        queryParam.setFilters(qfBuilder.toList());

        // Grouping by the two entity fields yields each pair once; the set removes any remaining
        // duplicates.
        queryParam.setGroupFields(Lists.newArrayList(myEntityField, opEntityField));
        Set<Pair<String, String>> orgNumPairs = Sets.newHashSet();
        try (DataSet ds = CheckDBServiceHelper.queryDataSet(queryParam)) {
            ds.forEachRemaining(row -> orgNumPairs.add(Pair.onePair(row.getString(myEntityField), row.getString(opEntityField))));
        }

        // 计算各组织对的最小公共父级
        return CheckElimServiceHelper.getMinCommonParentEntitys(_ctx().getSceneId(), _ctx().getOrgStructPlanId()
                , _ctx().getPeriodDyn().getString("number"), orgNumPairs);
    }

    /**
     * 执行抵消
     */
    private void doCalcElim(Table<String, String, MemberTreeNode> memberTreeNodeTable, String currency) {
        // Transaction elimination uses current-period amounts; any other type uses ending
        // balances.
        boolean isTransaction = _ctx().getElimTmpl().getElimType() == ElimTypeEnum.TRANSACTION;


        // 对账指标取数字段构建
        boolean isCashFlowCheck = _ctx().getCheckTmpl().isCashFlowCheck(); // 现金流类型检查
        // Debit, credit and summary amount fields are picked together from the same
        // period-or-ending choice.
        String debitField = isTransaction ? BaseDataFieldEnum.METRIC_FIELD_FBCCURPERIOD_D.getField()
                : BaseDataFieldEnum.METRIC_FIELD_FBCENDINGBALANCE_D.getField();
        String creditField = isTransaction ? BaseDataFieldEnum.METRIC_FIELD_FBCCURPERIOD_C.getField()
                : BaseDataFieldEnum.METRIC_FIELD_FBCENDINGBALANCE_C.getField();
        String summaryField = isTransaction ? BaseDataFieldEnum.METRIC_FIELD_FBCCURPERIOD_S.getField()
                : BaseDataFieldEnum.METRIC_FIELD_FBCENDINGBALANCE_S.getField();

        // 查询内部交易实体的对账余额表(分组)
        CheckBizModelQueryParam queryParam = new CheckBizModelQueryParam(_ctx().getSceneId(), CheckMainModelTypeEnum.BALANCE);
        Set<String> selectFields = Sets.newHashSet();
        // The balance-sync fields are selected so that detail rows can copy them from each row.
        selectFields.addAll(CheckElimServiceHelper.getBalanceSyncFields(_ctx().getSceneId()).keySet());
        selectFields.add(debitField);
        selectFields.add(creditField);
        selectFields.add(summaryField);
        queryParam.setSelectFieldKeys(selectFields);

        // 设置筛选条件
        QFBuilder qfBuilder = new QFBuilder(_ctx().getCheckTmpl().getMyEntityField(),QCP.in, memberTreeNodeTable.rowKeySet());
        qfBuilder.add(BaseDataFieldEnum.BALANCE_FIELD_FPERIOD.getField(), QCP.equals, _ctx().getPeriodDyn().getString("number"));
        qfBuilder.add(BaseDataFieldEnum.BALANCE_FIELD_CHECKTMPL.getField(), QCP.equals, _ctx().getCheckTmplId());
        qfBuilder.add(_ctx().getCheckTmpl().getOpEntityField(), QCP.in, memberTreeNodeTable.columnKeySet());
        qfBuilder.add(BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField(), QCP.equals, currency);

        queryParam.setFilters(qfBuilder.toList());

        queryParam.setGroupFields(new ArrayList<>(
                CheckElimServiceHelper.getBalanceGroupByFields(_ctx().getSceneId())));
        // Amounts are summed per group-by field set, so each row is an aggregated balance line.
        queryParam.setSumFields(Lists.newArrayList(debitField, creditField, summaryField));
        // Ordering by group key keeps one group's rows consecutive; the loop relies on this to
        // close a group when the key changes, otherwise one group would be split into several
        // summary records.
        queryParam.setOrderBy(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField());

        // 按照对账模板对应的抵消方案, 分组逐组计算
        AtomicReference<String> grouper = new AtomicReference<>();
        try (DataSet ds = CheckDBServiceHelper.queryDataSet(queryParam)) {
            String groupDimStr = "";
            // Difference-type id to detail rows of the group being read; reused for every group.
            Map<Long, List<DynamicObject>> tempElimDynMap = new HashMap<>(16);
            while (ds.hasNext()) {
                Row row = ds.next();
                groupDimStr = row.getString(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField());
                String myEntity = row.getString(_ctx().getCheckTmpl().getMyEntityField());
                String opEntity = row.getString(_ctx().getCheckTmpl().getOpEntityField());

                // On a key change the buffered rows belong to the previous key, so they are saved
                // before grouper moves on; for keys G1, G1, G2 the third row triggers saving G1.
                if (MapUtils.isNotEmpty(tempElimDynMap) && !StringUtils.equals(grouper.get(), groupDimStr)) {
                    doSaveBalanceData(grouper.get(), tempElimDynMap, false);
                }
                grouper.set(groupDimStr);
                // Null for cross-product pairs without a common parent; such rows produce nothing.
                MemberTreeNode mergeEntity = memberTreeNodeTable.get(myEntity, opEntity);
                if (mergeEntity != null) {
                    // Rows are bucketed by their difference id, so each difference type is
                    // balanced separately.
                    List<DynamicObject> tempSet = tempElimDynMap.computeIfAbsent(row.getLong(
                            BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField()), key -> Lists.newArrayList());
                    // Cash-flow check uses the summary amount: zero is skipped, cash_out accounts
                    // flip the sign, and a positive value fills the first amount argument while a
                    // negative one fills the second as its absolute value.
                    if (isCashFlowCheck) {
                        BigDecimal s = row.getBigDecimal(summaryField);
                        if (CheckCommonUtil.isZeroBigDecimal(s)) {
                            continue;
                        }

                        // Account lookup by the row's account number within the scene's account
                        // catalog.
                        AccountInfo accountInfo = AccountServiceHelper.getAccountListByCatalogId(_ctx().getSceneInfo().getAccountObject())
                                .get(row.getString(BaseDataFieldEnum.BALANCE_FIELD_FACCOUNT.getField()));
                        if (accountInfo != null && accountInfo.getAccountType() == AccountTypeEnum.cash_out) {
                            s = s.negate();
                        }

                        if (CheckCommonUtil.isGreaterThanZero(s)) {
                            tempSet.add(CheckElimServiceHelper.buildDetailElimDataDyn(_ctx(), mergeEntity, row, s, null));
                        } else {
                            tempSet.add(CheckElimServiceHelper.buildDetailElimDataDyn(_ctx(), mergeEntity, row, null, s.negate()));
                        }
                    } else if (isTransaction) {
                        // Credit goes in the first amount argument and debit in the second; each
                        // non-zero side makes its own detail row, so a row with both gives two.
                        BigDecimal c = row.getBigDecimal(creditField);
                        if (!CheckCommonUtil.isZeroBigDecimal(c)) {
                            tempSet.add(CheckElimServiceHelper.buildDetailElimDataDyn(_ctx(), mergeEntity, row, c, null));
                        }
                        BigDecimal d = row.getBigDecimal(debitField);
                        if (!CheckCommonUtil.isZeroBigDecimal(d)) {
                            tempSet.add(CheckElimServiceHelper.buildDetailElimDataDyn(_ctx(), mergeEntity, row, null, d));
                        }
                    } else {
                        // Amount is credit minus debit; debit 100 and credit 40 gives -60, stored
                        // as 60 in the second argument, while debit 40 and credit 100 gives 60 in
                        // the first.
                        BigDecimal s = CheckCommonUtil.subtract(row.getBigDecimal(debitField), row.getBigDecimal(creditField)).negate();
                        if (CheckCommonUtil.isZeroBigDecimal(s)) continue;
                        if (CheckCommonUtil.isGreaterThanZero(s)) {
                            tempSet.add(CheckElimServiceHelper.buildDetailElimDataDyn(_ctx(), mergeEntity, row, s, null));
                        } else {
                            tempSet.add(CheckElimServiceHelper.buildDetailElimDataDyn(_ctx(), mergeEntity, row, null, s.negate()));
                        }
                    }
                }
            }
            // Forced save after the last row; it also flushes rows buffered by earlier groups or
            // other tasks, and groupDimStr is empty when no row was read.
            doSaveBalanceData(groupDimStr, tempElimDynMap, true);
        }

    }

    /**
     * Balances one group, wraps it in a summary record, buffers both under the lock and writes the
     * buffers when forced or large enough.
     */
    private void doSaveBalanceData(String groupDimStr, Map<Long, List<DynamicObject>> tempElimDynMap, boolean isForceUpdate) {
        // Holds only difference types with effective rows, and is empty when any difference
        // calculation failed, so a failed group yields no summary.
        Map<Long, List<DynamicObject>> tempElimDynMapClone = doCalcElimBalanceData(tempElimDynMap);
        // 构造抵销方案记录(汇总)
        DynamicObject summaryRecord = createElimSummaryRecord(tempElimDynMapClone);
        // Serialises numbering, buffer appends and flushes across the concurrent currency tasks.
        synchronized (summeryElimDyns) {
        if (summaryRecord != null) {
            // 获取一个抵销方案编码, 并设置汇总、明细编码
            String number = numberDistributer.createNewNumber();
            summaryRecord.set("number", number);
            summaryRecord.set(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(), groupDimStr);
            summaryRecord.set("name", _ctx().getElimTmpl().getName().getLocaleValue());
            summaryRecord.set("creator", getUser());
            summaryRecord.set("createtime", TimeServiceHelper.now());
            summeryElimDyns.add(summaryRecord);
            // 构造抵销方案记录(明细)
            tempElimDynMapClone.values().forEach(detailList -> {
                detailList.forEach(detailElimDyn -> {
                    detailElimDyn.set("number", number);
                    detailElimDyn.set("name", _ctx().getElimTmpl().getName().getLocaleValue());
                    detailElimDyn.set("creator", getUser());
                    detailElimDyn.set("createtime", TimeServiceHelper.now());
                    detailElimDyns.add(detailElimDyn);
                });
            });
        }
        // The caller reuses this map for the next group, so it must be emptied here.
        tempElimDynMap.clear();
        // Flushes when more than 500 summaries or more than 3000 detail rows are buffered.
        int summaryElimDynsSizeFlag = 500; // 汇总记录数标记
        int detailElimDynsSizeFlag = summaryElimDynsSizeFlag * 6; // 明细记录数标记
        // 汇总、明细记录达到一定数量时批量插入数据库
        if (isForceUpdate || summeryElimDyns.size() > summaryElimDynsSizeFlag || detailElimDyns.size() > detailElimDynsSizeFlag) {
            // Details are inserted before summaries in a new transaction; a failed response throws
            // with its message, and the finally block empties both buffers either way, so those
            // rows are not retried.
            PlatUtil.executeWithTXNew(tx -> {
                try {
                    CheckBizModelMultParam insertParam = new CheckBizModelMultParam(_ctx().getSceneId(), CheckMainModelTypeEnum.ELIMINATE);

                    EPDMDataResponse<List<Map<String, Object>>> insertResponse = CheckDBServiceHelper.insert(insertParam, detailElimDyns);
                    if (!insertResponse.isSuccess()) {
                        throw new KDBizException(insertResponse.getMessage());
                    }
                    insertResponse = CheckDBServiceHelper.insert(insertParam, summeryElimDyns);
                    if (!insertResponse.isSuccess()) {
                        throw new KDBizException(insertResponse.getMessage());
                    }
                } finally {
                    summeryElimDyns.clear();
                    detailElimDyns.clear();
                }
            });
        }
        }
    }

    /**
     * Per-thread cached user object carrying only the current user id, used as creator.
     */
    private DynamicObject getUser() {
        return ThreadCache.get("user", () -> {
            RequestContext requestContext = RequestContext.get();
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", requestContext.getCurrUserId());
            return user;
        });
    }

    /**
     * Balances each difference bucket in parallel and returns difference id to effective rows, or
     * an empty map if anything failed.
     */
    private Map<Long, List<DynamicObject>> doCalcElimBalanceData(Map<Long, List<DynamicObject>> tempElimDynMap) {
        Map<Long, List<DynamicObject>> resultMap = new ConcurrentHashMap<>();
        // Every difference type is loaded once per thread cache and indexed by id.
        Map<Long, DynamicObject> diffMap = ThreadCache.get("doCalcElimBalanceData", CheckElimService::queryAllDiffByIds);
        List<Runnable> tasks = new ArrayList<>(16);
        for (Map.Entry<Long, List<DynamicObject>> groupEntry : tempElimDynMap.entrySet()) {
            if (CollectionUtils.isEmpty(groupEntry.getValue())) {
                continue;
            }

            tasks.add((Runnable) () -> {
                // 根据差异类型分发抵消计算
                DynamicObject diffDyn = IDUtils.isNull(groupEntry.getKey()) ? diffMap.get(cvtdiff.getLong("id")) : diffMap.get(groupEntry.getKey());

                if (diffDyn == null) {
                    // Thrown when the bucket's id matches no difference type; caught below as a
                    // business error.
                    throw new KDBizException(ResManager.loadKDString("未知的差异处理类型，请检查。", "CheckElimService_6", "epm-epml-business"));
                }

                // Null when the elimination template has no setting for this difference type,
                // which selects the UNKNOWN balance executor.
                ElimDiffInfo diffInfo = _ctx().getElimTmpl().getDiffInfoByType(diffDyn.getLong("id"));
                ElimGroupData elimGroupData = CheckCommonFactory.getElimBalanceExecutor(diffInfo == null ? CheckBlanceTypeEnum.UNKNOWN : diffInfo.getBlancetype())
                        .calcluteBalance(new ElimGroupData(diffDyn, _ctx().getCheckTmpl(), _ctx().getElimTmpl(), groupEntry.getValue()), diffInfo);
                List<DynamicObject> resultList = new ArrayList<>(16);
                // Only rows marked effective by the executor from either side are kept.
                if (elimGroupData.getMyEntityGroup() != null) {
                    elimGroupData.getMyEntityGroup().forEach(p -> {
                        if (p.isEffectiveRow()) {
                            resultList.add(p.getData());
                        }
                    });
                }
                if (elimGroupData.getOpEntityGroup() != null) {
                    elimGroupData.getOpEntityGroup().forEach(p -> {
                        if (p.isEffectiveRow()) {
                            resultList.add(p.getData());
                        }
                    });
                }
                if (CollectionUtils.isNotEmpty(resultList)) {
                    // Concurrent map because several tasks write results at once; empty results
                    // are omitted.
                    resultMap.put(groupEntry.getKey(), resultList);
                }
            });
        }
        try {
            ThreadPoolService.getInstance(EpmlThreadPoolDefEnum.EPML_ELIM).batchExecute4Await(tasks);
        } catch (Throwable t) {
            // One failed bucket discards all results of the group; business messages are recorded
            // as they are, other failures as full throwable text.
            resultMap.clear();
            if (t instanceof KDBizException) {
                this.addError(t.getMessage());
            } else {
                this.addError(ThrowableHelper.toString(t));
            }
        }
        return resultMap;
    }

    /**
     * 构造抵销方案记录
     */
    private DynamicObject createElimSummaryRecord(Map<Long, List<DynamicObject>> tempElimDynMap) {
        // No effective rows means no summary; the caller then buffers nothing.
        if (tempElimDynMap.isEmpty()) {
            return null;
        }
        long mainId = GlobalIdUtil.genGlobalLongId();
        // Values are never empty lists here, so the first row supplies the dimensions, entities,
        // currency and belong-organisation copied onto the summary.
        DynamicObject rowDyn = tempElimDynMap.values().iterator().next().get(0);
        DynamicObject elimCopyDyn = BusinessDataServiceHelper.newDynamicObject(
                CheckSceneServiceHelper.loadSceneRoute(_ctx().getSceneId()).getElimRouteBean().getFormNum());
        // 抵销方案维度信息设置
        for (String dim : _ctx().getCheckTmpl().getCheckdims()) {
            PlatUtil.executeIgoredExc((tx) -> elimCopyDyn.set(dim, rowDyn.get(dim)));
        }
        // A fresh global id becomes each detail row's mainrecord reference.
        elimCopyDyn.set("id", mainId);
        elimCopyDyn.set("orgstructplan", _ctx().getOrgStructPlanId());
        elimCopyDyn.set(_ctx().getCheckTmpl().getMyEntityField(), rowDyn.get(_ctx().getCheckTmpl().getMyEntityField()));
        elimCopyDyn.set(_ctx().getCheckTmpl().getOpEntityField(), rowDyn.get(_ctx().getCheckTmpl().getOpEntityField()));
        elimCopyDyn.set(BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField(), rowDyn.get(BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField()));
        elimCopyDyn.set("belongorg", rowDyn.getString("belongorg")); // 设置归属组织
        elimCopyDyn.set(BaseDataFieldEnum.BALANCE_FIELD_FPERIOD.getField(), _ctx().getPeriodDyn().getString("number"));
        elimCopyDyn.set("checktmpl", _ctx().getCheckTmplId());
        elimCopyDyn.set("reporttype", ElimReportTypeEnum.SUMMARY.getType());
        // New summaries start unpushed; excuteElim's check blocks recalculation only after
        // pushing.
        elimCopyDyn.set("pushstatus", CheckElimPushStatusEnum.UNPUSH.getStatus());
        elimCopyDyn.set("elimtmpl", _ctx().getElimTmplId());
        // Summary debit and credit are sums over every detail row, which also stamps mainrecord;
        // details with debit 10 and 20 and credit 5 give debit 30, credit 5.
        elimCopyDyn.set("debit", tempElimDynMap.values().parallelStream().flatMap(Collection::stream).map(dynamicObject -> {
            dynamicObject.set("mainrecord", mainId);
            return dynamicObject.getBigDecimal("debit");
        }).reduce(BigDecimal.ZERO, BigDecimal::add));
        elimCopyDyn.set("credit", tempElimDynMap.values().parallelStream().flatMap(Collection::stream).map(dynamicObject -> {
            dynamicObject.set("mainrecord", mainId);
            return dynamicObject.getBigDecimal("credit");
        }).reduce(BigDecimal.ZERO, BigDecimal::add));
        return elimCopyDyn;
    }

    /**
     * Converts balances of every organisation on either side of the pairs to the given currency.
     */
    private void convertBalanceData(Table<String, String, MemberTreeNode> memberTreeNodeTable, String currency) {
        Set<String> orgNums = new HashSet<>(memberTreeNodeTable.columnKeySet());
        orgNums.addAll(memberTreeNodeTable.rowKeySet());
        CheckConvertHelper.convert(new ConvertContext(_ctx().getSceneInfo(), _ctx().getSceneRoute(),
                _ctx().getCheckTmpl(), _ctx().getPeriodDyn(), _ctx.getPeriodTypeDyn(), orgNums, currency));
    }

    /**
     * Filter has no report type, so every elimination record matching period, templates, plan and
     * belong-organisation is deleted, in a separate call from the later inserts.
     */
    private void deleteOldElim(Set<String> needCreateMergeOrgSet) {
        CheckBizModelMultParam multParam = new CheckBizModelMultParam(_ctx().getSceneId(), CheckMainModelTypeEnum.ELIMINATE);
        EPDMFilter epdmFilter = new EPDMFilter(BaseDataFieldEnum.BALANCE_FIELD_FPERIOD.getField(), QCP.equals, _ctx().getPeriodDyn().getString("number"));
        epdmFilter.and(new EPDMFilter("checktmpl", QCP.equals, _ctx().getCheckTmplId()));
        epdmFilter.and(new EPDMFilter("elimtmpl", QCP.equals, _ctx().getElimTmplId()));
        epdmFilter.and(new EPDMFilter("belongorg", QCP.in, needCreateMergeOrgSet));
        epdmFilter.and(new EPDMFilter("orgstructplan", QCP.equals, _ctx().getOrgStructPlanId()));
        CheckDBServiceHelper.delete(multParam, Collections.singletonList(epdmFilter));
    }

    private void addError(String errorMsg) {
        checkResult.addError(errorMsg);
    }

    /**
     * Read after excuteElim to get the errors it recorded.
     */
    public CheckResult getCheckResult() {
        return checkResult;
    }


    public CheckElimContext _ctx() {
        return _ctx;
    }

    /**
     * Every difference type, since the filter 1 in 1 matches all rows, keyed by id in number
     * order; a duplicate id keeps the first.
     */
    public static Map<Long, DynamicObject> queryAllDiffByIds() {
        return QueryServiceHelper.query("epml_checkdifftype", "*",
                        new QFBuilder("1", QCP.in, 1).toArray(), "number asc")
                .stream()
                .collect(Collectors.toMap(p -> p.getLong("id"), p -> p, (v1, v2) -> v1, LinkedHashMap::new));
    }

    /**
     * Loads one difference type by id, or null if none matches.
     */
    public static DynamicObject queryDiffById(long diffId) {
        return QueryServiceHelper.queryOne("epml_checkdifftype",
                "*", new QFBuilder("id", QCP.equals, diffId).toArray());
    }

    /**
     * Loads the difference type numbered with the rate-difference code; null is possible and
     * handled in excuteElim.
     */
    public static DynamicObject queryCvtdiff() {
        return QueryServiceHelper.queryOne("epml_checkdifftype",
                "*", new QFBuilder("number", QCP.in, CheckDiffTypeEnum.rateDiff.getCode()).toArray());
    }
}
