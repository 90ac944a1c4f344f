/*
 * Converts check balance data into a target currency, one organization at a time, by building and
 * submitting data-engine jobs. The constructor reads the scene, check template, target currency
 * and passed periods from the context's custom parameters, then builds one BalanceComputeOrgBean
 * per organization and creates its log record. For each bean, compute first deletes earlier
 * converted rows in a new transaction and, only if that succeeds, calls computeApi. computeApi
 * turns the JSON job template into a current-period conversion job, plus a partitioned in-memory
 * history job first when the organization has accounts listed for caching, and submits them under
 * one task. Log status moves from B (running) to C (success) or D (failure).
 */
package kd.epm.epdm.business.check.service;

import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.elasticsearch.ESUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.balance.BalanceComputeContext;
import kd.epm.epdm.business.balance.BalanceComputeHelper;
import kd.epm.epdm.business.balance.BalanceComputeLogHelper;
import kd.epm.epdm.business.balance.BalanceComputeOrgBean;
import kd.epm.epdm.business.check.model.algox.CkLink;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.business.period.PeriodHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

public class CheckBalanceConvertService {

    /**
     * Shared by all instances; created with the class.
     */
    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, CheckBalanceConvertService.class);

    /**
     * Job template read once when the class loads. Each job builder parses its own copy, so the
     * template text itself is never changed.
     */
    protected static final String checkConvertComputeJobJson = ESUtils.getResourceFileAsString("epml/balance/CheckConvertComputeJob.json");
    /**
     * Base query: it selects only rows whose currency equals their base currency and is not yet
     * the target currency. The period and account conditions are appended later by the job
     * builders.
     */
    protected static final String QUERY_BANLANCE_SQL = "SELECT $SELECT_FIELDS_DIMS  FROM $BALANCE_TABLE  $CK  WHERE  $FIELD_FORG = '$PARAM_FORG' AND checktmpl = $PARAM_FCHECKTMPLID  AND  fcurrency =  fbasecurrency  AND  fcurrency  <>  '$PARAM_TARCURRENCY' ";
    protected static final String WHERE_PERIOD_EQUES = " AND fperiod = '$PARAM_FPERIOD'";
    protected static final String WHERE_PERIOD_IN = " AND fperiod  in ($PARAM_FPERIOD)";
    protected static final String WHERE_ACCOUNT_IN = " AND faccount  in ($PARAM_ACCOUNT)";
    protected static String sqlSelectFields_dims = "$SELECT_FIELDS_DIMS";
    private static final String SQL_$PARAM_SCENE = "$PARAM_SCENE";//场景
    private static final String SQL_$PARAM_FCHECKTMPLID = "$PARAM_FCHECKTMPLID";//校验模板
    private static final String SQL_$BALANCE_TABLE = "$BALANCE_TABLE";
    private static final String SQL_$PARAM_FPERIOD = "$PARAM_FPERIOD";
    private static final String SQL_$PARAM_TARCURRENCY = "$PARAM_TARCURRENCY";
    private static final String SQL_$PARAM_ACCOUNT = "$PARAM_ACCOUNT";
    private static final String SQL_$FIELD_FORG = "$FIELD_FORG";
    private static final String SQL_$PARAM_FORG = "$PARAM_FORG";
    private static final String SQL_$CK = "$CK";

    /**
     * Scene id, parsed from the "scene" custom parameter; it drives scene-info lookups and the
     * delete model.
     */
    private long sceneId;//场景
    /**
     * Check template id from "checkPlanId"; it is used both as a query filter and to resolve the
     * entity field name.
     */
    private long checkPlanId;//校验模板
    /**
     * Map from organization number to the account numbers whose earlier-period values must be
     * cached. It stays null when the parameter is absent.
     */
    private Map<String, Set<String>> needCacheHisAccount;
    //折算目标币种
    private String tarCurrencyNum;//$PARAM_TARCURRENCY
    //当年已过的期间
    private List<Pair<Long, String>> periodHisPairs;

    /**
     * Keyed by organization number, not by organization id.
     */
    private Map<String, BalanceComputeOrgBean> orgInfos;
    protected BalanceComputeContext context;
    private String balanceTableName;

    private CkLink ckLink;

    private Long progress;
    private Pair<Long, String> periodtype;
    protected Pair<Long, String> period;
    private Long periodoutlineId;

    private String taskId;
    /**
     * Log ids returned by BalanceComputeLogHelper, keyed by organization number.
     */
    private Map<String, Long> logIds;

    /**
     * Precondition: the custom params must contain "tarCurrencyNum", because toString is called on
     * it directly. "scene" and "checkPlanId" go through IDUtils.toLong2.
     */
    public CheckBalanceConvertService(BalanceComputeContext context) {
        this.context = context;
        this.taskId = context.getTaskId();
        this.progress = context.getProgress();
        this.periodtype = buildPair(context.getPeriodtype());
        this.period = buildPair(context.getPeriod());
        this.periodoutlineId = context.getPeriod().getLong("periodoutline.id");
        this.balanceTableName = context.getBalanceTableName();

        this.sceneId = IDUtils.toLong2(context.getCustomParams().get("scene"));
        this.checkPlanId = IDUtils.toLong2(context.getCustomParams().get("checkPlanId"));
        this.tarCurrencyNum = context.getCustomParams().get("tarCurrencyNum").toString();
        // Pairs of id and number for the periods already passed in the current year, within the
        // same period outline. The history job reads these periods.
        this.periodHisPairs = PeriodHelper.get().getCurrentYearPassPeriodId(context.getPeriod().getLong("periodoutline.id"), period.p2);

        if (context.getCustomParams().get("needCacheHisAccount") != null) {
            this.needCacheHisAccount = (Map<String, Set<String>>) context.getCustomParams().get("needCacheHisAccount");
        }
        this.ckLink = new CkLink(sceneId);

        // Order matters: initOrgInfo fills orgInfos, and initLog reads it to create one log per
        // organization.
        initOrgInfo();
        initLog();
    }

    private void initLog() {
        // One log is created per organization bean, all sharing one freshly generated id as the
        // last argument.
        logIds = BalanceComputeLogHelper.initLog(orgInfos.values(), (Long) periodtype.p1, periodoutlineId, (Long) period.p1, progress, ID.genLongId());
        //将日志id更新到组织信息
        if (MapUtils.isNotEmpty(logIds)
                && MapUtils.isNotEmpty(orgInfos)) {
            for (Map.Entry<String, BalanceComputeOrgBean> entry : orgInfos.entrySet()) {
                // Each bean gets the log id stored under its organization number. A missing entry
                // leaves the bean with a null log id.
                entry.getValue().setLogId(logIds.get(entry.getKey()));
            }
        }
    }

    /**
     * Builds one bean per entry of context.getOrgIdNumbers(). Batch numbers are generated in a
     * single call sized to that map, and the counter i hands them out in iteration order. Two ids
     * with the same number would share one key, so the later bean replaces the earlier one.
     */
    public void initOrgInfo() {
        Map<String, BalanceComputeOrgBean> orgInfos = new HashMap<>(context.getOrgIdNumbers().size());
        long[] batchnos = ID.genLongIds(context.getOrgIdNumbers().size());
        int i = 0;

        // Example: for period "P01", entity field "fentity" and organization "A'1", the where
        // clause becomes: where fperiod = 'P01' and fentity = 'A''1'.
        String balanceWhere = " where fperiod = '%s' and %s = '%s' ";
        for (Map.Entry<Long, String> entry : context.getOrgIdNumbers().entrySet()) {
            BalanceComputeOrgBean bean = new BalanceComputeOrgBean(entry.getKey(), entry.getValue(), true);
            bean.setBalanceWhere(String.format(balanceWhere, escapeSqlValue(period.p2), getField_Entity(), escapeSqlValue(entry.getValue())));
            bean.setBatchno(batchnos[i]);
            i++;
            bean.setBalanceTableName(this.balanceTableName);
            // Each bean triggers its own scene-info lookup through getAllBalanceFields.
            bean.setBalanceDims(getAllBalanceFields());
            bean.setBiztype(getBiztype().getCode());
            bean.setDeleteData(this.context.isDeleteData());
            bean.setLink(getCkLink().getLink());
            bean.setClickHouse(getCkLink().isClickHouse());
            bean.setSelfCk(getCkLink().isSelfCk());
            bean.setPeriod((String) period.p2);
            bean.setTaskId(taskId);
            orgInfos.put(entry.getValue(), bean);
        }

        this.orgInfos = orgInfos;
    }

    /**
     * Returns null when the delete step fails, because no job is submitted in that case. It
     * returns a 500 response if anything throws. Otherwise it returns the submit response from
     * computeApi.
     */
    public Object compute(BalanceComputeOrgBean orgBean) {
        Long logId = orgBean.getLogId();

        EPDMComputeResponse response = null;
        StringBuilder errInfo = new StringBuilder();
        EPMDBalanceConstant.ComputeStatus status = null;
        EPMDBalanceConstant.ComputeStatus delStatus = null;
        try {
            // Marks the organization as running (B) before any work starts.
            BalanceComputeLogHelper.updateLog(Lists.newArrayList(logId), EPMDBalanceConstant.ComputeStatus.B, null, null, null);

            //删除折算数据
            Optional<String> delResult = this.deleteConvertData(orgBean);
            // An empty Optional means the delete succeeded (C); a message means it failed (D), and
            // the message is appended to errInfo.
            delStatus = !delResult.isPresent() ? EPMDBalanceConstant.ComputeStatus.C : EPMDBalanceConstant.ComputeStatus.D;
            delResult.ifPresent(s -> errInfo.append(s).append('\n'));

            setLogStatusCache(logId, delStatus);
            // status is still null here, so only the delete status and any delete error are
            // recorded.
            BalanceComputeLogHelper.updateLog(Lists.newArrayList(logId), status, delStatus, errInfo.toString(), 0L, orgBean);

            // Conversion runs only after a successful delete. Otherwise stale converted rows could
            // remain next to the new ones.
            if (isSuccess(delStatus)) {
                BalanceComputeLogHelper.updateLog(Lists.newArrayList(logId), EPMDBalanceConstant.ComputeStatus.B, null, null, null);

                //提交计算任务
                response = computeApi(orgBean);

                if (null != response && response.isSuccess()) {
                    status = EPMDBalanceConstant.ComputeStatus.C;
                } else {
                    status = EPMDBalanceConstant.ComputeStatus.D;
                    // A null response records D with an empty message line.
                    errInfo.append(null != response ? response.getMessage() : "").append('\n');
                }

                setLogStatusCache(logId, status);
                BalanceComputeLogHelper.updateLog(Lists.newArrayList(logId), status, delStatus, errInfo.toString(), 0L, orgBean);
            }

        } catch (Exception e) {
            log.error(String.format(
                    "CheckBalanceConvertService.compute error(period=%s,org=%s):",
                    orgBean.getPeriod(), orgBean.getOrgNumber()), e);
            response = new EPDMComputeResponse(500, e.getMessage());
            // Whatever happened before the exception, the final status is D. The delete status is
            // kept if it was already set.
            setLogStatusCache(logId, EPMDBalanceConstant.ComputeStatus.D);
            errInfo.append(e.getMessage()).append('\n');
            BalanceComputeLogHelper.updateLog(Lists.newArrayList(logId), EPMDBalanceConstant.ComputeStatus.D, delStatus,
                    errInfo.toString(), 0L, orgBean);
        }

        return response;
    }

    /**
     * With cached history, the first job loads earlier-period values into memory and the second
     * converts the current period. Both are created under one task id, taken from the first create
     * response. Without cached history, only the conversion job exists and secondJson stays null.
     * The job numbers are linked into trees and submitted with the function environment.
     */
    public EPDMComputeResponse computeApi(BalanceComputeOrgBean orgBean) {
        String firstJson = null;
        String secondJson = null;
        String sql = getQueryBalanceDataSql(orgBean.getOrgNumber());

        if (getNeedCacheHisAccount().containsKey(orgBean.getOrgNumber())) {
            firstJson = buildJobJson(getConvertCacheJobJson(sql, getNeedCacheHisAccount().get(orgBean.getOrgNumber())));
            secondJson = buildJobJson(getConvertJobJson(sql));
        } else {
            firstJson = buildJobJson(getConvertJobJson(sql));
        }

        //重新设置表名
        firstJson = replaceBalanceTableName(firstJson, context.getBalanceTableName());
        // A null secondJson passes through unchanged, and the isNotEmpty check below then skips
        // the second job.
        secondJson = replaceBalanceTableName(secondJson, context.getBalanceTableName());

        Long taskId = null;
        List<String> jobNumbers = new ArrayList<>();

        // taskId is null on the first create; the engine assigns one, which is read from the
        // response.
        EPDMComputeRequest request = new EPDMComputeRequest(firstJson, JobTypeEnum.QUERY.name(), taskId, AppTypeEnum.EPML.getAppNum());
        EPDMComputeResponse response = JobServiceHelper.get().create(request);
        // If the first create returns null, taskId stays null and later steps run with no task id.
        if (null != response) {
            taskId = response.getTaskId();
            jobNumbers.add(response.getJobNumber());
        }

        if (StringUtils.isNotEmpty(secondJson)) {
            request.setTaskId(taskId);
            request.setJson(secondJson);
            response = JobServiceHelper.get().create(request);
            if (null != response) {
                jobNumbers.add(response.getJobNumber());
            }
        }

        // The engine task id is stored on the bean for later reference.
        orgBean.setDbeTaskId(taskId);

        Map<String, Object> params = Collections.singletonMap(JobServiceHelper.FUNC_ENV, getFuncEnv(orgBean));
        response = JobServiceHelper.get().submit(taskId, JobServiceHelper.get().buildLinkTrees(jobNumbers), JobServiceHelper.get().getEnvParams(params));

        return response;
    }


    private Pair<Long, String> buildPair(DynamicObject dyn) {
        return Pair.onePair(dyn.getLong("id"), dyn.getString("number"));
    }

    /**
     * Replaces every "t_epm_balance" that is not already followed by the configured table's
     * suffix. Example: for table "t_epm_balance_x", the suffix is "_x", so "t_epm_balance" becomes
     * "t_epm_balance_x" and an existing "t_epm_balance_x" is left alone. For table
     * "t_epm_balance", the suffix is empty, so the lookahead always fails and nothing changes.
     */
    static String replaceBalanceTableName(String json, String balanceTableName) {
        return StringUtils.isEmpty(balanceTableName)
                || null == json ? json : json.replaceAll("t_epm_balance(?!" + Pattern.quote(balanceTableName.replaceFirst("^t_epm_balance", "")) + ")", balanceTableName);
    }

    /**
     * Template assumptions: input.rowMeta, input.sources[0], outputs[0] and transfers[0] must all
     * exist. The scene's field metadata is appended to input, output and the first two transfers,
     * so every node carries the same columns.
     */
    protected String buildJobJson(String jobJson) {
        JSONObject jsonObject = JSON.parseObject(jobJson);
        JSONArray inputRowMeta = jsonObject.getJSONObject("input").getJSONArray("rowMeta");
        inputRowMeta.addAll(getRowMetaDims());

        JSONArray inputSource = jsonObject.getJSONObject("input").getJSONArray("sources");
        // Gives the source a new random number and, for ClickHouse, jdbc connection settings.
        setConfigByClickhouse(inputSource.getJSONObject(0));

        JSONObject outputObject = jsonObject.getJSONArray("outputs").getJSONObject(0);
        outputObject.put("link", getCkLink().getLink());
        outputObject.put("route", getCkLink().getDbroute());

        JSONArray outputRowMeta = outputObject.getJSONArray("rowMeta");
        outputRowMeta.addAll(getRowMetaDims());

        JSONArray transfers = jsonObject.getJSONArray("transfers");

        JSONObject firstTransfer = transfers.getJSONObject(0);
        JSONArray firstTransferRowMeta = firstTransfer.getJSONArray("rowMeta");
        firstTransferRowMeta.addAll(getRowMetaDims());

        if (transfers.size() > 1) {
            JSONArray secondTransferRowMeta = transfers.getJSONObject(1).getJSONArray("rowMeta");
            secondTransferRowMeta.addAll(getRowMetaDims());
            // In the conversion job, the mapping transfer gets the function chosen by
            // getMapFuncType, which subclasses can override.
            if ("convert_data_map".equals(transfers.getJSONObject(1).getString("number"))) {
                transfers.getJSONObject(1).put("func", this.getMapFuncType().name());
            }
        }
        // Changes only jobs whose first transfer is the PARTITION filter, which is in practice the
        // history job.
        buildCacheJobPartition(jsonObject);

        return JSON.toJSONString(jsonObject);
    }

    /**
     * 历史值按faccount分区，每个分区复制一份过滤和输出节点，并行读取
     *
     * @param jsonObject
     */
    protected void buildCacheJobPartition(JSONObject jsonObject) {
        // Partition 0 reuses the template's own filter and output nodes in place. They are
        // serialized after renaming, and each further partition is deserialized from that snapshot
        // and renamed again. Example: with 4 partitions, the job holds balance_data_filter_0..3,
        // each feeding its own balance_data_output_0..3. With 1 partition, only the renamed
        // originals remain.
        JSONArray transfers = jsonObject.getJSONArray("transfers");
        JSONObject firstTransfer = transfers.getJSONObject(0);
        JSONArray outputs = jsonObject.getJSONArray("outputs");
        JSONObject firstOutput = outputs.getJSONObject(0);
        if ("PARTITION".equals(firstTransfer.getString("func"))
                && "balance_data_filter".equals(firstTransfer.getString("number"))) {
            int partitions = BalanceComputeHelper.getCachePartition();
            // The engine config also records the partition count, which must match the per-node
            // express settings.
            jsonObject.getJSONObject("config").put("partitions", partitions);
            // 生成历史值分区
            int i = 0;
            buildPartitionByAccount(firstTransfer, firstOutput, partitions, i++);
            // 序列化成字符串
            String transferJson = JSON.toJSONString(firstTransfer);
            String outputJson = JSON.toJSONString(firstOutput);

            while (i < partitions) {
                // 从字符串反序列化
                firstTransfer = JSON.parseObject(transferJson);
                firstOutput = JSON.parseObject(outputJson);
                buildPartitionByAccount(firstTransfer, firstOutput, partitions, i++);
                // 追加分区过滤节点
                transfers.add(firstTransfer);
                // 追加分区输出节点
                outputs.add(firstOutput);
            }
        }
    }

    /**
     * 基于faccount分区
     *
     * @param transfers_0
     * @param partitions
     * @param index
     */
    protected void buildPartitionByAccount(JSONObject transfers_0, JSONObject outputs_0, int partitions, int index) {
        // Renames the node pair so each filter/output pair is unique and the output points to its
        // own filter as parent.
        String trans_number = "balance_data_filter_";
        String output_number = "balance_data_output_";
        transfers_0.put("number", trans_number + index);
        transfers_0.put("longnumber", trans_number + index);

        outputs_0.put("parent", trans_number + index);
        outputs_0.put("number", output_number + index);

        JSONObject express = transfers_0.getJSONObject("express");
        // 设置分区数
        express.put("partitions", partitions);
        // 设置分区索引
        express.put("index", index);
        // Rows are split on faccount, so all rows of one account land in the same partition index.
        JSONObject params = express.getJSONArray("params").getJSONObject(0);
        params.put("field", "faccount");
        params.put("value", "faccount");
    }

    protected boolean isSuccess(EPMDBalanceConstant.ComputeStatus status) {
        return status == EPMDBalanceConstant.ComputeStatus.C;
    }

    /**
     * 查询当前期间数据的折算任务
     *
     * @return
     */
    private String getConvertJobJson(String sql) {
        sql = sql + WHERE_PERIOD_EQUES;
        // Period placeholder from WHERE_PERIOD_EQUES; the value is escaped and then quoted by the
        // template.
        sql = sql.replace(SQL_$PARAM_FPERIOD, escapeSqlValue(period.p2));

        JSONObject jsonObject = JSON.parseObject(checkConvertComputeJobJson);
        //source
        JSONArray inputSource = jsonObject.getJSONObject("input").getJSONArray("sources");
        inputSource.getJSONObject(0).getJSONObject("params").put("sql", sql);

        JSONArray transfers = jsonObject.getJSONArray("transfers");
        transfers.removeIf(e -> "balance_data_filter".equals(((JSONObject) e).getString("number")));
        return JSONUtils.toJSONString(jsonObject);
    }

    /**
     * 查询历史值，记入内存缓存
     *
     * @return
     */
    private String getConvertCacheJobJson(String sql, Set<String> accountNums) {
        sql = sql + WHERE_PERIOD_IN;
        sql = sql + WHERE_ACCOUNT_IN;

        // 查询多个period
        sql = sql.replace(SQL_$PARAM_FPERIOD,
                String.join(",", this.periodHisPairs.stream().map(e -> "'" + escapeSqlValue(e.p2) + "'").collect(Collectors.toSet())));
        // 查询科目
        sql = sql.replace(SQL_$PARAM_ACCOUNT,
                String.join(",", accountNums.stream().map(e -> "'" + escapeSqlValue(e) + "'").collect(Collectors.toSet())));
        // Adds a fixed diff = 0 condition to the history rows only.
        sql = sql + " AND diff = 0 ";

        JSONObject jsonObject = JSON.parseObject(checkConvertComputeJobJson);
        //source
        JSONArray inputSource = jsonObject.getJSONObject("input").getJSONArray("sources");
        inputSource.getJSONObject(0).getJSONObject("params").put("sql", sql);

        JSONArray transfers = jsonObject.getJSONArray("transfers");
        transfers.removeIf(e -> "convert_data_map".equals(((JSONObject) e).getString("number")));
        JSONObject output = jsonObject.getJSONArray("outputs").getJSONObject(0);
        output.put("parent", "balance_data_filter");
        output.put("number", "balance_data_output");
        output.put("type", "MEM");
        return JSONUtils.toJSONString(jsonObject);
    }

    /**
     * 查询base数据的sql（replace后保存到job中）
     *
     * @param orgNum
     * @return
     */
    private String getQueryBalanceDataSql(String orgNum) {
        // The field list is substituted first, then each named placeholder once per occurrence via
        // String.replace. Organization and currency are escaped; the ids are rendered as numbers.
        return QUERY_BANLANCE_SQL.replace(sqlSelectFields_dims, String.join(",", getAllBalanceFields()))
                //余额表名替换
                .replace(SQL_$BALANCE_TABLE, this.context.getBalanceTableName())
                //ck分区取final
                .replace(SQL_$CK, getCKFinal())
                //场景
                .replace(SQL_$PARAM_SCENE, IDUtils.toString(getSceneId()))
                //组织维度
                .replace(SQL_$FIELD_FORG, getField_Entity())
                //组织号码
                .replace(SQL_$PARAM_FORG, escapeSqlValue(orgNum))
                //目标币别号码
                .replace(SQL_$PARAM_TARCURRENCY, escapeSqlValue(getTarCurrencyNum()))
                //校验模板
                .replace(SQL_$PARAM_FCHECKTMPLID, IDUtils.toString(getCheckPlanId()));
    }

    /**
     * 转义字符串常量中的值
     *
     * @param value
     * @return
     */
    private String escapeSqlValue(String value) {
        // Null passes through unchanged. Otherwise single quotes are doubled, for example O'Neil
        // becomes O''Neil. For ClickHouse, backslashes are also doubled first, so a\b becomes
        // a\\b.
        if (value == null) {
            return null;
        }
        String escaped = getCkLink().isClickHouse() ? value.replace("\\", "\\\\") : value;
        return escaped.replace("'", "''");
    }

    /**
     * 删除折算数据
     */
    public Optional<String> deleteConvertData(BalanceComputeOrgBean orgBean) {
        try {
            TXUtils.requiresNew(TX -> {
                List<EPDMFilter> delFilters = new ArrayList<>(8);

                delFilters.add(new EPDMFilter("checktmpl", "=", checkPlanId));  //校验模板
                delFilters.add(new EPDMFilter("fperiod", "=", period.p2));
                delFilters.add(new EPDMFilter("fentity", "=", orgBean.getOrgNumber()));
                delFilters.add(new EPDMFilter("fbasecurrency", "=", getTarCurrencyNum()));
                // These filters target rows already converted into the target currency for this
                // template, period and organization: base currency equals the target, and currency
                // differs from it.
                delFilters.add(new EPDMFilter("fcurrency", "!=", getTarCurrencyNum()));

                EPDMDataResponse<Map<String, Object>> delete = CheckDBServiceHelper.delete(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.BALANCE), delFilters);

                if (!delete.isSuccess()) {
                    throw new KDBizException(delete.getMessage());
                }
            });

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return Optional.of(String.format("deleteConvertData error：%s", e.getMessage()));
        }
        return Optional.empty();
    }

    /**
     * 获取全部相关余额字段
     *
     * @return
     */
    private List<String> getAllBalanceFields() {
        // Field names come from the scene's dimension, "mergic" and "it" maps, in that order. The
        // same three maps, in the same order, feed getRowMetaDims.
        SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(this.getSceneId());
        List<String> fields = sceneInfo.getBalanceModel().getDimFieldMap()
                .values().stream().map(Field::getField).collect(Collectors.toList());
        fields.addAll(sceneInfo.getBalanceModel().getMergicFieldMap()
                .values().stream().map(Field::getField).collect(Collectors.toList()));
        fields.addAll(sceneInfo.getBalanceModel().getItFieldMap()
                .values().stream().map(Field::getField).collect(Collectors.toList()));
        return fields;
    }

    /**
     * 获取字段映射map
     *
     * @return
     */
    protected JSONArray getRowMetaDims() {
        // Builds one column descriptor per map key, with alias and name both set to the key and a
        // type from the field's data type. It reloads scene info on each call.
        SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(this.getSceneId());
        JSONArray rowMetaDims = new JSONArray();
        sceneInfo.getBalanceModel().getDimFieldMap().forEach((k, v) -> {
            JSONObject dimObj = new JSONObject();
            dimObj.put("alias", k);
            dimObj.put("name", k);
            dimObj.put("type", getDataTypeByFieldType(v.getDataType()));
            rowMetaDims.add(dimObj);
        });

        sceneInfo.getBalanceModel().getMergicFieldMap().forEach((k, v) -> {
            JSONObject dimObj = new JSONObject();
            dimObj.put("alias", k);
            dimObj.put("name", k);
            dimObj.put("type", getDataTypeByFieldType(v.getDataType()));
            rowMetaDims.add(dimObj);
        });

        sceneInfo.getBalanceModel().getItFieldMap().forEach((k, v) -> {
            JSONObject dimObj = new JSONObject();
            dimObj.put("alias", k);
            dimObj.put("name", k);
            dimObj.put("type", getDataTypeByFieldType(v.getDataType()));
            rowMetaDims.add(dimObj);
        });
        return rowMetaDims;
    }

    /**
     * Maps the stored type number to the simple class name of a DataType instance. DECIMAL and
     * BIGDECIMAL share one type. An unknown or unmatched number, and any other enum value, falls
     * back to the string type.
     */
    private Object getDataTypeByFieldType(String dataType) {
        DbFieldDateTypeEnum dateTypeEnum = DbFieldDateTypeEnum.getByNumber(dataType);
        if (dateTypeEnum != null) {
            switch (dateTypeEnum) {
                case INTEGER:
                    return DataType.IntegerType.getClass().getSimpleName();
                case LONG:
                    return DataType.LongType.getClass().getSimpleName();
                case DECIMAL:
                case BIGDECIMAL:
                    return DataType.BigDecimalType.getClass().getSimpleName();
                case DATETIME:
                    return DataType.TimestampType.getClass().getSimpleName();
                default:
                    return DataType.StringType.getClass().getSimpleName();
            }
        }
        return DataType.StringType.getClass().getSimpleName();
    }

    /**
     * Protected so a subclass can report another business type for its beans.
     */
    protected EPMDBalanceConstant.ComputeBizType getBiztype() {
        return EPMDBalanceConstant.ComputeBizType.CONVERT;
    }

    /**
     * Protected hook; buildJobJson writes this into the convert_data_map transfer.
     */
    protected MapFuncTypeEnum getMapFuncType() {
        return MapFuncTypeEnum.CHECK_CONVERT;
    }

    /**
     * 传递给计算函数的环境参数
     *
     * @param orgBean
     * @return
     */
    protected Map<String, Object> getFuncEnv(BalanceComputeOrgBean orgBean) {
        // All custom params are copied except needCacheHisAccount, then period, rate plan and
        // passed-period data are added. Group-by fields are the dimension fields plus group key,
        // group dimension and source period, minus the period field. "partitions" is added even
        // when the context or its params are missing.
        Map<String, Object> funcEnv = new HashMap<>();
        if (null != context && MapUtils.isNotEmpty(context.getCustomParams()) ) {

            SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(this.getSceneId());
            Map<String, Object> customParams = new HashMap<>(context.getCustomParams());
            customParams.remove("needCacheHisAccount");
            customParams.put("periodId", period.p1);
            customParams.put("periodNum", period.p2);
            customParams.put("ratePlanId", sceneInfo.getRateplan());
            customParams.put("periodHisPairs", kd.epm.epbs.common.util.JSONUtils.toString(this.periodHisPairs));
            List<String> groupByFields = sceneInfo.getBalanceModel().getDimFieldMap()
                    .values().stream().map(Field::getField).collect(Collectors.toList());

            groupByFields.add(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField());
            groupByFields.add(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPDIM.getField());
            groupByFields.add(BaseDataFieldEnum.SYSTEM_FIELD_FSRCPERIOD.getField());
            groupByFields.remove(BaseDataFieldEnum.BALANCE_FIELD_FPERIOD.getField());
            customParams.put("groupByFields", kd.epm.epbs.common.util.JSONUtils.toString(groupByFields));

            funcEnv.putAll(customParams);
        }
        funcEnv.put("partitions", BalanceComputeHelper.getCachePartition());
        return funcEnv;
    }

    protected String getField_Entity() {
        return CheckTmplHelper.getCheckTmpl(getCheckPlanId()).getMyEntityField();
    }

    public long getSceneId() {
        return sceneId;
    }

    public long getCheckPlanId() {
        return checkPlanId;
    }

    public String getTarCurrencyNum() {
        return tarCurrencyNum;
    }

    public Map<String, Set<String>> getNeedCacheHisAccount() {
        // On null, a fresh empty map is returned each time, so writes to it are not kept.
        return needCacheHisAccount == null ? new HashMap<>(16) : needCacheHisAccount;
    }

    protected String getCKFinal() {
        return DbQueryUtils.getCKFinal(getCkLink().isClickHouse());
    }

    public Map<String, BalanceComputeOrgBean> getOrgInfos() {
        return orgInfos;
    }

    protected void setLogStatusCache(Long logId, EPMDBalanceConstant.ComputeStatus status) {
        BalanceComputeHelper.setLogStatusCache(logId, status);
    }

    private void setConfigByClickhouse(JSONObject source) {
        // The same generated id is used as the source number and its algoKey, keeping them paired
        // for every built job.
        String sourceNumber = ID.genStringId();
        source.put("number", sourceNumber);
        source.getJSONObject("params").put("algoKey", sourceNumber);
        if (getCkLink().isClickHouse()) {
            // If the link is not found, the source keeps its template type and config.
            DynamicObject clickHouseLink = MainModelServiceHelper.getLink(getCkLink().getLink(), false);
            if (null != clickHouseLink) {
                JSONObject config = new JSONObject();
                config.put("dbType", DBTypeEnum.KD_CLICKHOUSE.name());
                config.put("host", clickHouseLink.getString("server_ip"));
                config.put("port", clickHouseLink.getString("server_port"));
                config.put("database", clickHouseLink.getString("sql_database"));
                config.put("username", clickHouseLink.getString("user"));
                config.put("passwd", clickHouseLink.getString("newpwd"));
                source.put("config", config);
                source.put("type", "jdbc");
            }
        }
    }

    public CkLink getCkLink() {
        return ckLink;
    }
}
