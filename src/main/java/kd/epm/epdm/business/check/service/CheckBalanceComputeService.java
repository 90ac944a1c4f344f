/*
 * Builds and submits data-engine jobs that compute internal-check balances for one scene, check
 * plan and period over a set of organisations. compute first deletes the balance rows already
 * stored for that period, plan and those organisations, then picks one of three job layouts:
 * initial period, no previous period, or previous period present. SQL templates with
 * $-placeholders are filled with routed table names, period, organisations and dimension select
 * lists, embedded into JSON job templates, and enriched by buildJobJson with row meta, output
 * link, parallelism and partition copies. computeApi creates one or two jobs under a single task
 * and submits them with the formula environment from getFuncEnv.
 */
package kd.epm.epdm.business.check.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.elasticsearch.ESUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.balance.BalanceComputeContext;
import kd.epm.epdm.business.check.model.algox.CkLink;
import kd.epm.epdm.business.check.model.algox.Period;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckConvertHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * @Description 内校余额 构建计算作业
 */
public class CheckBalanceComputeService {

    private final static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, CheckBalanceComputeService.class);

    /**
     * Read once when the class loads; each build parses it into a new JSONObject, so the shared
     * template text itself is never changed.
     */
    private static final String chcekComputeJobJson = ESUtils.getResourceFileAsString("epml/balance/CheckBalanceComputeJob.json");
    /**
     * Cache job template; its first source already carries SQL containing $BALANCE_TABLE, to which
     * the check-template filter is appended.
     */
    private static final String chcekComputeCacheJobJson = ESUtils.getResourceFileAsString("epml/balance/CheckBalanceComputeCacheJob.json");
    private final static String sqlWhereKey = "$WHERE";
    private final static String sqlWhereKey_balance = "$BALANCE_WHERE";
    private final static String sqlSelectFields_dims="$SELECT_FIELDS_DIMS";
    private final static String sqlUnionBalanceKey = "$UNION_BALANCE";
    /**
     * Starts with AND, so it must be appended after SQL that already ends in a WHERE condition; it
     * keeps only rows of this check template with diff = 0.
     */
    private final static String WHERE_QUERY=" AND checktmpl = $PARAM_FCHECKTMPLID AND diff = 0";
    //创建作业查询ck使用
    private static final String SQL_QUERYCHECKRECORD_CK= "SELECT   A.fdebitlocal as fdebitlocal,A.fcreditlocal as fcreditlocal,A.fsummarylocal as fsummarylocal,0 as finitialbalance,0 as finitialbalance_ytd,$SELECT_FIELDS_DIMS FROM $TABLE_CHECKRECORD A  JOIN $TABLE_CHECKSUMRECORD B FINAL ON B.fid = A.fmainrecordid  AND B.fcheckstatus  = '1' WHERE A.fperiod  = '$PARAM_FPERIOD' AND A.scene = $PARAM_SCENE AND A.fchecktmplid  = $PARAM_FCHECKTMPLID AND A.$FIELD_FORG IN ($PARAM_FORG) $UNION_BALANCE ";
    //创建作业查询非ck使用
    private static final String SQL_QUERYCHECKRECORD = "SELECT A.fdebitlocal as fdebitlocal,A.fcreditlocal as fcreditlocal,A.fsummarylocal as fsummarylocal,0 as finitialbalance,0 as finitialbalance_ytd,$SELECT_FIELDS_DIMS  FROM $TABLE_CHECKRECORD A  JOIN $TABLE_CHECKSUMRECORD B ON B.FID = A.FMAINRECORDID AND B.FCHECKSTATUS = '1' WHERE A.FPERIOD = '$PARAM_FPERIOD' AND A.$FIELD_FORG IN ($PARAM_FORG) AND A.SCENE = $PARAM_SCENE AND A.FCHECKTMPLID = $PARAM_FCHECKTMPLID $UNION_BALANCE";
    //联查上期余额
    private final static String checkSqlUnionBalance_period = " UNION ALL SELECT 0 as fdebitlocal,0 as fcreditlocal,0 as fsummarylocal,0 as finitialbalance,0 as finitialbalance_ytd,$SELECT_FIELDS_DIMS  FROM $BALANCE_TABLE where fid in (select fid FROM $BALANCE_TABLE $BALANCE_WHERE) ";
    protected final static String sqlUnionBalance=" union all select 0 as fdebitlocal,0 as fcreditlocal,0 as fbasedebitlocal,0 as fbasecreditlocal,finitialbalance,finitialbalance_ytd,fbcinitialbalance,fbcinitialbalance_ytd,$SELECT_FIELDS_DIMS from t_epm_balance $BALANCE_WHERE";
    //期初报表追加余额（与内校记录查询列一致）
    private final static String checkSqlUnionBalance_init=" union all select 0 as fdebitlocal,0 as fcreditlocal,0 as fsummarylocal,finitialbalance,finitialbalance_ytd,$SELECT_FIELDS_DIMS from t_epm_balance $BALANCE_WHERE";

    /**
     * Placeholder tokens in the check-record query templates, each replaced with a literal value
     * in getComputeJobJson.
     */
    private static final String SQL_$TABLE_CHECKRECORD="$TABLE_CHECKRECORD";
    private static final String SQL_$TABLE_CHECKSUMRECORD="$TABLE_CHECKSUMRECORD";
    private static final String SQL_$PARAM_SCENE="$PARAM_SCENE";
    private static final String SQL_$PARAM_FCHECKTMPLID="$PARAM_FCHECKTMPLID";
    private static final String SQL_$BALANCE_TABLE="$BALANCE_TABLE";
    private static final String SQL_$PARAM_FPERIOD="$PARAM_FPERIOD";
    private static final String SQL_$FIELD_FORG="$FIELD_FORG";
    private static final String SQL_$PARAM_FORG="$PARAM_FORG";

    /**
     * Supplies the period, the organisation id-to-number map, the balance dimension field list,
     * the balance table name and optional custom formula parameters.
     */
    protected BalanceComputeContext context;
    private long sceneId;
    /**
     * True when the initial period is being compared; compute then unions initial balances into
     * the query instead of building a separate cache job.
     */
    private boolean isInitPeriod;//是否比较初始期间

    private Long checkPlanId;
    private CkLink ckLink;
    private Period curPeriod;


    /**
     * Fields are set only when context is non-null; otherwise they keep their defaults and compute
     * fails on its first access to context.
     */
    public CheckBalanceComputeService(BalanceComputeContext context, long sceneId, Long checkPlanId, boolean isInitPeriod) {
        if (null != context) {
            this.context = context;
            this.sceneId = sceneId;
            this.checkPlanId = checkPlanId;
            this.isInitPeriod = isInitPeriod;
            this.ckLink = new CkLink(sceneId);
            this.curPeriod = new Period(context.getPeriodtype(), context.getPeriod());
        }
    }

    public Long getCheckPlanId() {
        return checkPlanId;
    }

    /**
     * 获取余额维度字段
     */
    protected JSONArray getRowMetaDims() {

        // One column description per balance dimension, in context order; diff and checktmpl get
        // the long type, all others the string type. A new array is built on every call because it
        // is appended to several separate JSON nodes.
        JSONArray rowMetaDims = new JSONArray();
        for (String fields_balance_dim : context.getFieldsBalanceDims()) {
            JSONObject dimObj = new JSONObject();
            dimObj.put("alias", fields_balance_dim);
            dimObj.put("name", fields_balance_dim);
            if ("diff".equals(fields_balance_dim) || "checktmpl".equals(fields_balance_dim)) {
                dimObj.put("type", DataType.LongType.getClass().getSimpleName());
            } else {
                dimObj.put("type", DataType.StringType.getClass().getSimpleName());
            }
            rowMetaDims.add(dimObj);
        }
        return rowMetaDims;
    }

    private MapFuncTypeEnum getMapFuncType() {
        return MapFuncTypeEnum.CHECK_BALANCE;
    }

    /**
     * 内校计算公式参数
     */
    private Map<String, Object> getFuncEnv() {
        // Parameters read by the CHECK_BALANCE map function when the submitted task runs.
        Map<String, Object> funcEnv = new HashMap<>(10);
        //重写balance参数

        funcEnv.put("dims", JSONUtils.toString(context.getFieldsBalanceDims()));
        // Period flags and ids come from curPeriod; each lookup is null-guarded, so a missing
        // previous period or closed year end gives null rather than an exception.
        funcEnv.put("isYearFirstPeriod", getCurPeriod().isYearFirstPeriod());
        funcEnv.put("periodNum", buildPair(getCurPeriod().getPeriod()));
        funcEnv.put("isInitPeriod", isInitPeriod);
        funcEnv.put("partitions", CheckSceneServiceHelper.getSceneBLConfig(sceneId).getInteger("cachepartition"));
        // A fresh batch number on every compute call, so two runs never share one.
        funcEnv.put("fbatchno", GlobalIdUtil.genStringId());
        funcEnv.put("lastYearLastClosed", getCurPeriod().getLastYearLastClosedValue() == null ? null : getCurPeriod().getLastYearLastClosedValue().p2);
        funcEnv.put("preClosed", getCurPeriod().getLastPeriodId() == null ? null : getCurPeriod().getLastPeriodId().p2);
        // Custom parameters are added last, so a custom key with the same name overrides any value
        // set above.
        if (null != context && MapUtils.isNotEmpty(context.getCustomParams())) {
            funcEnv.putAll(context.getCustomParams());
        }
        return funcEnv;
    }

    /**
     * 计算入口
     */
    public EPDMComputeResponse compute() {
        // Organisation numbers, not ids, are what the delete filter and all the generated SQL IN
        // lists use.
        List<String> orgBeanList=new ArrayList<>(context.getOrgIdNumbers().values());
        EPDMComputeResponse response;
        try {
            //删除当前期间数据
            CheckBizModelMultParam multParam = new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.BALANCE);
            // The delete covers exactly the period, check plan and organisations about to be
            // recomputed, so a rerun replaces rows instead of adding duplicates.
            List<EPDMFilter> filters = new ArrayList<>(16);
            filters.add(new EPDMFilter("fperiod", "=", getCurPeriod().getPeriod().getString("number")));
            filters.add(new EPDMFilter("checktmpl", "=", getCheckPlanId()));
            filters.add(new EPDMFilter(getField_Entity(), "in", orgBeanList));
            EPDMDataResponse<Map<String, Object>> delResponse = CheckDBServiceHelper.delete(multParam, filters);
            // A failed delete aborts before any job is built; the exception is turned into a 500
            // response by the catch below.
            if (!delResponse.isSuccess()) {
                throw new KDBizException(delResponse.getMessage());
            }
            // Null when the current period has no previous period, which selects the branch
            // without a cache job below.
            String balanceWhere = getBalanceWhere(orgBeanList);
            String json_1;
            String json_2 = null;
            // Initial period: a single job whose check-record query is unioned with the initial
            // balances (finitialbalance columns) read from t_epm_balance for the previous period.
            if (isInitPeriod) {
                json_1 = buildJobJson(getComputeJobJson(orgBeanList), getVoucherWhere(orgBeanList));
                //期初报表追加余额
                String sql = StringUtils.isEmpty(balanceWhere) ? "" : checkSqlUnionBalance_init.replace(sqlWhereKey_balance, getCKFinal()+balanceWhere);
                // When there is no previous period, sql is empty and the $UNION_BALANCE
                // placeholder is simply removed.
                json_1 = json_1.replace(sqlUnionBalanceKey, replaceSqlSelectFieldsDims(sql, context.getFieldsBalanceDims()));
            } else if (StringUtils.isEmpty(balanceWhere)) {
                // No previous period: one job over the current check records only, with nothing
                // unioned.
                json_1 = buildJobJson(getComputeJobJson(orgBeanList), getVoucherWhere(orgBeanList));
                json_1 = json_1.replace(sqlUnionBalanceKey, "");
            } else {
                // Otherwise two jobs: json_1 caches previous-period balances filtered by
                // balanceWhere, and json_2 queries current check records unioned with those
                // balances.
                json_1 = buildJobJson(getComputeCacheJobJson(), balanceWhere);
                json_2 = buildJobJson(getComputeJobJson(orgBeanList), getVoucherWhere(orgBeanList));
                //上期余额的期间字段取当前期间
                List<String> fields_balance_dims_period = new ArrayList<>(context.getFieldsBalanceDims());
                int fperiod_index = fields_balance_dims_period.indexOf("fperiod");
                // Previous-period rows are relabelled to the current period so they group together
                // with current rows; if the current number is P, the column becomes 'P' as
                // fperiod. If fperiod is not a dimension, indexOf returns -1 and set throws, which
                // ends in a 500 response.
                fields_balance_dims_period.set(fperiod_index,"'" + getCurPeriod().getPeriod().getString("number") + "' as " + "fperiod");
                String unionSqlPeriod = replaceSqlSelectFieldsDims(getSqlUnionBalance_period(), fields_balance_dims_period);
                unionSqlPeriod = unionSqlPeriod.replace(sqlWhereKey_balance, getCKFinal()+balanceWhere);
                json_2 = json_2.replace(sqlUnionBalanceKey, unionSqlPeriod);
            }
            // Conversion status is cleared only after the jobs were created and submitted without
            // an exception.
            response = computeApi(json_1, json_2);
            CheckConvertHelper.deleteConvertStatus(CheckSceneServiceHelper.loadSceneInfo(sceneId), CheckTmplHelper.getCheckTmpl(getCheckPlanId()), orgBeanList, this.getCurPeriod().getPeriod().getString("number"));
        } catch (Throwable e) {
            log.error("checkbalance compute error : " + orgBeanList, e);
            response = new EPDMComputeResponse(500, e.getMessage());
        }

        return response;
    }

    /**
     * 计算接口
     */
    private EPDMComputeResponse computeApi(String json_1, String json_2) {
        //平台数据替换
        json_1 = CheckBalanceConvertService.replaceBalanceTableName(json_1, context.getBalanceTableName());
        // Both job texts get the context's balance table name before being handed to the job
        // service.
        json_2 = CheckBalanceConvertService.replaceBalanceTableName(json_2, context.getBalanceTableName());

        Long taskId = null;
        List<String> jobNumbers = new ArrayList<>();
        // The first job is created without a task id; the task id in its response is then reused
        // so the second job joins the same task.
        EPDMComputeRequest request = new EPDMComputeRequest(json_1, JobTypeEnum.QUERY.name(), taskId, AppTypeEnum.EPML.getAppNum());
        EPDMComputeResponse response = JobServiceHelper.get().create(request);
        if (null != response) {
            taskId = response.getTaskId();
            jobNumbers.add(response.getJobNumber());
        }
        // Only the previous-period branch of compute produces a second job.
        if (StringUtils.isNotEmpty(json_2)) {
            request.setTaskId(taskId);
            request.setJson(json_2);
            response = JobServiceHelper.get().create(request);
            if (null != response) {
                jobNumbers.add(response.getJobNumber());
            }
        }

        Map<String, Object> params = Collections.singletonMap(JobServiceHelper.FUNC_ENV, getFuncEnv());
        // Jobs are linked by their numbers in creation order, and the task is submitted with the
        // formula environment from getFuncEnv.
        response = JobServiceHelper.get().submit(taskId, JobServiceHelper.get().buildLinkTrees(jobNumbers), JobServiceHelper.get().getEnvParams(params));
        return response;
    }

    private String replaceSqlSelectFieldsDims(String json,List<String> fields){
        // Every dimension is copied unchanged except srcperiod, which is wrapped in a CONVERT to
        // VARCHAR(200).
        return json.replace(sqlSelectFields_dims,fields.stream().map(p->{
            if("srcperiod".equals(p))
            {
                return "CONVERT(VARCHAR(200),srcperiod) as srcperiod";
            }
            return p;
        }).collect(Collectors.joining(",")));
    }


    public String getBalanceWhere(List<String> orgBeanList) {
        // Each organisation number is quoted; for orgs A and B, check plan 7 and entity field F it
        // gives " where fperiod='<previous period number>' and checktmpl = 7 and F IN ('A','B') ".
        return null == getCurPeriod().getLastPeriodId() ? null :
                String.format(" where fperiod='%s' and checktmpl = %s and %s IN (%s) "
                        , getCurPeriod().getLastPeriodId().p2, this.checkPlanId, this.getField_Entity(), orgBeanList.stream().map(p -> "'" + p + "'").collect(Collectors.joining(",")));
    }

    private String getVoucherWhere(List<String> orgBeanList) {
        // Same shape as the balance filter, but for the current period and without a
        // check-template condition.
        return String.format(" where fperiod='%s' and %s IN (%s) "
                , getCurPeriod().getPeriod().getString("number"), this.getField_Entity(), orgBeanList.stream().map(p -> "'" + p + "'").collect(Collectors.joining(",")));
    }

    private String getComputeJobJson(List<String> orgBeanList) {
        // The scene route supplies the physical detail and summary table names for the check
        // records.
        SceneRouteBean sceneRouteBean=CheckSceneServiceHelper.loadSceneRoute(this.getSceneId());
        //替换流水数据表名、生成凭证维度字段
        String sql=(this.getCkLink().isClickHouse()?SQL_QUERYCHECKRECORD_CK:SQL_QUERYCHECKRECORD).replace(sqlSelectFields_dims,
                        context.getFieldsBalanceDims().stream().map(p->{
                            // checktmpl and diff are renamed from the check-record columns
                            // fchecktmplid and fdiff; any other dimension is selected from A under
                            // its own name.
                            if("checktmpl".equals(p))
                            {
                                return "A.fchecktmplid as checktmpl";
                            }
                            if("diff".equals(p))
                            {
                                return "A.fdiff as diff";
                            }
                            if("srcperiod".equals(p))
                            {
                                //无差异且来源期间等于当前期间时来源期间置空
                                if(this.getCkLink().isClickHouse())
                                {
                                    // When there is no difference and the source period equals the
                                    // period, srcperiod becomes a single space, so such rows group
                                    // with ones that have no source period.
                                    return "IF(A.fdiff = 0 AND A.srcperiod  = A.fperiod, ' ', A.srcperiod) as srcperiod";
                                }
                                return "case when A.fdiff = 0 AND A.srcperiod = A.fperiod then CONVERT(VARCHAR(200),' ') else CONVERT(VARCHAR(200),A.srcperiod) end as srcperiod";
                            }
                            return String.format("A.%s as %s", p, p);
                        }).collect(Collectors.joining(",")))
                .replace(SQL_$TABLE_CHECKRECORD,sceneRouteBean.getCheckDetailReportFormRouteBean().getTable())
                .replace(SQL_$TABLE_CHECKSUMRECORD,sceneRouteBean.getCheckSumReportFormRouteBean().getTable())
                .replace(SQL_$PARAM_FPERIOD, this.getCurPeriod().getPeriod().getString("number"))
                .replace(SQL_$PARAM_SCENE, IDUtils.toString(this.getSceneId()))
                .replace(SQL_$FIELD_FORG, this.getField_Entity())
                .replace(SQL_$PARAM_FORG, orgBeanList.stream().map(p -> "'" + p + "'").collect(Collectors.joining(",")))
                .replace(SQL_$PARAM_FCHECKTMPLID, IDUtils.toString(this.getCheckPlanId()));


        JSONObject jsonObject = JSON.parseObject(chcekComputeJobJson);
        JSONArray input_source = jsonObject.getJSONObject("input").getJSONArray("sources");
        // The filled SQL goes into the first input source of a freshly parsed template; $WHERE and
        // the other job placeholders are still filled later in buildJobJson.
        input_source.getJSONObject(0).getJSONObject("params").put("sql", sql);
        return com.alibaba.druid.support.json.JSONUtils.toJSONString(jsonObject);
    }

    private String getComputeCacheJobJson() {
        SceneRouteBean sceneRouteBean=CheckSceneServiceHelper.loadSceneRoute(this.getSceneId());
        JSONObject jsonObject = JSON.parseObject(chcekComputeCacheJobJson);
        JSONArray input_source = jsonObject.getJSONObject("input").getJSONArray("sources");
        JSONObject params = input_source.getJSONObject(0).getJSONObject("params");
        String sql = params.getString("sql");
        // When the template carries no sql, null is written back unchanged.
        if (sql != null) {
            sql = sql + getCheckTmplWhere();
            sql=sql.replace(SQL_$BALANCE_TABLE,sceneRouteBean.getBalanceModelRouteBean().getTable());
        }
        params.put("sql", sql);
        return com.alibaba.druid.support.json.JSONUtils.toJSONString(jsonObject);
    }
    /**
     * 获取联查余额语句
     */
    private String getSqlUnionBalance_period() {
        // The check-template filter attaches to the outer query, after the closing bracket of the
        // fid subquery.
        return checkSqlUnionBalance_period.replace(SQL_$BALANCE_TABLE,context.getBalanceTableName()) + getCheckTmplWhere();
    }
    /**
     * 获取实体组织字段
     */
    private String getField_Entity() {
        // Loads the check template on each call and returns the field that holds the entity
        // organisation, used in every filter and IN list.
        return CheckTmplHelper.getCheckTmpl(this.getCheckPlanId()).getMyEntityField();
    }


    /**
     * 场景id
     */
    private long getSceneId() {
        return sceneId;
    }


    private String getCheckTmplWhere() {
        return WHERE_QUERY.replace(SQL_$PARAM_FCHECKTMPLID, IDUtils.toString(this.getCheckPlanId()));
    }

    private String getCKFinal() {
        // Gives the FINAL keyword for ClickHouse or the text for other databases; it is placed
        // directly before every where clause that is inserted.
        return DbQueryUtils.getCKFinal(this.getCkLink().isClickHouse());
    }

    private String buildJobJson(String jobJson, String customWhere) {
        // Replaces the $WHERE placeholder in the job text before it is parsed, then fills any
        // remaining dimension select list.
        String json = jobJson.replace(sqlWhereKey,this.getCKFinal()+customWhere);
        json=replaceSqlSelectFieldsDims(json, context.getFieldsBalanceDims());
        JSONObject jsonObject = JSON.parseObject(json);
        //config 增加运行模式
        setRunningConfig(jsonObject.getJSONObject("config"));

        //input：增加维度
        JSONArray input_rowMeta = jsonObject.getJSONObject("input").getJSONArray("rowMeta");
        // The input, the output and each transform receive the same dimension columns, so rows
        // keep their dimensions through every stage.
        input_rowMeta.addAll(getRowMetaDims());
        JSONArray input_source = jsonObject.getJSONObject("input").getJSONArray("sources");
        // Always gives the source a new number and algoKey, and connection details when the link
        // is ClickHouse.
        setConfigByClickhouse(input_source.getJSONObject(0));

        //output
        JSONObject outputs = jsonObject.getJSONArray("outputs").getJSONObject(0);
        // Results are written to the scene's ClickHouse link and database route; the voucher
        // output is also marked as a balance output.
        outputs.put("link", ckLink.getLink());
        outputs.put("route", ckLink.getDbroute());
        if ("voucher_data_output".equals(outputs.getString("number"))) {
            outputs.put("type", OutputTypeEnum.BALANCE.name());
        }
        //输出增加维度
        JSONArray outputs_rowMeta = outputs.getJSONArray("rowMeta");
        if (CollectionUtils.isNotEmpty(outputs_rowMeta)) {
            outputs_rowMeta.addAll(getRowMetaDims());
        }

        //transfer 路由增加维度
        JSONArray transfers = jsonObject.getJSONArray("transfers");
        JSONObject transfers_0 = transfers.getJSONObject(0);
        JSONArray transfers_0_rowMeta = transfers_0.getJSONArray("rowMeta");
        transfers_0_rowMeta.addAll(getRowMetaDims());
        // Grouping on all balance dimensions sums the debit, credit and balance measures per
        // dimension combination.
        JSONArray groupby = transfers_0.getJSONObject("express").getJSONArray("groupby");
        if (null != groupby) {
            groupby.addAll(context.getFieldsBalanceDims());
        }
        if (transfers.size() > 1) {
            //2转换增加维度
            JSONArray transfers_1_rowMeta = transfers.getJSONObject(1).getJSONArray("rowMeta");
            transfers_1_rowMeta.addAll(getRowMetaDims());
            //2转换计算函数和规则重新设置
            if ("voucher_data_map".equals(transfers.getJSONObject(1).getString("number"))) {
                transfers.getJSONObject(1).put("func", getMapFuncType().name());
            }
        }
        if (transfers.size() > 2) {
            //3转换增加维度
            JSONArray transfers_2_rowMeta = transfers.getJSONObject(2).getJSONArray("rowMeta");
            transfers_2_rowMeta.addAll(getRowMetaDims());
        }
        //是否设置分区
        buildCacheJobPartition(jsonObject);
        return JSON.toJSONString(jsonObject);
    }

    /**
     * 设置独立作业内部多分区 按科目分区
     */
    private void buildCacheJobPartition(JSONObject jsonObject) {
        JSONObject config = jsonObject.getJSONObject("config");
        JSONArray transfers = jsonObject.getJSONArray("transfers");
        JSONObject transfers_0 = transfers.getJSONObject(0);
        JSONArray outputs = jsonObject.getJSONArray("outputs");
        JSONObject outputs_0 = outputs.getJSONObject(0);


        //根据模板设置独立作业是否分区 取transfers_0和outputs_0
        if ("PARTITION".equals(transfers_0.getString("func"))
                && "balance_data_filter".equals(transfers_0.getString("number"))
        ) {
            // The scene's cachepartition setting is the count N: the engine gets N partitions and
            // the first transform and output become copy 0.
            int partitions = CheckSceneServiceHelper.getSceneBLConfig(sceneId).getInteger("cachepartition");
            config.put("partitions", partitions);/*设置计算引擎分区数量*/
            int index = 0;
            buildPartitionByAccount(transfers_0, outputs_0, partitions, index++);

            //循环复制转换和输出节点
            String transferJson = JSON.toJSONString(transfers_0);
            String outputJson = JSON.toJSONString(outputs_0);
            while (index < partitions) {
                transfers_0 = JSON.parseObject(transferJson);
                outputs_0 = JSON.parseObject(outputJson);
                buildPartitionByAccount(transfers_0, outputs_0, partitions, index++);
                transfers.add(transfers_0);
                outputs.add(outputs_0);
            }
        }
    }

    /**
     * 按科目设置分区标识
     */
    private void buildPartitionByAccount(JSONObject transfers_0, JSONObject outputs_0, int partitions, int index) {
        String trans_number = "balance_data_filter_";
        String output_number = "balance_data_output_";
        // The output names its own filter as parent, so each output reads only its own partition.
        transfers_0.put("number", trans_number + index);
        transfers_0.put("longnumber", trans_number + index);
        outputs_0.put("parent", trans_number + index);
        outputs_0.put("number", output_number + index);
        JSONObject express = transfers_0.getJSONObject("express");
        // Each filter keeps only partition index of partitions, keyed by faccount, so each account
        // stays within a single partition.
        express.put("partitions", partitions);
        express.put("index", index);
        JSONObject params = express.getJSONArray("params").getJSONObject(0);
        params.put("field", "faccount");
        params.put("value", "faccount");
    }

    /**
     * 设置计算运行方式
     */
    private void setRunningConfig(JSONObject config) {
        if (config != null) {
            // Parallelism comes from the scene's balance configuration; a template without config
            // is left unchanged.
            config.put("parallelism", CheckSceneServiceHelper.getSceneBLConfig(sceneId).getInteger("parallelism"));
        }
    }

    /**
     * 当使用clickHouse的时候，设置数据输入的配置
     */
    private void setConfigByClickhouse(JSONObject sources) {
        String sourceNumber = ID.genStringId();
        sources.put("number", sourceNumber);
        sources.getJSONObject("params").put("algoKey", sourceNumber);
        if (ckLink.isClickHouse()) {
            // Host, port, database, user name and password are copied from the link record, and
            // the source is switched to jdbc; if the link is not found, the source keeps its
            // template settings.
            DynamicObject clickHouseLink = MainModelServiceHelper.getLink(ckLink.getLink(), false);
            if (null != clickHouseLink) {
                JSONObject config = new JSONObject();
                config.put("dbType", DBTypeEnum.KD_CLICKHOUSE.name());
                config.put("host", clickHouseLink.getString("server_ip"));
                config.put("port", clickHouseLink.getString("server_port"));
                config.put("database", clickHouseLink.getString("sql_database"));
                config.put("username", clickHouseLink.getString("user"));
                config.put("passwd", clickHouseLink.getString("newpwd"));

                sources.put("config", config);
                sources.put("type", "jdbc");
            }
        }
    }


    private CkLink getCkLink() {
        return ckLink;
    }

    private Period getCurPeriod() {
        return curPeriod;
    }

    private Pair<Long, String> buildPair(DynamicObject dyn) {
        // Packs the period record's id and number, the form in which the map function reads
        // periodNum.
        return Pair.onePair(dyn.getLong("id"), dyn.getString("number"));
    }

}
