/*
 * Saves, reverses and automatically performs confirmations between one check summary (head) row
 * and its detail rows within a scene. Each public entry point loads the head by id and its details
 * by "mainrecord", then changes status, check number, modifier and sequence fields in memory. It
 * recomputes the head amounts through CheckRecordHelper.doCalculateSumAmount and writes head and
 * details inside PlatUtil.executeWithTX. The per-summary methods store the scene route on the
 * shared CheckContext first, because dealDetailData reads the detail form number from it. The two
 * field-list methods build column definitions cached per thread and ordered by firstcolumns and
 * lastcolumns.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.check.AccountInfo;
import kd.epm.epbs.business.check.AccountServiceHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.utils.PlatUtil;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.record.CheckContext;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.util.CheckF7Util;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckConfirmTypeEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;

/**
 * Has only static members and no mutable state; every method works solely on its arguments, the
 * request context and the CheckContext passed in.
 */
public class CheckDiffProcessHelper {

    /**
     * Suffix of the row column holding a serialized map of base-data values; it is always read
     * with a side prefix, e.g. "my_basedatamap" or "op_basedatamap".
     */
    public static final String BASE_DATA_COLUMN = "basedatamap";


    /**
     * Keys that getEntryFieldByParam sorts to the front; a field's index in this list is its rank
     * among the leading columns.
     */
    public static final List<String> firstcolumns = Arrays.asList("chknumber", "checkstatus", "confirmtype",
            // 核算单元、业务期间、日期、账期、账簿编号、分录行号
            "fnumber", "fentity", "fperiodtype", "fperiod", "fbizdate", "fbookeddate", "fmdescription", "fbillstatus", "frownum",
            // 科目、币别
            "faccount", "fcurrency"
    );
    /**
     * Keys that the same sort moves behind every unlisted field; their index here is their rank
     * among the trailing columns.
     */
    public static final List<String> lastcolumns = Arrays.asList(
            // 借方、贷方、现金流量、差异额、原因及说明
            "fdebitlocal", "fcreditlocal", "fsummarylocal", "diff", "diffetc", "baseentitydata");

    /**
     * 我方流水
     */
    public static final String my_prefix = "my_";
    /**
     * 对方流水
     */
    public static final String op_prefix = "op_";

    public static final String co_prefix = "co_";

    /**
     * 保存数据
     */
    public static void saveCheckRecordForPage(Long checkSumId, DynamicObjectCollection myEntry,
                                              DynamicObjectCollection opEntry, CheckContext ctx) {
        // Merges the given my-side and op-side rows into the stored details of one summary. Rows
        // whose prefixed id matches a stored detail update it, other rows become new details, and
        // stored details that are neither confirmed nor matched are deleted.
        SceneInfo sceneInfo = ctx.getSceneInfo();
        CheckTmpl checkTmpl = ctx.getCheckTmpl();

        // checkSumId is unboxed for this comparison, so it must be non-null; a zero id or a
        // missing scene or template makes the call return without writing anything.
        if (checkSumId == 0 || sceneInfo == null || checkTmpl == null) {
            return;
        }

        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        // The route must be on ctx before dealDetailData runs, since that method takes the detail
        // form number from ctx.getSceneRoute().
        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(sceneInfo.getPkId());
        ctx.setSceneRoute(sceneRouteBean);

        DynamicObject headDyn = CheckDBServiceHelper.loadSingle(CheckRecordHelper.getCheckBizModelQueryParam(sceneInfo.getPkId(),
                CheckMainModelTypeEnum.CHECKSUM, new HashSet<>(), new QFilter("id", "=", checkSumId).toArray()));
        // A missing head aborts with a localized message before any detail is touched or written.
        if (headDyn == null) {
            throw new RuntimeException(ResManager.loadKDString("数据已被删除，请刷新后重试。", "CheckDiffProcessHelper_1", "epm-epml-business", new Object[]{}));
        }

        headDyn.set("checkmodifier", userId);
        headDyn.set("checkmodifytime", now);
        // Any save through this method marks the head as manually checked, regardless of what the
        // rows contain.
        headDyn.set("confirmtype", CheckConfirmTypeEnum.manualCheck.getCode());

        // Stored details keyed by id; if two loaded rows share an id, the first one is kept.
        Map<Long, DynamicObject> detailDbMap = CheckDBServiceHelper.load(CheckRecordHelper.getCheckBizModelQueryParam(sceneInfo.getPkId(),
                        CheckMainModelTypeEnum.CHECKDETAIL, new HashSet<>(), new QFilter("mainrecord", "=", checkSumId).toArray())).stream()
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));

        // 后续更新详情数据
        List<DynamicObject> updateDetailList = new ArrayList<>(8);
        // 保存详情数据
        List<DynamicObject> saveDetailList = new ArrayList<>(8);

        // Details already confirmed in storage are re-written even when absent from the rows
        // passed in, which also keeps them out of the delete set below.
        detailDbMap.values().forEach(d -> {
            if (CheckStatusEnum.confirm.getCode().equals(d.getString("checkstatus"))) {
                updateDetailList.add(d);
            }
        });

        // 我方数据
        dealDetailData(headDyn, myEntry, my_prefix, detailDbMap, saveDetailList, updateDetailList, ctx);
        // 对方数据
        dealDetailData(headDyn, opEntry, op_prefix, detailDbMap, saveDetailList, updateDetailList, ctx);

        // The amount recomputation sees both new and updated details, so the head totals reflect
        // every detail that will remain after the transaction.
        List<DynamicObject> allDetailData = new ArrayList<>(8);
        allDetailData.addAll(saveDetailList);
        allDetailData.addAll(updateDetailList);

        // 设置更新浮动金额
        CheckRecordHelper.doCalculateSumAmount(headDyn, allDetailData, checkTmpl);

        // 没有被确认但是数据库数据里面有的数据，需要删除
        Set<Long> existIds = updateDetailList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Example: stored ids {1,2,3} with 1 confirmed, rows carry id 2 plus one new row; existIds
        // is {1,2}, so only 3 is deleted while the new row is inserted.
        Set<Long> needDeleteDetailIds = detailDbMap.keySet().stream().filter(id -> !existIds.contains(id)).collect(Collectors.toSet());

        // Head update, detail update, insert and delete run in one transaction; each empty list or
        // set skips its database call.
        PlatUtil.executeWithTX(txHandle -> {
            CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneInfo.getPkId(), CheckMainModelTypeEnum.CHECKSUM), Collections.singletonList(headDyn));
            if (!updateDetailList.isEmpty()) {
                CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneInfo.getPkId(), CheckMainModelTypeEnum.CHECKDETAIL), updateDetailList);
            }
            if (!saveDetailList.isEmpty()) {
                CheckDBServiceHelper.insert(new CheckBizModelMultParam(sceneInfo.getPkId(), CheckMainModelTypeEnum.CHECKDETAIL), saveDetailList);
            }
            if (!needDeleteDetailIds.isEmpty()) {
                CheckDBServiceHelper.delete(new CheckBizModelMultParam(sceneInfo.getPkId(), CheckMainModelTypeEnum.CHECKDETAIL), Collections.singletonList(new EPDMFilter("id", "in", needDeleteDetailIds) ));
            }
        });
    }

    /**
     * Turns one side's rows into detail objects: a stored match is modified in place and added to
     * updateDetailList, otherwise a new object with a global id is appended to saveDetailList. seq
     * restarts at 0 on each call, so my-side and op-side rows are both numbered from 0.
     */
    private static void dealDetailData(DynamicObject headDyn, DynamicObjectCollection entryData, String prefix,
                                       Map<Long, DynamicObject> detailDbMap,
                                       List<DynamicObject> saveDetailList, List<DynamicObject> updateDetailList,
                                       CheckContext ctx) {
        // The modifier is stored as a bos_user object that carries only the current user's id.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", RequestContext.get().getCurrUserId());
        Date now = TimeServiceHelper.now();
        String detailFormId = ctx.getSceneRoute().getCheckDetailReportFormRouteBean().getFormNum();

        // seq advances for new and existing rows alike, so dseq follows the order of entryData.
        int seq = 0;
        for (DynamicObject row : entryData) {
            Map<String, Object> baseDataMap = new HashMap<>(16);
            // When the prefixed base-data column is non-empty it is parsed into a map keyed by
            // prefixed field names, which getBaseDataVal checks before the row itself.
            String dataSeril = row.getString(prefix + BASE_DATA_COLUMN);
            if (StringUtils.isNotEmpty(dataSeril)) {
                baseDataMap = ObjectSerialUtil.parseObject(dataSeril, Map.class);
            }

            // A row whose prefixed id is absent from detailDbMap, including rows without any id,
            // is treated as new.
            DynamicObject detailData = detailDbMap.get(row.getLong(prefix + "id"));
            if (detailData == null) {
                detailData = BusinessDataServiceHelper.newDynamicObject(detailFormId);
                detailData.set("id", GlobalIdUtil.genGlobalLongId());
                saveDetailList.add(detailData);
                detailData.set("mainrecord", headDyn.getLong("id"));
                detailData.set("dseq", seq++);
                // The row holds the status name; getByName maps it to the code that is stored.
                detailData.set("checkstatus", CheckStatusEnum.getByName(row.getString(prefix + "checkstatus")).getCode());
                detailData.set("checktmpl", ctx.getCheckTmpl().getId());
                detailData.set("confirmtype", CheckConfirmTypeEnum.manualCheck.getCode());
                detailData.set("checkmodifier", user);
                detailData.set("checkmodifytime", now);

                // A difference id of 0 clears the reference; any other id becomes an
                // epml_checkdifftype object holding just that id.
                Long diffId = IDUtils.toLong2(row.get(prefix + "diff"));
                if (diffId == 0L) {
                    detailData.set("diff", null);
                } else {
                    DynamicObject diffType = BusinessDataServiceHelper.newDynamicObject("epml_checkdifftype");
                    diffType.set("id", diffId);
                    detailData.set("diff", diffType);
                }

                detailData.set("sourceid", row.get(prefix + "sourceid"));

                detailData.set("chknumber", row.get(prefix + "chknumber"));

                // Voucher head fields are copied under their unprefixed names, with base-data map
                // values winning over plain row values.
                for (Map.Entry<String, Field> entry : ctx.getSceneInfo().getVoucherModel().getHeadFieldMap().entrySet()) {
                    Field value = entry.getValue();
                    detailData.set(value.getField(), getBaseDataVal(row, prefix + value.getField(), baseDataMap));
                }

                // Cash-flow templates carry a single summary amount; other templates carry the
                // debit and credit amounts instead.
                if (ctx.getCheckTmpl().isCashFlowCheck()) {
                    detailData.set(BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField(), row.get(prefix + BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()));
                } else {
                    detailData.set(BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField(), row.get(prefix + BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField()));
                    detailData.set(BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField(), row.get(prefix + BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField()));
                }

                // The three amount fields are skipped here because the template-dependent block
                // above has already set them.
                for (Map.Entry<String, Field> entry : ctx.getSceneInfo().getVoucherModel().getLineFieldMap().entrySet()) {
                    Field value = entry.getValue();
                    if (BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField().equals(value.getField())
                            || BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField().equals(value.getField())
                            || BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField().equals(value.getField()))
                        continue;
                    detailData.set(value.getField(), getBaseDataVal(row, prefix + value.getField(), baseDataMap));
                }

                // Only four system fields are filled: scene id, source period taken from the head
                // period, group key from the head, and the template's check dims joined with
                // commas, e.g. [a, b] gives "a,b". Other fields in this map are left unset.
                for (Map.Entry<String, Field> entry : ctx.getSceneInfo().getBalanceModel().getItFieldMap().entrySet()) {
                    Field field = entry.getValue();
                    if (BaseDataFieldEnum.SYSTEM_FIELD_FSCENE.getField().equals(field.getField())) {
                        detailData.set(field.getField(), ctx.getSceneInfo().getPkId());
                        continue;
                    }
                    if (BaseDataFieldEnum.SYSTEM_FIELD_FSRCPERIOD.getField().equals(field.getField())) {
                        detailData.set(field.getField(), headDyn.getString(BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD.getField()));
                        continue;
                    }
                    if (BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField().equals(field.getField())) {
                        detailData.set(field.getField(), headDyn.getString(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField()));
                        continue;
                    }
                    if (BaseDataFieldEnum.SYSTEM_FIELD_FGROUPDIM.getField().equals(field.getField())) {
                        detailData.set(field.getField(), String.join(",", ctx.getCheckTmpl().getCheckdims()));
                        continue;
                    }
                }
            } else {
                // Existing details only get status, confirm type, check number, modifier, amounts,
                // difference type and explanation refreshed; base-data and system fields keep
                // their stored values.
                updateDetailList.add(detailData);
                detailData.set("dseq", seq++);
                detailData.set("chknumber", row.get(prefix + "chknumber"));
                detailData.set("checkstatus", CheckStatusEnum.getByName(row.getString(prefix + "checkstatus")).getCode());
                detailData.set("confirmtype", CheckConfirmTypeEnum.getByName(row.getString(prefix + "confirmtype")).getCode());
                detailData.set("checkmodifier", user);
                detailData.set("checkmodifytime", now);

                if (ctx.getCheckTmpl().isCashFlowCheck()) {
                    detailData.set(BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField(), row.get(prefix + BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()));
                } else {
                    detailData.set(BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField(), row.get(prefix + BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField()));
                    detailData.set(BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField(), row.get(prefix + BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField()));
                }

                // Same rule as for new rows, 0 means no difference type, but applied to the
                // BALANCE_FIELD_DIFFETC column.
                Long diffId = IDUtils.toLong2(row.get(prefix + BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField()));
                if (diffId == 0L) {
                    detailData.set(BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField(), null);
                } else {
                    DynamicObject diffType = BusinessDataServiceHelper.newDynamicObject("epml_checkdifftype");
                    diffType.set("id", diffId);
                    detailData.set(BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField(), diffType);
                }

                detailData.set(BaseDataFieldEnum.SYSTEM_FIELD_DIFFETC.getField(), row.get(prefix + BaseDataFieldEnum.SYSTEM_FIELD_DIFFETC.getField()));
            }
        }
    }

    /**
     * 核算维度数据单独存放在serialColumn中，特殊处理一下
     */
    private static Object getBaseDataVal(DynamicObject row, String key, Map<String, Object> baseDataMap) {
        // containsKey rather than a null check means a key present in the map with a null value
        // yields null instead of falling back to the row column.
        if (baseDataMap.containsKey(key)) {
            return baseDataMap.get(key);
        }
        return row.get(key);
    }

    /**
     * Reverts every listed summary and its confirmed details to the unconfirmed state; a null
     * scene makes it a no-op. Ids are handled 5000 at a time, each batch loaded, changed and
     * written inside its own transaction.
     */
    public static void doUnAuditBatch(Set<Long> sumIds, SceneInfo sceneInfo) {
        if (sceneInfo == null) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        // Detail changes are given as a map of physical column names to values and applied by a
        // filtered bulk update, so detail rows are never loaded here.
        Map<String, Object> detailMap = new HashMap<>();
        detailMap.put("fcheckstatus", CheckStatusEnum.unConfirm.getCode());
        detailMap.put("fconfirmtype", CheckConfirmTypeEnum.unCheck.getCode());
        detailMap.put("fchknumber", " ");
        detailMap.put("fcheckmodifierid", userId);
        detailMap.put("fcheckmodifytime", now);

        BatchProcessHelper.batchConsume(new ArrayList<>(sumIds), 5000, list -> {
            PlatUtil.executeWithTX(txHandle -> {
                // Each head is reset inside peek: confirmed amounts become zero and unconfirmed
                // amounts take the full side totals, e.g. myamount 100 gives myunconfamount 100
                // and myconfamount 0.
                List<DynamicObject> headDatas =
                        CheckDBServiceHelper.load(CheckRecordHelper.getCheckBizModelQueryParam(sceneInfo.getPkId(),
                                        CheckMainModelTypeEnum.CHECKSUM, new HashSet<>(), new QFilter("id", "in", list).toArray()))
                                .stream().peek(head -> {
                                    head.set("checkstatus", CheckStatusEnum.unConfirm.getCode());
                                    head.set("confirmtype", CheckConfirmTypeEnum.unCheck.getCode());
                                    head.set("myconfamount", BigDecimal.ZERO);
                                    head.set("opconfamount", BigDecimal.ZERO);
                                    head.set("myunconfamount", head.getBigDecimal("myamount"));
                                    head.set("opunconfamount", head.getBigDecimal("opamount"));
                                    head.set("checkmodifier", userId);
                                    head.set("checkmodifytime", now);
                                }).collect(Collectors.toList());

                CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneInfo.getPkId(), CheckMainModelTypeEnum.CHECKSUM), headDatas);
                // Only details in confirmed status that belong to this batch's heads are touched;
                // unconfirmed details keep their values.
                CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneInfo.getPkId(), CheckMainModelTypeEnum.CHECKDETAIL),
                        detailMap, new QFilter("fcheckstatus", "=", CheckStatusEnum.confirm.getCode()).and("fmainrecordid", "in", list));
            });
        });
    }

    /**
     * Undoes confirmations for the given check numbers on one summary by resetting every detail
     * carrying one of them. The head is first marked as manually checked and falls back to
     * unchecked below only when no detail is still manually checked.
     */
    public static void doUnAudit(Long checkSumId, Set<String> chkNumbers, CheckContext ctx) {
        SceneInfo sceneInfo = ctx.getSceneInfo();
        CheckTmpl checkTmpl = ctx.getCheckTmpl();

        // checkSumId is unboxed here, so null is not accepted; zero or a missing scene or template
        // returns without any change.
        if (checkSumId == 0 || sceneInfo == null || checkTmpl == null) {
            return;
        }
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", RequestContext.get().getCurrUserId());
        Date now = TimeServiceHelper.now();

        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(sceneInfo.getPkId());
        ctx.setSceneRoute(sceneRouteBean);

        DynamicObject headDyn = CheckDBServiceHelper.loadSingle(CheckRecordHelper.getCheckBizModelQueryParam(sceneInfo.getPkId(),
                CheckMainModelTypeEnum.CHECKSUM, new HashSet<>(), new QFilter("id", "=", checkSumId).toArray()));
        if (headDyn == null) {
            throw new RuntimeException(ResManager.loadKDString("数据已被删除，请刷新后重试。", "CheckDiffProcessHelper_1", "epm-epml-business", new Object[]{}));
        }

        headDyn.set("checkmodifier", user);
        headDyn.set("checkmodifytime", now);
        headDyn.set("confirmtype", CheckConfirmTypeEnum.manualCheck.getCode());

        DynamicObjectCollection detailDbList = CheckDBServiceHelper.load(CheckRecordHelper.getCheckBizModelQueryParam(sceneInfo.getPkId(),
                CheckMainModelTypeEnum.CHECKDETAIL, new HashSet<>(), new QFilter("mainrecord", "=", checkSumId).toArray()));

        // Each check number is compared against every detail; e.g. numbers {"A"} with details
        // numbered A, A, B resets the two A rows and leaves B untouched.
        chkNumbers.forEach(chknumber -> {
            detailDbList.stream().filter(f -> chknumber.equals(f.getString("chknumber"))).forEach(f -> {
                f.set("checkstatus", CheckStatusEnum.unConfirm.getCode());
                f.set("confirmtype", CheckConfirmTypeEnum.unCheck.getCode());
                f.set("chknumber", null);
                f.set("checkmodifier", user);
                f.set("checkmodifytime", now);
            });
        });

        // 设置更新浮动金额
        CheckRecordHelper.doCalculateSumAmount(headDyn, detailDbList, ctx.getCheckTmpl());

        // 当前主记录没有人工对账的数据，则主单标记为未处理
        if (detailDbList.stream().noneMatch(e -> CheckConfirmTypeEnum.manualCheck.getCode().equals(e.getString("confirmtype")))) {
            // Reached when no detail keeps the manual confirm type, for example when every
            // remaining confirmation was automatic or all rows are now unchecked.
            headDyn.set("confirmtype", CheckConfirmTypeEnum.unCheck.getCode());
        }

        // All loaded details are written back with the head, whether or not their check number
        // matched.
        PlatUtil.executeWithTX(txHandle -> {
            CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneInfo.getPkId(), CheckMainModelTypeEnum.CHECKSUM), Collections.singletonList(headDyn));
            CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneInfo.getPkId(), CheckMainModelTypeEnum.CHECKDETAIL), detailDbList);
        });
    }

    /**
     * 辅助核对
     */
    public static boolean doAutoDiffForPage(Long checkSumId, CheckContext ctx) {
        // Runs doAutoDiff on one summary and persists head and details only when at least one pair
        // was confirmed; the boolean tells the caller whether anything matched.
        SceneInfo sceneInfo = ctx.getSceneInfo();
        CheckTmpl checkTmpl = ctx.getCheckTmpl();

        if (checkSumId == 0 || sceneInfo == null || checkTmpl == null) {
            return false;
        }

        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(sceneInfo.getPkId());
        ctx.setSceneRoute(sceneRouteBean);

        DynamicObject headDyn = CheckDBServiceHelper.loadSingle(CheckRecordHelper.getCheckBizModelQueryParam(sceneInfo.getPkId(),
                CheckMainModelTypeEnum.CHECKSUM, new HashSet<>(), new QFilter("id", "=", checkSumId).toArray()));
        if (headDyn == null) {
            throw new RuntimeException(ResManager.loadKDString("数据已被删除，请刷新后重试。", "CheckDiffProcessHelper_1", "epm-epml-business", new Object[]{}));
        }

        DynamicObjectCollection detailDbList = CheckDBServiceHelper.load(CheckRecordHelper.getCheckBizModelQueryParam(sceneInfo.getPkId(),
                CheckMainModelTypeEnum.CHECKDETAIL, new HashSet<>(), new QFilter("mainrecord", "=", checkSumId).toArray()));
        boolean r = doAutoDiff(Pair.onePair(headDyn, detailDbList), ctx);
        if (r) {
            PlatUtil.executeWithTX(txHandle -> {
                CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneInfo.getPkId(), CheckMainModelTypeEnum.CHECKSUM), Collections.singletonList(headDyn));
                CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneInfo.getPkId(), CheckMainModelTypeEnum.CHECKDETAIL), detailDbList);
            });
        }
        return r;
    }

    /**
     * Pairs unconfirmed my-side details with unconfirmed op-side details of equal amount and
     * opposite direction, giving each pair a fresh shared check number. It only changes objects in
     * memory and returns true when any pair was made; persisting is left to the caller.
     */
    public static boolean doAutoDiff(Pair<DynamicObject, List<DynamicObject>> pair, CheckContext ctx) {
        boolean hasConfirmData = false;
        if (pair != null && pair.p1 != null && !CollectionUtils.isEmpty(pair.p2)
                && ctx.getSceneInfo() != null && ctx.getCheckTmpl() != null) {

            String myEntity = pair.p1.getString(ctx.getCheckTmpl().getMyEntityField());
            // The boolean key is true for details whose my-entity value equals the head's and
            // false otherwise; either key may be missing, which the emptiness checks below handle.
            Map<Boolean, List<DynamicObject>> dataMap = pair.p2.stream()
                    .filter(e -> CheckStatusEnum.unConfirm.getCode().equals(e.getString("checkstatus")))
                    .collect(Collectors.groupingBy(e -> Objects.equals(myEntity, e.getString(ctx.getCheckTmpl().getMyEntityField()))));

            if (!CollectionUtils.isEmpty(dataMap.get(true)) && !CollectionUtils.isEmpty(dataMap.get(false))) {

                List<Long> idOrder = new LinkedList<>();
                DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
                user.set("id", RequestContext.get().getCurrUserId());
                Date now = TimeServiceHelper.now();

                // Account info is looked up by the value in each row's account field; a my row
                // whose account is not found is skipped, and an op row is skipped in the cash-flow
                // branch.
                Map<String, AccountInfo> accountMap = AccountServiceHelper.getAccountListByCatalogId(ctx.getSceneInfo().getAccountObject());

                // In cash-flow checking a my row of type cash_in can only match an op row of type
                // cash_out and vice versa, with equal summary amounts; rows of any other account
                // type are skipped.
                if (ctx.getCheckTmpl().isCashFlowCheck()) {
                    for (DynamicObject myData : dataMap.get(true)) {
                        BigDecimal myAmount = myData.getBigDecimal(BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField());
                        AccountInfo myAccountInfo = accountMap.get(myData.getString(BaseDataFieldEnum.VOUCHER_FIELD_FACCOUNT.getField()));
                        if (myAccountInfo == null) {
                            continue;
                        }
                        AccountTypeEnum myAccountType = myAccountInfo.getAccountType();
                        AccountTypeEnum opAccountType = null;
                        if (AccountTypeEnum.cash_in == myAccountType) {
                            opAccountType = AccountTypeEnum.cash_out;
                        } else if (AccountTypeEnum.cash_out == myAccountType) {
                            opAccountType = AccountTypeEnum.cash_in;
                        } else {
                            continue;
                        }

                        for (DynamicObject opData : dataMap.get(false)) {
                            // Status is rechecked because an earlier my row may already have
                            // claimed this op row in the same pass, so each op row joins at most
                            // one pair.
                            if (CheckStatusEnum.unConfirm.getCode().equals(opData.getString("checkstatus"))) {
                                BigDecimal opAmount = opData.getBigDecimal(BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField());
                                AccountInfo opAccountInfo = accountMap.get(opData.getString(BaseDataFieldEnum.VOUCHER_FIELD_FACCOUNT.getField()));
                                if (opAccountInfo != null && opAccountInfo.getAccountType() == opAccountType) {
                                    // compareTo ignores scale, so 100.0 and 100.00 count as equal
                                    // amounts.
                                    if (myAmount.compareTo(opAmount) == 0) {
                                        hasConfirmData = true;
                                        String string = CheckRecordHelper.genChkNumber();
                                        myData.set("confirmtype", CheckConfirmTypeEnum.autoCheck.getCode());
                                        myData.set("checkstatus", CheckStatusEnum.confirm.getCode());
                                        myData.set("chknumber", string);
                                        myData.set("checkmodifier", user);
                                        myData.set("checkmodifytime", now);
                                        myData.set("diff", 0L);

                                        opData.set("confirmtype", CheckConfirmTypeEnum.autoCheck.getCode());
                                        opData.set("checkstatus", CheckStatusEnum.confirm.getCode());
                                        opData.set("chknumber", string);
                                        opData.set("checkmodifier", user);
                                        opData.set("checkmodifytime", now);
                                        opData.set("diff", 0L);

                                        idOrder.add(myData.getLong("id"));
                                        idOrder.add(opData.getLong("id"));
                                        // Matching is greedy in list order: each my row takes only
                                        // the first suitable op row. With my amounts 50, 50 and op
                                        // amounts 50, 50, 50 the first two op rows pair and the
                                        // third stays unconfirmed.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    for (DynamicObject myData : dataMap.get(true)) {
                        AccountInfo myAccountInfo = accountMap.get(myData.getString(BaseDataFieldEnum.VOUCHER_FIELD_FACCOUNT.getField()));
                        if (myAccountInfo == null) {
                            continue;
                        }
                        // The non-zero debit side decides the direction: a my debit is compared
                        // with the op credit, otherwise the my credit is compared with the op
                        // debit.
                        BigDecimal debitAmount = myData.getBigDecimal(BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField());
                        BigDecimal creditAmount = myData.getBigDecimal(BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField());
                        boolean isOpDebit = false;
                        BigDecimal checkAmount;
                        // Example: my debit 200 and credit 0 give checkAmount 200 with isOpDebit
                        // false, matching an op row whose credit is 200; my debit 0 and credit 80
                        // match an op debit of 80.
                        if (debitAmount.compareTo(BigDecimal.ZERO) != 0) {
                            checkAmount = debitAmount;
                        } else {
                            isOpDebit = true;
                            checkAmount = creditAmount;
                        }

                        for (DynamicObject opData : dataMap.get(false)) {
                            if (CheckStatusEnum.unConfirm.getCode().equals(opData.getString("checkstatus"))) {
                                BigDecimal debitOpAmount = opData.getBigDecimal(BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField());
                                BigDecimal creditOpAmount = opData.getBigDecimal(BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField());
                                if ((isOpDebit && checkAmount.compareTo(debitOpAmount) == 0)
                                        || (!isOpDebit && checkAmount.compareTo(creditOpAmount) == 0)) {
                                    hasConfirmData = true;
                                    String string = CheckRecordHelper.genChkNumber();
                                    myData.set("confirmtype", CheckConfirmTypeEnum.autoCheck.getCode());
                                    myData.set("checkstatus", CheckStatusEnum.confirm.getCode());
                                    myData.set("chknumber", string);
                                    myData.set("checkmodifier", user);
                                    myData.set("checkmodifytime", now);
                                    myData.set("diff", 0L);

                                    opData.set("confirmtype", CheckConfirmTypeEnum.autoCheck.getCode());
                                    opData.set("checkstatus", CheckStatusEnum.confirm.getCode());
                                    opData.set("chknumber", string);
                                    opData.set("checkmodifier", user);
                                    opData.set("checkmodifytime", now);
                                    opData.set("diff", 0L);

                                    idOrder.add(myData.getLong("id"));
                                    idOrder.add(opData.getLong("id"));
                                    break;
                                }
                            }
                        }
                    }
                }

                // dseq is renumbered from 1: paired rows first in pairing order, my row then op
                // row per pair, then every other row ordered by its old dseq. Example: pairs (5,9)
                // and (2,7) with other rows of dseq 3 and 1 give 5→1, 9→2, 2→3, 7→4, then the old
                // 1 and 3 rows become 5 and 6.
                if (hasConfirmData) {
                    AtomicInteger index = new AtomicInteger(1);
                    // Position in idOrder is the sort key, so the order in which pairs were found
                    // is kept.
                    pair.p2.stream().filter(e -> idOrder.contains(e.getLong("id")))
                            .sorted((o1, o2) -> {
                                if (idOrder.indexOf(o1.getLong("id")) > idOrder.indexOf(o2.getLong("id"))) {
                                    return 1;
                                }
                                if (idOrder.indexOf(o1.getLong("id")) < idOrder.indexOf(o2.getLong("id"))) {
                                    return -1;
                                }
                                return 0;
                            }).forEach(e -> {
                                e.set("dseq", index.getAndIncrement());
                            });
                    pair.p2.stream().filter(e -> !idOrder.contains(e.getLong("id")))
                            .sorted(Comparator.comparingInt(e -> e.getInt("dseq")))
                            .forEach(e -> {
                                e.set("dseq", index.getAndIncrement());
                            });
                    
                    // The head gets modifier, recomputed amounts and the autoCheck confirm type
                    // only when at least one pair was confirmed.
                    pair.p1.set("checkmodifier", user);
                    pair.p1.set("checkmodifytime", now);

                    // 设置更新浮动金额
                    CheckRecordHelper.doCalculateSumAmount(pair.p1, pair.p2, ctx.getCheckTmpl());
                    pair.p1.set("confirmtype", CheckConfirmTypeEnum.autoCheck.getCode());
                }
            }
        }
        return hasConfirmData;
    }

    /**
     * Builds the detail entry column list: synthetic long fields id and sourceid, voucher head
     * fields, line fields with amount fields filtered by template type, and text columns from
     * CheckCreateColumnHelper.detailReportEntryKeys, then sorts them. Results are kept in
     * ThreadCache per scene and template id pair; a null id returns a new empty list without
     * touching the cache.
     */
    public static List<Field> getEntryFieldByParam(Long sceneId, Long checkTmplId) {
        if (sceneId == null || checkTmplId == null) {
            return new ArrayList<>(16);
        }
        return ThreadCache.get(String.format("getEntryFieldByParam_%s_%s", sceneId, checkTmplId), () -> {
            List<Field> result = new ArrayList<>(16);

            SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);
            CheckTmpl checkTmpl = CheckTmplHelper.getCheckTmpl(checkTmplId);
            // A scene or template that cannot be loaded yields an empty list from the loader.
            if (sceneInfo == null || checkTmpl == null) {
                return result;
            }
            Field idField = new Field();
            idField.setField("id");
            idField.setContent(new LocaleString("id"));
            idField.setDataType("long");
            result.add(idField);

            Field sourceIdField = new Field();
            sourceIdField.setField("sourceid");
            sourceIdField.setContent(new LocaleString("sourceid"));
            sourceIdField.setDataType("long");
            result.add(sourceIdField);

            result.addAll(sceneInfo.getVoucherModel().getHeadFieldMap().values());
            // Exactly one amount form survives: the summary amount for cash-flow templates, debit
            // and credit otherwise; return only ends the lambda call for that field.
            sceneInfo.getVoucherModel().getLineFieldMap().values().forEach(field -> {
                if (BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField().equals(field.getField())) {
                    if (checkTmpl.isCashFlowCheck()) {
                        result.add(field);
                    }
                    return;
                }

                if (BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField().equals(field.getField())) {
                    if (!checkTmpl.isCashFlowCheck()) {
                        result.add(field);
                    }
                    return;
                }

                if (BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField().equals(field.getField())) {
                    if (!checkTmpl.isCashFlowCheck()) {
                        result.add(field);
                    }
                    return;
                }
                result.add(field);
            });
            CheckCreateColumnHelper.detailReportEntryKeys.forEach((k, v) -> {
                Field field = new Field();
                field.setField(k);
                field.setContent(v.getLocaleString());
                field.setDataType("text");
                result.add(field);
            });
            // Fields listed in firstcolumns come first in list order, then unlisted fields by
            // String.compareTo on the field name, then lastcolumns fields in list order. Example:
            // "diff", "zz", "fentity", "aa" sort to fentity, aa, zz, diff.
            result.sort((u1, u2) -> {
                int index1 = firstcolumns.indexOf(u1.getField());
                int index2 = firstcolumns.indexOf(u2.getField());

                boolean u1InFirst = index1 != -1;
                boolean u2InFirst = index2 != -1;

                if (u1InFirst && u2InFirst) {
                    return Integer.compare(index1, index2);
                } else if (u1InFirst) {
                    return -1;  // u1 在前面
                } else if (u2InFirst) {
                    return 1;   // u2 在前面
                } else {
                    int lastIndex1 = lastcolumns.indexOf(u1.getField());
                    int lastIndex2 = lastcolumns.indexOf(u2.getField());

                    boolean u1InLast = lastIndex1 != -1;
                    boolean u2InLast = lastIndex2 != -1;

                    if (u1InLast && u2InLast) {
                        return Integer.compare(lastIndex1, lastIndex2);
                    } else if (u1InLast) {
                        return 1;
                    } else if (u2InLast) {
                        return -1;
                    } else {
                        return u1.getField().compareTo(u2.getField());
                    }
                }
            });
            return result;
        });
    }

    /**
     * 获取基础资料相关字段
     */
    public static Map<String, Field> getBaseEntityField(Long sceneId, Long checkTmplId) {
        // Narrows the entry fields to those CheckF7Util.isEffectiveRefField accepts, keyed by
        // field name with the first field winning on duplicates. It has its own thread cache key
        // but reuses the cached entry field list, and null ids return a new empty map.
        if (sceneId == null || checkTmplId == null) {
            return new HashMap<>(16);
        }
        return ThreadCache.get(String.format("getBaseEntityField_%s_%s", sceneId, checkTmplId), () -> {
            return getEntryFieldByParam(sceneId, checkTmplId).stream()
                    .filter(field -> field != null && CheckF7Util.isEffectiveRefField(field))
                    .collect(Collectors.toMap(Field::getField, field -> field, (v1, v2) -> v1));
        });
    }
}
