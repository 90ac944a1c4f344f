/*
 * Matches each source row of a data-integration run against combined, special, simple and default
 * mappings, and writes every resulting target row into a check table chosen by its year and
 * period. It then sums those rows, clears the target data range and passes the results to a
 * DIIOutput. resourcesFirst drives the run: it matches the first sendMqSizeOnece rows itself and
 * publishes the remaining row ranges as batch messages, which dohand handles; output is sent out
 * the same way and handled by doOutput. Batch progress is shared through epdm_dibatchstatus rows
 * keyed by execute id, mark and batch number, and getDataResArr polls them until none is still
 * started.
 */
package kd.epm.epdm.business.di.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.di.spi.CheckListEnum;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.mq.publisher.MQCommonPublisher;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Recorder;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.ctx.DICompare;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.DIMappedRow;
import kd.epm.epdm.business.di.ctx.DIMappedRowSrc;
import kd.epm.epdm.business.di.ctx.DIMappedRowTar;
import kd.epm.epdm.business.di.ctx.IDataSet;
import kd.epm.epdm.business.di.ctx.IRow;
import kd.epm.epdm.business.di.ctx.IValueItem;
import kd.epm.epdm.business.di.ctx.StdMdRow;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.ctx.ValueList;
import kd.epm.epdm.business.di.dataimport.DIImportDataFactory;
import kd.epm.epdm.business.di.enums.DIBatchEnum;
import kd.epm.epdm.business.di.enums.ISImpModeEnum;
import kd.epm.epdm.business.di.exception.InValidateParamIntegrateException;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.output.DIIOutput;
import kd.epm.epdm.business.di.provider.DIDataProvider;
import kd.epm.epdm.business.di.provider.IDIDataProvider;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.fieldrange.MemberRange;
import kd.epm.epdm.business.fieldrange.Range;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 数据集成服务基类：逐行匹配源数据并写入校验表，然后汇总、清数、输出到多维。
 */

public abstract class AbstractDIIntegrateService {

    // 每个service都应带有成员 log 为日志成员变量
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, AbstractDIIntegrateService.class);
    // 获取数据的provider
    protected IDIDataProvider<IDataSet<IRow>> _provider;
    // 导出结果的接口
    protected DIIOutput _output;
    // 成员变量的context
    protected DIIIntegrateContext _ctx;
    //导入数据表
    protected String importTable;
    //当前执行id
    protected Long executeId;
    //数据量条数
    protected Integer dataSize = 0;
    // 整合时插入的数据条数
    protected int insertSizeOnece = 50000;
    // 导出时插入的数据条数
    protected int outputSizeOnece = 50000;
    //mq批次大小
    protected int sendMqSizeOnece = 1000000;
    // 用于批量插入的数据
    protected List<Object[]> obParamsMappingTable = new ArrayList<>(100);
    /**
     * Check-table rows waiting to be inserted, grouped by a "year;period" key. Each group goes
     * into the table that getTarTable resolves for that key, and the flush threshold counts rows
     * across all groups together.
     */
    protected Map<String, List<Object[]>> obParamsCheckTableMap = new HashMap<>(16);
    // 写入表的数据库路由
    protected DBRoute dbRoute;
    //度量字段
    protected String singleMetric;
    /**
     * Source column holding the text measure. When it is empty, fillMetric judges a null or zero
     * measure on the singleMetric amount alone.
     */
    protected String textMetric;
    //目标类型
    protected String targtype = "";
    /**
     * Wildcard value: in a source rule it accepts any value, and in a target it passes the source
     * value through (see matchRow).
     */
    protected static final String ALL = "*";
    protected static final String IGNORE = "IGNORE";
    /**
     * "_s" marks source-side and measure keys, and "_t" marks target dimension keys, both in the
     * match maps and in the check-table columns.
     */
    protected static final String S_SUFFIX = "_s";
    protected static final String T_SUFFIX = "_t";
    protected static final String FILED_SUM = "_sum";
    /**
     * Batch types put into each message's paramMap. Output batches also get the level-table key
     * appended to their mark.
     */
    protected String BATCHTYPE_MATCH = "match";
    protected String BATCHTYPE_OUTPUT = "output";
    //主键
    protected String primaryKey;
    //所有维度
    protected List<String> allDim;
    //这里只放 2、组合映射。
    protected List<DIMappedRow> mapRowsGroup;
    //这里只放 3、特殊组合映射。
    protected List<DIMappedRow> mapRowsSpecial;
    /**
     * Scheme record loaded in the constructor. Its database, extendstable, targtype and mapping
     * flags configure this run.
     */
    protected DynamicObject schemeDyn;
    /**
     * Match attempts per key ("combine" or a dimension number), serialized into the timing log at
     * the end of resourcesFirst.
     */
    protected Map<String, Integer> matchMap = new HashMap<>(1000);
    //匹配不到的成员，如果有默认值，是否进行默认值填充。
    protected boolean starToDefault = false;
    //是否区分0和空
    protected boolean isDistinguish0AndNull = true;
    // 根据schea,获取对应的目标表级次表
    protected Map<String, Pair<String, String>> levelTable;
    // 科目维度
    protected List<String> acctDimen;
    /**
     * Map keys of the year and period target columns; for example, dimension "FY" gives "fy_t".
     * Rows whose year or period value is empty are left out of the mapping trace and, when an app
     * is set, out of the check table.
     */
    protected String yearDim = null;
    protected String periodDim = null;
    //   所有维度的属性
    protected Map<String, Map<String, Object>> allDimAttrMap = new HashMap<>(16);
    //度量 计算相关 如，金额相关和文本相关
    protected Set<String> metricSet = new HashSet<>(16);
    //指标属性相关但是指标本身没有
    protected Set<String> exButNotBaseSet = new HashSet<>(16);
    //匹配后需要执行的校验项
    protected CheckListEnum[] checkListAfterMatch = new CheckListEnum[0];
    //是否是ck数据库
    protected boolean isCkDataBase = false;
    //特殊维度
    protected Map<String, List<String>> filterDimMembers;
    //校验表维度+特殊字段
    protected List<String> checkTableFields = new ArrayList<>(10);

    /**
     * Reads batch sizes from parameters and resolves the scheme, measures, mappings and dimension
     * lists from the context. Order matters here. Year and period must be put into the context,
     * and yearDim and periodDim set, before getAllDimSpeOrder runs, because it reads both. allDim
     * must exist before getCheckTableField builds the check-table columns. getDataProvider and
     * getOutput run before any of these fields are set.
     */
    public AbstractDIIntegrateService(DIIIntegrateContext ctx) {
        this._ctx = ctx;
        this._provider = this.getDataProvider();
        this._output = this.getOutput();
        // A parameter that is empty or negative falls back to the default shown here; see
        // getConfigSize.
        this.insertSizeOnece = this.getConfigSize("DIIntegrationMaxSize", 50000);
        this.outputSizeOnece = this.getConfigSize("DIOutputMaxSize", 50000);
        this.sendMqSizeOnece = this.getConfigSize("EpdmDIMqMsgRecordSize", 1000000);
        // Cache from "year;period" key to the check-table pair for this scheme. getTarTable adds
        // entries as new keys appear, and handleSums reloads the whole cache.
        this.levelTable = DIIntegrationUtil.getLevelTable((Long) this._ctx.getSchema().p1);
        this.executeId = (Long) this._ctx.getCustomParam(DIContextParam.EXEID);
        this.singleMetric = (String) this._ctx.getCustomParam("singlemetric");
        this.textMetric = (String) this._ctx.getCustomParam("textfield");
        this.mapRowsGroup = this._ctx.getCombineMapping();
        this.schemeDyn = BusinessDataServiceHelper.loadSingle(this._ctx.getSchema().p1, "epdm_discheme");
        this.targtype = this.schemeDyn.getString("targtype");
        boolean specialmappingable = this.schemeDyn.getBoolean("specialmappingable");
        this.starToDefault = this.schemeDyn.getBoolean("startodefault");
        // Special combined mappings are used only when the scheme enables them. Otherwise
        // matchSpecialMapping iterates an empty list and yields no extra target rows.
        this.mapRowsSpecial = specialmappingable ? this._ctx.getSpecialCombMapping() : new ArrayList<>(1);
        this.isDistinguish0AndNull = ParamSettingServiceHelper.getBoolean((Long) this._ctx.getModel().p1, "DIisDistinguish0AndNull");
        String database = this.schemeDyn.getString("database");
        this.dbRoute = new DBRoute(database);
        this.importTable = this.schemeDyn.getString("extendstable");
        this.acctDimen = DIIntegrationUtil.getDimenNumberByType((Long) this._ctx.getModel().p1, (Long) this._ctx.getBusModel().p1, this._ctx.getApp(), DimTypeEnum.Account);
        // The model must have at least one Year and one Period dimension; the first of each is
        // used.
        String year = (String) DIIntegrationUtil.getDimenNumberByType((Long) this._ctx.getModel().p1, (Long) this._ctx.getBusModel().p1, this._ctx.getApp(), DimTypeEnum.Year).get(0);
        String period = (String) DIIntegrationUtil.getDimenNumberByType((Long) this._ctx.getModel().p1, (Long) this._ctx.getBusModel().p1, this._ctx.getApp(), DimTypeEnum.Period).get(0);
        ctx.putCustomParam("year", year);
        ctx.putCustomParam("period", period);
        // The lower-case "_t" form is the key the match maps use for target values; for example,
        // "Period" becomes "period_t".
        this.yearDim = year.toLowerCase() + "_t";
        this.periodDim = period.toLowerCase() + "_t";
        this.allDim = this.getAllDimSpeOrder();
        this.checkListAfterMatch = DIIntegrationUtil.getCheckListAfterMatchByApp(this._ctx.getApp());
        this.isCkDataBase = DIIntegrationUtil.checkIsCkDataBase(this.dbRoute);
        this.filterDimMembers = this.getSpecialDimMembers();
        this.checkTableFields = this.getCheckTableField();
    }

    /**
     * Returns the model dimensions with year first, period second and the rest in their original
     * order. fillSimpleMapping walks this list, so simple mappings for year and period are applied
     * before the others. When yearDim equals periodDim, year and period are the same dimension and
     * it is added once. Example: [Entity, Period, Year, Account] gives [Year, Period, Entity,
     * Account].
     */
    protected List<String> getAllDimSpeOrder() {
        List<String> allDim = DIIntegrationUtil.getAllDim(this._ctx.getApp(), (Long) this._ctx.getModel().p1, (Long) this._ctx.getBusModel().p1);
        List<String> res = new ArrayList<>(16);
        String year = (String) this._ctx.getCustomParam("year");
        String period = (String) this._ctx.getCustomParam("period");
        if (!this.yearDim.equals(this.periodDim)) {
            res.add(year);
        }

        res.add(period);
        allDim.forEach(e -> {
            if (!year.equals(e) && !period.equals(e)) {
                res.add(e);
            }

        });
        return res;
    }

    /**
     * Public entry for the node that starts the run. Dispatched batches enter through dohand and
     * doOutput instead.
     */
    public void execute() {
        this.resourcesFirst();
    }

    /**
     * Runs the pipeline in order: import and count, dispatch match batches for rows past the first
     * sendMqSizeOnece, match and write the first chunk locally, and wait for all match batches. It
     * then sums, clears the target range and dispatches output. Summing and output read check
     * tables filled by every batch, so they must come after the wait in getDataResArr. Timings
     * collect in logMsg and are placed ahead of any spendTimeMessage already in the context.
     */
    private void resourcesFirst() {
        log.startWatch();
        StringBuilder logMsg = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();
        this.beforeExecute();
        this.dataSize = this.getDataCount();
        this.appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("\u9884\u5904\u7406\u8017\u65f6:", "EPDMDIIntegrationService_2", "epm-epml-business", new Object[0]));
        // One mark ties together the status rows of this run's match batches, so getDataResArr can
        // find them.
        String mark = UUID.randomUUID().toString();
        // With 2,500,000 rows and a batch size of 1,000,000, this publishes batches 1 and 2 at
        // offsets 1,000,000 and 2,000,000. The first 1,000,000 rows are left to the loop below.
        this.batchDistribute(mark, this.dataSize, this.sendMqSizeOnece, this.BATCHTYPE_MATCH, null, null);
        // matchGroupMapping and matchSpecialMapping copy this column of each row into impid.
        this.primaryKey = (String) this._ctx.getCustomParam("primaryKey");

        DataSet dataSet = this._provider.loadDataSet();
        this.appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("\u67e5\u8be2\u6570\u636e\u8017\u65f6:", "EPDMDIIntegrationService_3", "epm-epml-business", new Object[0]));
        RowMeta rowMeta = dataSet.getRowMeta();
        StdMdRow mdRow = null;
        Row row = null;
        int loadSize = 0;
        long matchTime = 0L;
        long writeTime = 0L;

        // 本节点只处理首批数据，其余批次已通过消息分发
        while (dataSet.hasNext()) {
            // Counting before the check lets the loop stop once a row beyond the local share is
            // reached, without calling next on it. The decrement keeps loadSize equal to the rows
            // actually processed, at most sendMqSizeOnece.
            ++loadSize;
            if (loadSize > this.sendMqSizeOnece) {
                --loadSize;
                break;
            }
            row = dataSet.next();
            long startTime = System.currentTimeMillis();
            // Each source row becomes a StdMdRow and is matched into one or more target maps. The
            // maps are then checked and buffered for the check and trace tables, and the buffers
            // flush on reaching insertSizeOnece.
            mdRow = this.getStdMdRow(row, rowMeta);
            List<Map<String, Object>> matchData = this.match(this.allDim, mdRow);
            matchTime += System.currentTimeMillis() - startTime;
            this.checkData(matchData);
            startTime = System.currentTimeMillis();
            this.writeTables(matchData, mdRow);
            writeTime += System.currentTimeMillis() - startTime;
        }

        long startTime = System.currentTimeMillis();
        // Flushes rows still buffered below the insert threshold. Without this step, the tail of
        // the local chunk would never reach the tables.
        this.writeTablesFinal();
        writeTime += System.currentTimeMillis() - startTime;
        Integer[] dataRes = new Integer[]{0, 0, 0};
        // Blocks until every dispatched match batch has left the started state. The first element
        // is the number of rows those batches processed, added to the local count for the log. A
        // failed batch makes this throw, which stops the run before summing.
        dataRes = this.getDataResArr(mark, this.BATCHTYPE_MATCH);
        Consumer consumer = (e) -> {
            logMsg.append(e);
        };
        consumer.accept(String.format(ResManager.loadKDString("\u67e5\u8be2\u6570\u636e\u6761\u6570\u4e3a:%s\u3002", "EPDMDIIntegrationService_4", "epm-epml-business", new Object[0]), loadSize + dataRes[0]));
        consumer.accept(String.format(ResManager.loadKDString("\u672c\u6b21\u5339\u914d\u8017\u65f6:%s;", "EPDMDIIntegrationService_15", "epm-epml-business", new Object[0]), matchTime));
        consumer.accept(String.format(ResManager.loadKDString("\u672c\u6b21\u5199\u5165\u6821\u9a8c\u8868\u8017\u65f6%1$d\u79d2\u3002", "EPDMDIIntegrationService_16", "epm-epml-business", new Object[0]), writeTime));
        this.appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("\u5339\u914d\u5199\u5165\u6821\u9a8c\u8868\u5171\u8017\u65f6:", "EPDMDIIntegrationService_5", "epm-epml-business", new Object[0]));
        sw.stop();
        startTime = System.currentTimeMillis();
        // Summing, clearing and output must follow the wait above, because they read check tables
        // filled by all batches.
        this.handleSums();
        long sumTime = System.currentTimeMillis() - startTime;
        String sumTimeStr = sumTime + "ms";
        logMsg.append(String.format(ResManager.loadKDString("\u6570\u636e\u6c47\u603b\u8017\u65f6:%s;", "EPDMDIIntegrationService_6", "epm-epml-business", new Object[0]), sumTimeStr));
        startTime = System.currentTimeMillis();
        this.clearData();
        long clearTime = System.currentTimeMillis() - startTime;
        String clearTimeStr = clearTime + "ms";
        logMsg.append(String.format(ResManager.loadKDString("\u6e05\u6570\u8017\u65f6:%s;", "EPDMDIIntegrationService_7", "epm-epml-business", new Object[0]), clearTimeStr));
        startTime = System.currentTimeMillis();
        // Output is dispatched entirely as batches and is waited on inside outputData.
        this.outputData();
        long outTime = System.currentTimeMillis() - startTime;
        String outTimeStr = outTime + "ms";
        logMsg.append(String.format(ResManager.loadKDString("\u4fdd\u5b58\u591a\u7ef4\u8017\u65f6\uff1a%s\u6beb\u79d2\u3002", "EPDMDIIntegrationService_8", "epm-epml-business", new Object[0]), outTimeStr));
        String mapstr = JSONObject.toJSONString(this.matchMap);
        logMsg.append("match times:").append(mapstr).append(";");
        // afterExecute releases the context's mappings and value list, so no row matching can
        // happen after this point.
        this.afterExecute();
        String outputSpend = this._ctx.getCustomParam("spendTimeMessage") == null ? "" : (String) this._ctx.getCustomParam("spendTimeMessage");
        this._ctx.putCustomParam("spendTimeMessage", logMsg.append(outputSpend).toString());
    }

    /**
     * Runs the app's after-match checks only on maps still marked matched and without a message. A
     * failed check, or a thrown error, writes into msg, which makes writeCheckTable leave traceid
     * empty and so keeps the row out of output.
     */
    protected void checkData(List<Map<String, Object>> matchData) {
        for (Map<String, Object> map : matchData) {
            if (map.get("matchingstatus") != null && (Boolean) map.get("matchingstatus") && StringUtils.isEmpty((String) map.get("msg"))) {
                try {
                    Pair<Boolean, String> res = DIIntegrationUtil.checkData(this._ctx.getApp(), (Long) this._ctx.getModel().p1, (Long) this._ctx.getBusModel().p1, (String) this._ctx.getBusModel().p2, map, this.checkListAfterMatch, this.allDim);
                    if (!(Boolean) res.p1) {
                        map.put("msg", res.p2);
                    }
                } catch (Throwable e) {
                    log.error("checkData error", e);
                    map.put("msg", map.get("msg") + e.getMessage());
                }
            }
        }

    }

    /**
     * Handles one dispatched match batch. It reloads the source, reads sendMqSizeOnece rows
     * starting at offset, and runs the same match, check and write steps as the local loop. Errors
     * are caught, so the status row is updated even on failure: FAIL with the message, otherwise
     * SUCCESS with counts and times. The starting node waits on that row.
     */
    public void dohand(int offset, String mark, int batchnumber) {
        this.primaryKey = (String) this._ctx.getCustomParam("primaryKey");
        int theDataSize = 0;
        long matchTime = 0L;
        long writeTime = 0L;
        String msg = "";
        String status = DIBatchEnum.SUCCESS.getCode();

        try {
            DataSet dataSet = this._provider.loadDataSet();
            RowMeta rowMeta = dataSet.getRowMeta();
            StdMdRow mdRow = null;
            Row row = null;
            // offset comes from getParamMap as batch number times sendMqSizeOnece. For example,
            // batch 2 with a size of 1,000,000 reads rows 2,000,000 to 2,999,999.
            DataSet range = dataSet.range(offset, this.sendMqSizeOnece);

            while (range.hasNext()) {
                row = range.next();
                ++theDataSize;
                long startTime = System.currentTimeMillis();
                mdRow = this.getStdMdRow(row, rowMeta);
                List<Map<String, Object>> matchData = this.match(this.allDim, mdRow);
                matchTime += System.currentTimeMillis() - startTime;
                this.checkData(matchData);
                startTime = System.currentTimeMillis();
                this.writeTables(matchData, mdRow);
                writeTime += System.currentTimeMillis() - startTime;
            }

            long startTime = System.currentTimeMillis();
            this.writeTablesFinal();
            writeTime += System.currentTimeMillis() - startTime;
        } catch (Throwable e) {
            msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
            // Messages longer than 1910 characters are cut to their first 1900 before being stored
            // in the status row.
            if (msg.length() > 1910) {
                msg = msg.substring(0, 1900);
            }

            status = DIBatchEnum.FAIL.getCode();
        }

        this.updateBatSql(mark, batchnumber, theDataSize, matchTime, writeTime, msg, status);
    }

    /**
     * Handles one output batch for one conversion table. It reads the rows selected by
     * buildSaveSql, turns each into a value item and passes them to the output in groups of at
     * most outputSizeOnece. Errors are caught and recorded as FAIL, as in dohand.
     */
    public void doOutput(int offset, String mark, int batchnumber, String convertTable) {
        this.primaryKey = (String) this._ctx.getCustomParam("primaryKey");
        int theDataSize = 0;
        long outPutTime = 0L;
        String msg = "";
        String status = DIBatchEnum.SUCCESS.getCode();

        try {
            BizTableRequest saveSql = this.buildSaveSql(convertTable, this.dbRoute);
            ValueList valueList = this._ctx.getValueList();
            // The context value list is shared with the output, so it is emptied before reuse and
            // after each output call.
            valueList.getValueList().clear();
            // Output offsets run one batch ahead (see batchDistribute). Batch 1 with offset
            // 1,000,000 therefore reads from row 0.
            int minSize = offset - this.sendMqSizeOnece;
            long startTime = System.currentTimeMillis();
            DataSet dataSet = DIIntegrationUtil.getDataSetByRequest(saveSql, "getSaveData");
            // buildSaveSql orders by fidnew, so every batch ranges over the same row order.
            DataSet range = dataSet.range(minSize, this.sendMqSizeOnece);

            while (range.hasNext()) {
                Row row = range.next();
                ++theDataSize;
                valueList.addValue(this.getValueItem(range, row));
                if (valueList.getValueList().size() >= this.outputSizeOnece) {
                    this._ctx.setValueList(valueList);
                    this._output.output();
                    valueList.getValueList().clear();
                }
            }

            // Sends the last partial group. An empty group still triggers one output call.
            this._ctx.setValueList(valueList);
            this._output.output();
            valueList.getValueList().clear();
            outPutTime += System.currentTimeMillis() - startTime;
        } catch (Throwable e) {
            msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
            if (msg.length() > 1910) {
                msg = msg.substring(0, 1900);
            }

            status = DIBatchEnum.FAIL.getCode();
        }

        // OLAP_TIME from the context (0 when unset) is stored as the save time. The rest of the
        // elapsed output time goes into the match-time column.
        Long oldCount = (Long) this._ctx.getCustomParam(DIContextParam.OLAP_TIME);
        if (oldCount == null) {
            oldCount = 0L;
        }

        this.updateBatSql(mark, batchnumber, theDataSize, outPutTime - oldCount, oldCount, msg, status);
    }

    /**
     * Starts from one group-mapping map plus one map per matching special mapping. Each map is
     * then expanded through simple mappings, defaults, result checks and measure filling, so one
     * source row can yield several target rows.
     */
    private List<Map<String, Object>> match(List<String> allDims, IRow row) {
        List<Map<String, Object>> mappingMap = new ArrayList<>(10);
        mappingMap.add(this.matchGroupMapping(row));
        mappingMap.addAll(this.matchSpecialMapping(row));
        List<Map<String, Object>> targets = new ArrayList<>(10);
        mappingMap.forEach((t) -> {
            targets.addAll(this.matchOtherMapping(t, allDims, row));
        });
        return targets;
    }

    /**
     * The order matters. Defaults must fill gaps before fillMatchResult flags empty targets.
     * fillMetric runs last because it reads the settled matchingstatus, and it reads and removes
     * the weight, isNegate and $metric$ keys set during matching.
     */
    protected List<Map<String, Object>> matchOtherMapping(Map<String, Object> originalMap, List<String> allDims, IRow row) {
        List<Map<String, Object>> targetMapList = this.fillSimpleMapping(originalMap, allDims, row);

        for (Map<String, Object> targetMap : targetMapList) {
            this.fillDefault(targetMap, allDims);
            this.fillMatchResult(targetMap, allDims);
            this.fillMetric(targetMap, row);
        }

        return targetMapList;
    }

    /**
     * Applies simple mappings one dimension at a time in allDims order. Each pass may multiply the
     * number of maps: two matching rows for one dimension and three for another give six maps.
     */
    protected List<Map<String, Object>> fillSimpleMapping(Map<String, Object> originalMap, List<String> allDims, IRow row) {
        List<Map<String, Object>> targetMapList = new ArrayList<>(10);
        targetMapList.add(originalMap);

        for (String dim : allDims) {
            targetMapList = this.fillSimpleMappingOneDim(targetMapList, dim, row);
        }

        return targetMapList;
    }

    /**
     * For each map still lacking this dimension's target, tries each simple mapping of the
     * dimension on a copy of the map and keeps the copies that match. When getConbineIdSet returns
     * a pair whose p1 is true, only mappings whose id is in its p2 are tried. If no copy matches
     * in this pass, the input list is returned as it was. Otherwise, maps that already held the
     * dimension, or found no match, are not carried into the result.
     */
    protected List<Map<String, Object>> fillSimpleMappingOneDim(List<Map<String, Object>> originalMapList, String dim, IRow row) {
        List<Map<String, Object>> targetMapList = new ArrayList<>(10);

        for (Map<String, Object> originalMap : originalMapList) {
            if (!originalMap.containsKey(dim.toLowerCase() + "_t") && this._ctx.getSimpleMappingByKey(dim) != null) {
                Pair<Boolean, Set<Long>> idSetRes = DIIntegrationUtil.getConbineIdSet(this._ctx, row, dim);

                for (DIMappedRow simpleRow : this._ctx.getSimpleMappingByKey(dim)) {
                    if (!(Boolean) idSetRes.p1 || ((Set) idSetRes.p2).contains(simpleRow.getId())) {
                        this.addMatchCount(dim);
                        // Working on a copy keeps a failed or partial match from leaking into the
                        // original map or into sibling copies.
                        Map<String, Object> targetMap = new HashMap<>(originalMap);
                        if (this.matchRow(row, simpleRow, targetMap)) {
                            targetMapList.add(targetMap);
                        }
                    }
                }
            }
        }

        if (targetMapList.isEmpty()) {
            targetMapList.addAll(originalMapList);
        }

        return targetMapList;
    }

    /**
     * Any target dimension still missing takes the first value of its default mapping. With no
     * default the map is marked unmatched, and fillMatchResult then adds a failure message for
     * that dimension.
     */
    protected void fillDefault(Map<String, Object> targetMap, List<String> allDims) {
        for (String dim : allDims) {
            String dimLowerTar = dim.toLowerCase() + "_t";
            if (!targetMap.containsKey(dimLowerTar)) {
                if (ObjectUtils.isEmpty(this._ctx.getDefMapping().get(dim))) {
                    targetMap.put("matchingstatus", false);
                } else {
                    String tarMem = (String) ((List) this._ctx.getDefMapping().get(dim)).get(0);
                    targetMap.put(dimLowerTar, tarMem);
                }
            }
        }

    }

    /**
     * Records a failure for each dimension whose target is empty, and for each target value
     * outside that dimension's member list in filterDimMembers. An empty list means the dimension
     * is not filtered.
     */
    protected void fillMatchResult(Map<String, Object> targetMap, List<String> allDims) {
        for (String dim : allDims) {
            String dimValue = D.s(targetMap.get(dim.toLowerCase() + "_t"));
            String msg;
            if (org.apache.commons.lang3.StringUtils.isEmpty(dimValue)) {
                msg = String.format(ResManager.loadKDString("\u76ee\u6807\u201c%s\u7ef4\u5ea6\u201d\u5339\u914d\u5931\u8d25\u3002", "EPDMDIIntegrationService_9", "epm-epml-business", new Object[0]), dim);
                this.appendErrorMsg(targetMap, msg);
            } else if (this.filterDimMembers.containsKey(dim) && !this.filterDimMembers.get(dim).isEmpty() && !this.filterDimMembers.get(dim).contains(dimValue)) {
                msg = String.format(ResManager.loadKDString("\u76ee\u6807\u201c%s\u7ef4\u5ea6\u201d\u503c\u4e0d\u5728\u8fc7\u6ee4\u6761\u4ef6\u4e2d\u3002", "AbstractDIIntegrateService_3", "epm-epml-business", new Object[0]), dim);
                this.appendErrorMsg(targetMap, msg);
            }
        }

    }

    /**
     * Marks the map unmatched and appends the message, keeping msg to at most 2000 characters by
     * dropping the tail.
     */
    private void appendErrorMsg(Map<String, Object> targetMap, String errorMsg) {
        targetMap.put("matchingstatus", false);
        String msg = (String) targetMap.getOrDefault("msg", "");
        msg = msg + errorMsg;
        targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
    }

    /**
     * Sets the amount and text measure of one target map. By default they come from singleMetric
     * and textMetric; a mapping that carried $metric$ replaces both with the value of its first
     * named column. A null or empty measure, or a zero one when isDistinguish0AndNull is off,
     * blanks the entity target and adds a message. For matched rows, the amount is then scaled and
     * maybe negated by the account mapping: 100 with weight 0.5 and isNegate true gives -50.
     */
    protected void fillMetric(Map<String, Object> targetMap, IRow row) {
        Object singleMetricVal = null;
        BigDecimal amount = null;
        singleMetricVal = row.get(this.singleMetric);
        if (singleMetricVal != null) {
            amount = singleMetricVal instanceof BigDecimal ? (BigDecimal) singleMetricVal : new BigDecimal(singleMetricVal.toString());
        }

        Object textMetricVal = null;
        String text = null;
        textMetricVal = row.get(this.textMetric);
        if (textMetricVal != null) {
            text = textMetricVal instanceof Date ? DateTimeUtils.format((Date) textMetricVal, "yyyy-MM-dd HH:mm:ss") : textMetricVal.toString();
        }

        Object metric = targetMap.get("$metric$");
        boolean isNull = false;
        boolean isZero = false;
        boolean isSpeAttr = false;
        if (metric != null && ((List) metric).size() > 0) {
            isSpeAttr = true;
            amount = null;
            text = null;
            String metricStr = (String) ((List) metric).get(0);
            Object metricO = row.get(metricStr);
            // An empty string counts as null here, while a numeric zero counts as zero.
            if (metricO == null || metricO.toString().length() == 0) {
                isNull = true;
            }

            // A value that is not numeric only logs an error. The amount stays null, but the text
            // form below is still kept.
            try {
                if (metricO != null) {
                    amount = metricO instanceof BigDecimal ? (BigDecimal) metricO : new BigDecimal(metricO.toString());
                }

                if (amount != null && (new BigDecimal(0)).compareTo(amount) == 0) {
                    isZero = true;
                }
            } catch (Throwable e) {
                log.error("(BigDecimal)metricO error:" + metricO);
            }

            if (metricO != null) {
                text = metricO instanceof Date ? DateTimeUtils.format((Date) metricO, "yyyy-MM-dd HH:mm:ss") : metricO.toString();
            }

            targetMap.remove("$metric$");
        }

        // Without a special measure or a text measure, null and zero are judged on the amount
        // alone. When a text measure is configured, a null amount does not mark the row null.
        if (!isSpeAttr && (this.textMetric == null || this.textMetric.length() == 0)) {
            if (amount == null) {
                isNull = true;
            } else if ((new BigDecimal(0)).compareTo(amount) == 0) {
                isZero = true;
            }
        }

        String msg = (String) targetMap.getOrDefault("msg", "");
        // The first Entity dimension receives the null. writeCheckTable requires every _t column
        // to be filled, so this makes it store olapstatus false, and the added msg keeps traceid
        // empty.
        Set<String> entityDim = DIIntegrationUtil.getDimenNumberByType((Long) this._ctx.getModel().p1, (Long) this._ctx.getBusModel().p1, this._ctx.getApp(), DimTypeEnum.Entity).stream().collect(Collectors.toSet());
        String curmsg;
        if (isNull) {
            targetMap.put(((String) entityDim.stream().findFirst().get()).toLowerCase() + "_t", null);
            curmsg = ResManager.loadKDString("\u5ea6\u91cf\u503c\u4e3a\u7a7a\u3002", "EPDMDIIntegrationService_10", "epm-epml-business", new Object[0]);
            msg = msg + curmsg;
            targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
        } else if (isZero && !this.isDistinguish0AndNull) {
            targetMap.put(((String) entityDim.stream().findFirst().get()).toLowerCase() + "_t", null);
            curmsg = ResManager.loadKDString("\u5ea6\u91cf\u503c\u4e3a0\u3002", "EPDMDIIntegrationService_11", "epm-epml-business", new Object[0]);
            msg = msg + curmsg;
            targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
        }

        // weight and isNegate start as 1.0 and false in the base maps, and matchRow changes them
        // only for mappings that set an account dimension.
        boolean matched = (Boolean) targetMap.get("matchingstatus");
        if (matched && amount != null) {
            Double weight = (Double) targetMap.get("weight");
            amount = amount.multiply(new BigDecimal(weight.toString()));
            amount = (Boolean) targetMap.get("isNegate") ? amount.negate() : amount;
        }

        targetMap.remove("weight");
        targetMap.remove("isNegate");
        // Stored under the _s keys, which writeCheckTable also copies into the _sum_s columns.
        targetMap.put(this.singleMetric + "_s", amount);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(this.textMetric)) {
            targetMap.put(this.textMetric + "_s", text);
        }

    }

    /**
     * Builds the base map for a row: matched, impid taken from the primary key, no negation and
     * weight 1.0. It then applies the first combined mapping that matches and stops there. If none
     * matches, the base map is still returned, and later steps fill or flag its dimensions.
     */
    private Map<String, Object> matchGroupMapping(IRow row) {
        Map<String, Object> targetMap = new HashMap<>(40);
        targetMap.put("matchingstatus", true);
        targetMap.put("impid", row.get(this.primaryKey));
        targetMap.put("isNegate", false);
        targetMap.put("weight", 1.0D);
        Pair<Boolean, Set<Long>> idSetRes = DIIntegrationUtil.getConbineIdSet(this._ctx, row, "CombMapping");

        for (DIMappedRow maprow : this.mapRowsGroup) {
            // A null pair, or one whose p1 is false, lets every combined mapping be tried;
            // otherwise only ids in its p2 are tried.
            if (idSetRes == null || !(Boolean) idSetRes.p1 || ((Set) idSetRes.p2).contains(maprow.getId())) {
                this.addMatchCount("combine");
                if (this.matchRow(row, maprow, targetMap)) {
                    break;
                }
            }
        }

        return targetMap;
    }

    /**
     * Tests one mapping against a row and, on success, writes its targets into targetMap. A null
     * or empty row value becomes "*". A concrete rule value needs a present row value that
     * DICompare.isMatch accepts. A "*" rule accepts anything and keeps the row value as starTar
     * for "*" targets. A $metric$ source only records the measure column list. Targets already in
     * the map are kept, so the first mapping to fill a dimension wins. The method returns true
     * even when it has added messages.
     */
    protected boolean matchRow(IRow r, DIMappedRow mappedRow, Map<String, Object> targetMap) {
        String starTar = "";

        for (DIMappedRowSrc src : mappedRow.getSrcMappedRow()) {
            String srcKey = src.getKey();
            if ("$metric$".equals(srcKey)) {
                targetMap.put("$metric$", src.getValue());
                continue;
            }

            Object valueObj = r.get(srcKey);
            // Dates are formatted to text before comparison, so they can be matched against text
            // rules.
            String v = valueObj == null ? "" : (valueObj instanceof Date ? DateTimeUtils.format((Date) valueObj, null, null, null) : valueObj.toString());
            if (StringUtils.isEmpty(v)) {
                v = "*";
            }

            if (!"*".equals(src.getValue().get(0)) && !"*".equals(v)) {
                if (!DICompare.isMatch(src, v)) {
                    return false;
                }
                continue;
            }

            if (!"*".equals(src.getValue().get(0)) && "*".equals(v)) {
                return false;
            }

            // Only "*" rules reach this line. When several sources use "*", the last one's value
            // is the one passed to "*" targets.
            starTar = "*".equals(v) ? "" : v;
        }

        Long mappingId = 0L;
        Long mappingDimId = 0L;

        for (DIMappedRowTar tar : mappedRow.getTarMappedRow()) {
            String dimNum = tar.getKey();
            String tarLowerNum = dimNum.toLowerCase() + "_t";
            if (targetMap.get(tarLowerNum) != null) {
                continue;
            }

            mappingId = mappedRow.getId();
            mappingDimId = mappedRow.getDimId();
            String value = tar.getValue();
            // A "*" target copies starTar. With no source value the mapping fails, adding a
            // required-value message when isMustInput says so. Otherwise, plain dimensions
            // translate the number through getTarNumberByNum, and measure-like dimensions convert
            // it to their data type.
            if ("*".equals(value)) {
                if (starTar == null || starTar.length() == 0) {
                    if (this.isMustInput(dimNum)) {
                        String msg = (String) targetMap.getOrDefault("msg", "");
                        msg = msg + String.format(ResManager.loadKDString("\u5fc5\u5f55\u503c\u201c%1$s\u201d\u4e3a\u7a7a\u3002", "EPDMDIIntegrationService_14", "epm-epml-business", new Object[0]), dimNum);
                        targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
                    }

                    return false;
                }

                if (!this.exButNotBaseSet.contains(dimNum) && !this.metricSet.contains(dimNum)) {
                    String tarNumber = DIIntegrationUtil.getTarNumberByNum(this._ctx, dimNum, starTar);
                    // An unknown member first stores "", so the dimension counts as empty. With
                    // startodefault on and a default present, the default replaces it; otherwise a
                    // not-found message is added.
                    targetMap.put(tarLowerNum, tarNumber == null ? "" : tarNumber);
                    if (tarNumber == null) {
                        if (this.starToDefault && !ObjectUtils.isEmpty(this._ctx.getDefMapping().get(dimNum))) {
                            targetMap.put(tarLowerNum, ((List) this._ctx.getDefMapping().get(dimNum)).get(0));
                        } else {
                            String msg = (String) targetMap.getOrDefault("msg", "");
                            msg = msg + String.format(ResManager.loadKDString("\u76ee\u6807\u7ef4\u5ea6\u201c%1$s\u201d\u4e0d\u5b58\u5728\u7f16\u7801\u4e3a\u201c%2$s\u201d\u7684\u6210\u5458\u3002", "EPDMDIIntegrationService_12", "epm-epml-business", new Object[0]), dimNum, starTar);
                            targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
                        }
                    }
                } else {
                    Object objValue = this.getObjectValue(dimNum, starTar);
                    targetMap.put(tarLowerNum, objValue);
                }
            } else {
                // IGNORE is still written as the target value but gets a message. writeCheckTable
                // also treats an IGNORE target like an empty one when setting olapstatus.
                if ("IGNORE".equalsIgnoreCase(value)) {
                    String msg = (String) targetMap.getOrDefault("msg", "");
                    msg = msg + String.format(ResManager.loadKDString("\u76ee\u6807\u201c%s\u7ef4\u5ea6\u201d\u6210\u5458\u4e3aIGNORE\u3002", "EPDMDIIntegrationService_13", "epm-epml-business", new Object[0]), dimNum);
                    targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
                }

                targetMap.put(tarLowerNum, value);
            }

            // Only a mapping that sets an account dimension decides the row's sign and weight.
            if (this.acctDimen.contains(dimNum)) {
                targetMap.put("isNegate", mappedRow.isNegate());
                targetMap.put("weight", mappedRow.getWeight());
            }
        }

        // mappingId stays 0 when every target was already filled, so nothing is recorded.
        // Otherwise "id-dimId" is added to the map's mappingid set for the trace table; mapping 11
        // of dimension 2 adds "11-2".
        if (mappingId != 0L) {
            Set<String> mid = (Set) targetMap.getOrDefault("mappingid", new HashSet<>());
            mid.add(mappingId + "-" + mappingDimId);
            targetMap.put("mappingid", mid);
        }

        return true;
    }

    /**
     * Converts a passed-through source value by the dimension's data type. Integer and Long are
     * parsed, number, currency and ratio become BigDecimal, datetime is parsed as a date, and any
     * other type returns the string itself. A date that cannot be parsed raises KDBizException; a
     * malformed number raises NumberFormatException. A null starTar gives null.
     */
    protected Object getObjectValue(String dimNum, String starTar) {
        BizModelErDataTypeEnum dataType = this.getDataType(dimNum);
        Object objValue = null;
        if (starTar != null) {
            if (dataType == BizModelErDataTypeEnum.INTEGER) {
                objValue = Integer.valueOf(starTar);
            } else if (dataType == BizModelErDataTypeEnum.LONG) {
                objValue = Long.valueOf(starTar);
            } else {
                BigDecimal bigDecimal;
                if (dataType != BizModelErDataTypeEnum.NUMBER && dataType != BizModelErDataTypeEnum.CURRENCY && dataType != BizModelErDataTypeEnum.RATIO) {
                    if (dataType != BizModelErDataTypeEnum.DATETIME) {
                        return starTar;
                    }

                    try {
                        objValue = DateTimeUtils.parseDate(starTar);
                    } catch (ParseException e) {
                        throw new KDBizException("parseDate error:" + starTar);
                    }
                } else {
                    bigDecimal = new BigDecimal(starTar);
                    // A zero with scale, such as "0.00", is replaced by a plain zero of scale 0.
                    if (bigDecimal.compareTo(new BigDecimal(0)) == 0) {
                        bigDecimal = new BigDecimal(0);
                    }

                    objValue = bigDecimal;
                }
            }
        }

        return objValue;
    }

    /**
     * Reads dataType from allDimAttrMap. The map must hold an entry for dimNum, or this throws
     * NullPointerException.
     */
    protected BizModelErDataTypeEnum getDataType(String dimNum) {
        Map<String, Object> attrMap = this.allDimAttrMap.get(dimNum);
        return (BizModelErDataTypeEnum) attrMap.get("dataType");
    }

    /**
     * Each special mapping that passes the id-set filter is tried on its own fresh base map, and
     * every match becomes a separate target row. This differs from combined mappings, where only
     * the first match counts.
     */
    private List<Map<String, Object>> matchSpecialMapping(IRow row) {
        List<Map<String, Object>> targets = new ArrayList<>(10);
        Pair<Boolean, Set<Long>> idSetRes = DIIntegrationUtil.getConbineIdSet(this._ctx, row, "SpecialCombMapping");

        for (DIMappedRow maprow : this.mapRowsSpecial) {
            if (idSetRes == null || !(Boolean) idSetRes.p1 || ((Set) idSetRes.p2).contains(maprow.getId())) {
                Map<String, Object> targetMap = new HashMap<>(16);
                targetMap.put("matchingstatus", true);
                targetMap.put("impid", row.get(this.primaryKey));
                targetMap.put("isNegate", false);
                targetMap.put("weight", 1.0D);
                if (this.matchRow(row, maprow, targetMap)) {
                    targets.add(targetMap);
                }
            }
        }

        return targets;
    }

    /**
     * Counts attempts per key for the log. The first call stores 0 and each later call adds one,
     * so three calls leave 2.
     */
    protected void addMatchCount(String key) {
        Integer count = this.matchMap.get(key);
        if (count == null) {
            count = 0;
        } else {
            ++count;
        }

        this.matchMap.put(key, count);
    }

    /**
     * Copies a source row into a StdMdRow keyed by lower-case field names; writeCheckTable reads
     * source dimensions from it by those names. BigDecimal-typed values are rebuilt from their
     * string form. A null or empty value is dropped, except that string fields store a single
     * space.
     */
    private StdMdRow getStdMdRow(Row row, RowMeta rowMeta) {
        StdMdRow mdRow = new StdMdRow();

        for (Field field : rowMeta.getFields()) {
            Object v = row.get(field.getName());
            if (v != null && field.getDataType() == DataType.BigDecimalType) {
                v = new BigDecimal(v.toString());
            }

            if (v != null && StringUtils.isNotEmpty(v.toString())) {
                mdRow.put(field.getName().toLowerCase(), v);
            } else if (field.getDataType() == DataType.StringType) {
                mdRow.put(field.getName().toLowerCase(), " ");
            }
        }

        return mdRow;
    }

    /**
     * Gives each target map a new global id, idnew, which becomes the check-row id and, for rows
     * without a message, the traceid. A trace row is buffered when the DInotWriteMappingTrace
     * parameter reads true, then the check-table row. Both buffers flush on reaching
     * insertSizeOnece.
     */
    private void writeTables(List<Map<String, Object>> matchDatas, StdMdRow mdRow) {
        matchDatas.forEach((d) -> {
            d.put("idnew", GlobalIdUtil.genGlobalLongId());
            if (ParamSettingServiceHelper.getBoolean(0L, "DInotWriteMappingTrace")) {
                this.writeMappingTable(d, this.executeId);
            }

            this.writeCheckTable(d, mdRow);
        });
    }

    /**
     * Flushes both buffers; called once after the row loops in resourcesFirst and dohand.
     */
    private void writeTablesFinal() {
        if (ParamSettingServiceHelper.getBoolean(0L, "DInotWriteMappingTrace")) {
            this.writeMappingTableFinal();
        }

        this.writeCheckTableFinal();
    }

    /**
     * Resolves the check table for a "year;period" key, using the cached entry when there is one.
     * Otherwise, under a lock named after the scheme id, it fetches the pair, creates the tables
     * through the source product's handler when needed, and caches the result. The lock keeps
     * concurrent writers of the same scheme from creating the same tables twice. Returns the
     * pair's p2, the element handleSums and outputData also use as the conversion table.
     */
    private String getTarTable(String key) {
        Pair<String, String> tablePair = this.levelTable.get(key);
        if (tablePair == null) {
            // 目标表不存在时加锁创建
            String[] split = key.split(";");
            DLock lock = DLock.create("createPlan." + this._ctx.getSchema().p1);
            Throwable primaryError = null;

            try {
                lock.lock();

                try {
                    Pair<Boolean, Pair<String, String>> levelTablePair = DIIntegrationUtil.getLevelTable((Long) this._ctx.getSchema().p1, split[0], split[1]);
                    // When p1 is false, the handler creates the tables described by p2 before the
                    // pair is cached.
                    if (!(Boolean) levelTablePair.p1) {
                        DIDataHandleFactory.getDataHandleService(this._ctx.getSrcProduct().getNumber()).doCreate((Pair) levelTablePair.p2, this.schemeDyn, split[0], split[1], (Long) this._ctx.getBusModel().p1, this._ctx.getApp());
                    }

                    this.levelTable.put(key, levelTablePair.p2);
                    tablePair = (Pair) levelTablePair.p2;
                    lock.unlock();
                } catch (Exception e) {
                    log.error("create table error", e);
                    throw new KDBizException(String.format(ResManager.loadKDString("\u521b\u5efa\u8868\u5931\u8d25\uff1a%s", "EPDMDIDataHandleService_1", "epm-epml-business", new Object[0]), e.getMessage()));
                } finally {
                    lock.unlock();
                }
            } catch (Throwable e) {
                primaryError = e;
                throw e;
            } finally {
                if (lock != null) {
                    if (primaryError != null) {
                        try {
                            lock.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        lock.close();
                    }
                }

            }
        }

        return (String) tablePair.p2;
    }

    /**
     * Inserts buffered trace rows into t_epdm_dimappingtrace on the epm.epdm route. The field list
     * must keep the order in which writeMappingTable builds its values.
     */
    private void writeMappingTableFinal() {
        if (this.obParamsMappingTable.size() > 0) {
            List<String> insertFields = Arrays.asList("fid", "fschemeid", "fexeid", "fmatchdataid", "fmappingid", "fyearnum", "fperiodnum");
            this.insertData(this.obParamsMappingTable, insertFields, "t_epdm_dimappingtrace", new DBRoute("epm.epdm"));
            this.obParamsMappingTable.clear();
        }

    }

    /**
     * Buffers one trace row linking the new check row (idnew) to the mappings that produced it.
     * Nothing is written when no mapping recorded a mappingid, or when the year or period target
     * is empty. Once present, mappingid is removed from the map either way. Ids are joined with
     * ";", so {"11-2","15-3"} gives "11-2;15-3" in set order.
     */
    protected void writeMappingTable(Map<String, Object> matchData, Long executeId) {
        long id = GlobalIdUtil.genGlobalLongId();
        List<String> fields = Arrays.asList("fid", "fschemeid", "fexeid", "fmatchdataid", "fmappingid", "fyearnum", "fperiodnum");
        StringBuilder sbMappingId = new StringBuilder();
        if (matchData.get("mappingid") == null) {
            return;
        }

        ((Iterable) matchData.remove("mappingid")).forEach((mappingId) -> {
            sbMappingId.append(mappingId).append(";");
        });
        List<Object> l = new ArrayList<>(fields.size());
        l.add(id);
        l.add(this._ctx.getSchema().p1);
        l.add(executeId);
        l.add(matchData.get("idnew"));
        l.add(sbMappingId.substring(0, sbMappingId.length() - 1));
        String year = (String) matchData.get(this.yearDim);
        if (StringUtils.isEmpty(year)) {
            return;
        }

        l.add(year);
        String period = (String) matchData.get(this.periodDim);
        if (StringUtils.isEmpty(period)) {
            return;
        }

        l.add(period);
        this.obParamsMappingTable.add(l.toArray());
        if (this.obParamsMappingTable.size() < this.insertSizeOnece) {
            return;
        }

        this.insertData(this.obParamsMappingTable, fields, "t_epdm_dimappingtrace", new DBRoute("epm.epdm"));
        this.obParamsMappingTable.clear();
    }

    /**
     * Reads the summed rows of one conversion table and keys each row by the concatenated string
     * values of getAllNeedTarDim, in that order. Each sum entry keeps summoney, maxtext, maxfid
     * and every m_ column. Other columns are read as target dimensions by cutting off the first
     * character and the last two, so "fentity_t" gives "entity". Once there are more than
     * insertSizeOnece keys, and again at the end, setGroupids attaches the check-row ids and
     * updateSumData writes the sums back.
     */
    protected void getSumDataSet(BizTableRequest sumSql, String convertTable) {
        Set<String> allTarDimLow = this.getAllTarDimLow();
        Map<String, Map<String, Object>> sumDataSet = new HashMap<>(16);
        DataSet dataSet = DIIntegrationUtil.getDataSetByRequest(sumSql, "getSumDataSet");
        StringBuilder sb = new StringBuilder();

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, String> tempSumMap = new HashMap<>();
            Map<String, Object> sumMap = new HashMap<>();

            for (Field field : dataSet.getRowMeta().getFields()) {
                String name = field.getAlias();
                if ("summoney".equalsIgnoreCase(name)) {
                    sumMap.put("summoney", row.getBigDecimal(name));
                } else if ("maxtext".equalsIgnoreCase(name)) {
                    sumMap.put("maxtext", row.get(name));
                } else if (name.toLowerCase().startsWith("m_")) {
                    Object mvalue = row.get(name);
                    if (mvalue instanceof BigDecimal) {
                        BigDecimal mvalue1 = (BigDecimal) mvalue;
                        // A numeric zero is replaced by a plain zero, dropping any scale such as
                        // 0.000, as getObjectValue does.
                        if (mvalue1.compareTo(new BigDecimal(0)) == 0) {
                            mvalue = new BigDecimal(0);
                        }
                    }

                    sumMap.put(name.toLowerCase(), mvalue);
                } else if ("maxfid".equalsIgnoreCase(name)) {
                    sumMap.put("maxfid", row.getLong(name));
                } else {
                    String fieldName = name.substring(1, name.length() - 2).toLowerCase();
                    if (allTarDimLow.contains(fieldName)) {
                        tempSumMap.put(fieldName.toLowerCase(), this.turnStringValue(row.get(name)));
                    }
                }
            }

            List<String> allNeedTarDim = this.getAllNeedTarDim();

            for (String dim : allNeedTarDim) {
                // A missing value appends "null", exactly as in setGroupids, so both sides build
                // equal keys.
                sb.append(tempSumMap.get(dim.toLowerCase()));
            }

            sumDataSet.put(sb.toString(), sumMap);
            sb.setLength(0);
            if (sumDataSet.size() > this.insertSizeOnece) {
                BizTableRequest dataSql = this.buildDataSql(convertTable);
                this.setGroupids(sumDataSet, dataSql);
                this.updateSumData(sumDataSet, convertTable);
                sumDataSet.clear();
            }
        }

        if (sumDataSet.size() > 0) {
            BizTableRequest dataSql = this.buildDataSql(convertTable);
            this.setGroupids(sumDataSet, dataSql);
            this.updateSumData(sumDataSet, convertTable);
            sumDataSet.clear();
        }

    }

    /**
     * Gives the string form used in group keys. BigDecimal drops trailing zeros, so 100.00 gives
     * "100" and 1.50 gives "1.5"; values read with different scales still produce the same key in
     * getSumDataSet and setGroupids.
     */
    private String turnStringValue(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof String) {
            return (String) o;
        } else if (o instanceof BigDecimal) {
            return ((BigDecimal) o).stripTrailingZeros().toPlainString();
        } else if (o instanceof Double) {
            return ((Double) o).toString();
        } else if (o instanceof Integer) {
            return ((Integer) o).toString();
        } else if (o instanceof Long) {
            return ((Long) o).toString();
        } else if (o instanceof Date) {
            return DateTimeUtils.format((Date) o);
        } else {
            return o.toString();
        }
    }

    /**
     * Scans all matched check rows of this execution and rebuilds each row's key with the same
     * dimensions and string conversion as getSumDataSet. It then appends the row's fidnew plus ","
     * to the groupids builder of the matching sum entry, giving for example "101,102,". Rows whose
     * key is not in dataMap are skipped, so each flush touches only the groups it holds.
     */
    protected void setGroupids(Map<String, Map<String, Object>> dataMap, BizTableRequest dataSql) {
        Set<String> allTarDimLow = this.getAllTarDimLow();
        DataSet dataSet = DIIntegrationUtil.getDataSetByRequest(dataSql, "setGroupids");
        StringBuilder sb = new StringBuilder();

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, String> tempSumMap = new HashMap<>();
            Long idnew = 0L;

            for (Field field : dataSet.getRowMeta().getFields()) {
                if ("fidnew".equalsIgnoreCase(field.getName())) {
                    // fidnew is the check-row id; other columns are cut down to dimension names
                    // the same way as in getSumDataSet.
                    idnew = (Long) row.get(field.getName());
                } else {
                    String fieldName = field.getName().substring(1, field.getName().length() - 2).toLowerCase();
                    if (allTarDimLow.contains(fieldName)) {
                        tempSumMap.put(fieldName.toLowerCase(), this.turnStringValue(row.get(field.getName())));
                    }
                }
            }

            List<String> allNeedTarDim = this.getAllNeedTarDim();

            for (String dim : allNeedTarDim) {
                sb.append(tempSumMap.get(dim.toLowerCase()));
            }

            String key = sb.toString();
            sb.setLength(0);
            if (dataMap.containsKey(key)) {
                Map<String, Object> keymap = dataMap.get(key);
                StringBuilder groupids = (StringBuilder) keymap.get("groupids");
                if (groupids == null) {
                    groupids = new StringBuilder(16);
                    keymap.put("groupids", groupids);
                }

                groupids.append(idnew).append(",");
            }
        }
    }

    /**
     * Lists the check-table columns without their "f" prefix. They are the target dimensions, the
     * fixed status fields, each configured measure with its _sum copy, then traceid and
     * olapstatus. olapstatus must stay last, because writeCheckTable sets the last value by index.
     * Source dimensions and _sys_primary are appended after these columns.
     */
    protected List<String> getCheckTableField() {
        List<String> fields = new ArrayList<>(20);
        this.allDim.forEach((dim) -> {
            fields.add(dim.toLowerCase() + "_t");
        });
        fields.add("idnew");
        fields.add("impid");
        fields.add("matchingstatus");
        fields.add("msg");
        fields.add("executeid");
        if (StringUtils.isNotEmpty(this.singleMetric)) {
            fields.add(this.singleMetric + "_s");
            fields.add(this.singleMetric + "_sum" + "_s");
        }

        if (StringUtils.isNotEmpty(this.textMetric)) {
            fields.add(this.textMetric + "_s");
            fields.add(this.textMetric + "_sum" + "_s");
        }

        fields.add("traceid");
        fields.add("olapstatus");
        return fields;
    }

    /**
     * Turns one target map into a row for the check table of its year and period. Values follow
     * checkTableFields, then the source dimension values in getAllSrcDim order, matching
     * getCheckTableInsertFields. With an app set, a row lacking year or period is not written, and
     * a notice goes into the log text. Without an app, default year and period strings pick the
     * table.
     */
    private void writeCheckTable(Map<String, Object> matchData, StdMdRow mdRow) {
        List<String> fields = this.checkTableFields;
        int idx_olap = fields.size() - 1;
        List<String> allSrcDims = new ArrayList<>(this._ctx.getAllSrcDim());
        Recorder<Boolean> need = new Recorder(true);
        matchData.put("executeid", this.executeId);
        matchData.put("olapstatus", null);
        // The _sum_s columns start out equal to the row's own measure values.
        matchData.put((this.singleMetric + "_sum" + "_s").toLowerCase(), matchData.get(this.singleMetric + "_s"));
        matchData.put((this.textMetric + "_sum" + "_s").toLowerCase(), matchData.get(this.textMetric + "_s"));
        // traceid equals idnew only when D.x on matchingstatus holds and msg is absent.
        // buildSaveSql and getSaveCount select rows where fidnew = ftraceid, so other rows do not
        // reach output.
        if (D.x(matchData.get("matchingstatus")) && matchData.get("msg") == null) {
            matchData.put("traceid", matchData.get("idnew"));
        } else {
            matchData.put("traceid", null);
        }

        List<Object> l = new ArrayList<>(fields.size() * 2);
        String year = D.s(matchData.get(this.yearDim));
        String period = D.s(matchData.get(this.periodDim));

        for (String f : fields) {
            Object obj = matchData.get(f);
            l.add(obj);
            // olapstatus turns false when any _t column is empty or IGNORE, or when D.x on
            // matchingstatus is false for the row.
            if ((ObjectUtils.isEmpty(obj) || "IGNORE".equalsIgnoreCase(D.s(obj))) && f.endsWith("_t") || !D.x(matchData.get("matchingstatus"))) {
                need.setRecord(false);
            }
        }

        // The last slot, olapstatus, receives the computed flag in place of the null placeholder.
        l.set(idx_olap, need.getRecord());
        allSrcDims.forEach((f) -> {
            l.add(mdRow.get(f.toLowerCase()));
        });
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(this._ctx.getApp())) {
            if (org.apache.commons.lang3.StringUtils.isEmpty(year) || org.apache.commons.lang3.StringUtils.isEmpty(period)) {
                this.writeYearPeriodErrLog();
                return;
            }
        } else {
            year = DIIntegrationUtil.getDefaultYearString();
            period = DIIntegrationUtil.getDefaultPeriodString();
        }

        // When isCkDataBase is set, the row's idnew is also written as _sys_primary, matching the
        // extra insert field.
        if (this.isCkDataBase) {
            l.add(matchData.get("idnew"));
        }

        List<Object[]> obParamsCheckTable = this.obParamsCheckTableMap.computeIfAbsent(year + ";" + period, (e) -> {
            return new ArrayList<>();
        });
        obParamsCheckTable.add(l.toArray());
        // The threshold counts buffered rows across all year;period groups, so 30,000 and 20,000
        // rows in two groups trigger a flush at 50,000.
        if (this.getobParamsCheckTableMapSize(this.obParamsCheckTableMap) < this.insertSizeOnece) {
            return;
        }

        this.writeCheckTableFinal();
    }

    /**
     * Inserts each group's rows into the table that getTarTable resolves for the group's key,
     * creating the table if needed. It then empties the group lists, leaving their keys in the
     * map.
     */
    private void writeCheckTableFinal() {
        if (this.getobParamsCheckTableMapSize(this.obParamsCheckTableMap) > 0) {
            List<String> insertFields = this.getCheckTableInsertFields();

            for (Map.Entry<String, List<Object[]>> map : this.obParamsCheckTableMap.entrySet()) {
                List<Object[]> obParamsCheckTable = map.getValue();
                String table = this.getTarTable(map.getKey());
                this.insertData(obParamsCheckTable, insertFields, table, this.dbRoute);
                obParamsCheckTable.clear();
            }

        }
    }

    /**
     * Builds the insert column names: checkTableFields, then source dimensions with "_s", then
     * _sys_primary when isCkDataBase is set, each prefixed with "f" ("period_t" becomes
     * "fperiod_t"). The order must match the values writeCheckTable builds.
     */
    private List<String> getCheckTableInsertFields() {
        List<String> fields = Lists.newArrayList(this.checkTableFields);
        List<String> allSrcDims = new ArrayList<>(this._ctx.getAllSrcDim());
        fields.addAll(allSrcDims.stream().map((dim) -> {
            return dim.toLowerCase() + "_s";
        }).collect(Collectors.toList()));
        if (this.isCkDataBase) {
            fields.add("_sys_primary");
        }

        List<String> insertFields = new ArrayList<>(fields.size());
        fields.forEach((f) -> {
            insertFields.add("f" + f);
        });
        return insertFields;
    }

    /**
     * Adds the year and period notice to spendTimeMessage once, however many rows lack a year or
     * period.
     */
    public void writeYearPeriodErrLog() {
        String yearErrorLog = ResManager.loadKDString("\u591a\u7ef4\u8f6c\u6362\u8868\u662f\u6309\u8d22\u5e74\u3001\u671f\u95f4\u8fdb\u884c\u5206\u8868\uff0c\u8d22\u5e74\u3001\u671f\u95f4\u65e0\u6cd5\u5339\u914d\u76ee\u6807\u7ef4\u5ea6\uff0c\u6570\u636e\u65e0\u6cd5\u8fdb\u5165\u8f6c\u6362\u8868\u3002\n", "AbstractDIIntegrateService_2", "epm-epml-business", new Object[0]);
        String outputSpend = this._ctx.getCustomParam("spendTimeMessage") == null ? "" : (String) this._ctx.getCustomParam("spendTimeMessage");
        if (!outputSpend.contains(yearErrorLog)) {
            outputSpend = outputSpend + yearErrorLog;
            this._ctx.putCustomParam("spendTimeMessage", outputSpend);
        }

    }

    /**
     * Total number of buffered rows across all groups.
     */
    private int getobParamsCheckTableMapSize(Map<String, List<Object[]>> obParamsCheckTableMap) {
        int size = 0;

        for (List<Object[]> obParamsCheckTable : obParamsCheckTableMap.values()) {
            size += obParamsCheckTable.size();
        }

        return size;
    }

    /**
     * Reloads levelTable for the scheme, replacing the cache built while writing, then sums each
     * conversion table, taken as the pair's p2.
     */
    protected void handleSums() {
        this.levelTable = DIIntegrationUtil.getLevelTable((Long) this._ctx.getSchema().p1);

        for (Map.Entry<String, Pair<String, String>> map : this.levelTable.entrySet()) {
            String convertTable = (String) map.getValue().p2;
            BizTableRequest sumSql = this.buildSumSql(convertTable);
            this.getSumDataSet(sumSql, convertTable);
        }

    }

    /**
     * By default returns an empty value item. doOutput passes each row here to build what the
     * output receives.
     */
    protected IValueItem getValueItem(DataSet dataSet, Row row) {
        return new ValueItem();
    }

    /**
     * By default returns no request. handleSums passes the result to getSumDataSet.
     */
    protected BizTableRequest buildSumSql(String convertTable) {
        return null;
    }

    /**
     * The default empty set makes getSumDataSet and setGroupids skip every dimension column.
     */
    protected Set<String> getAllTarDimLow() {
        return new HashSet<>(16);
    }

    /**
     * The default empty list gives every row the same empty group key in getSumDataSet and
     * setGroupids.
     */
    protected List<String> getAllNeedTarDim() {
        return new ArrayList<>(16);
    }

    /**
     * Defaults to false, so a "*" target with no source value fails the mapping without a
     * required-value message.
     */
    protected boolean isMustInput(String dim) {
        return false;
    }

    /**
     * By default produces no statements, so updateSumData writes nothing.
     */
    protected List<Pair<String, Object[]>> buildUpdateSql(Map<String, Object> value, String convertTable) {
        return new ArrayList<>(16);
    }

    /**
     * Selects every target dimension column and fidnew of matched rows for this execution. The
     * page size of Integer.MAX_VALUE lets setGroupids read all rows in one request.
     */
    protected BizTableRequest buildDataSql(String convertTable) {
        BizTableRequest tableRequest = new BizTableRequest(convertTable, this.dbRoute.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
        Set<String> allTarDim = this._ctx.getAllTarDim();

        for (String dim : allTarDim) {
            String field = "f" + dim + "_t";
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field.toLowerCase(), field.toLowerCase());
            selects.add(selectField);
        }

        BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField("fidnew", "fidnew");
        selects.add(selectField);
        List<QFilter> filters = new ArrayList<>(16);
        QFilter filter = new QFilter("fexecuteid", "=", this.executeId);
        QFilter filter1 = new QFilter("fmatchingstatus", "=", '1');
        filters.add(filter);
        filters.add(filter1);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        tableRequest.getPager().setPageSize(2147483647);
        return tableRequest;
    }

    /**
     * Runs the update statements for each group, then removes the entry, so the map is empty on
     * normal return. SQL text is lower-cased before execution.
     */
    protected void updateSumData(Map<String, Map<String, Object>> dataSet, String convertTable) {
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = dataSet.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            Map<String, Object> value = next.getValue();
            List<Pair<String, Object[]>> updateSql = this.buildUpdateSql(value, convertTable);

            for (Pair<String, Object[]> sql : updateSql) {
                DB.execute(this.dbRoute, ((String) sql.p1).toLowerCase(), (Object[]) sql.p2);
            }

            iterator.remove();
        }

    }

    /**
     * Dispatches output batches for each conversion table under one shared mark, with the table's
     * level key appended. It then waits for all of them and stores the total rows output in
     * INSERTOLAP_COUNT. The starting node outputs nothing itself, since batchDistribute sends
     * every output chunk as a message.
     */
    protected void outputData() {
        String mark = UUID.randomUUID().toString();

        for (Map.Entry<String, Pair<String, String>> map : this.levelTable.entrySet()) {
            String convertTable = (String) map.getValue().p2;
            int size = this.getSaveCount(convertTable);
            this.batchDistribute(mark, size, this.sendMqSizeOnece, this.BATCHTYPE_OUTPUT, convertTable, map.getKey());
        }

        Integer[] dataResArr = this.getDataResArr(mark, this.BATCHTYPE_OUTPUT);
        this._ctx.putCustomParam(DIContextParam.INSERTOLAP_COUNT, dataResArr[0]);
    }

    /**
     * Counts the rows doOutput will read: those for this execution that are matched and have
     * fidnew equal to ftraceid.
     */
    private int getSaveCount(String convertTable) {
        BizTableRequest tableRequest = new BizTableRequest(convertTable, this.dbRoute.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>();
        BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField("fidnew", "fidnew");
        selects.add(selectField);
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("fexecuteid", "=", this.executeId);
        QFilter filter1 = new QFilter("fmatchingstatus", "=", "1");
        QFilter filter2 = QFilter.of("fidnew = ftraceid", new Object[0]);
        filters.add(filter);
        filters.add(filter1);
        filters.add(filter2);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        return DIIntegrationUtil.getCountByRequest(tableRequest);
    }

    /**
     * Clears the target data range before output. Each special dimension from getSpecialDimMembers
     * gets ONLY scopes for its listed members, which replace the configured clean scope for that
     * dimension. A dimension with an empty list keeps its configured scope, if it has one. Ignored
     * dimensions are dropped, and the app service named by appNumber (or else the run's app) does
     * the clearing. The scope text and any errors are stored in clearDataScope whether clearing
     * succeeds or not; a failed result throws.
     */
    protected void clearData() {
        CleanDataContext cleanDataContext = this.loadDataCleanContext();
        if (cleanDataContext != null) {
            Map<String, List<String>> specialDimMembers = this.getSpecialDimMembers();
            Map<String, List<MemberScope>> dimMemScopes = cleanDataContext.getDimMemScopes();
            Map<String, List<MemberScope>> cleanDimMemScopes = cleanDataContext.getCleanDimMemScopes();

            for (Map.Entry<String, List<String>> entry : specialDimMembers.entrySet()) {
                List<MemberScope> memberScopes = new ArrayList<>(16);

                for (String member : entry.getValue()) {
                    // Members are given by number only, with id -1.
                    MemberScope memberScope = MemberScope.of(-1L, member, RangeEnum.ONLY.getIndex(), true);
                    memberScopes.add(memberScope);
                }

                if (!memberScopes.isEmpty()) {
                    cleanDimMemScopes.remove(entry.getKey());
                }

                dimMemScopes.put(entry.getKey(), memberScopes);
            }

            // Applied after the loop, so configured scopes win for every dimension except those
            // removed above.
            dimMemScopes.putAll(cleanDimMemScopes);
            // Dimensions listed as ignored, such as measures added by loaBcmCleanDataContext, are
            // left out of the clearing scope.
            cleanDataContext.getIgnoreDimFields().forEach(dimMemScopes::remove);
            cleanDimMemScopes.clear();
            QFilter qFilter = cleanDataContext.getQFilter();
            String errorSign = ResManager.loadKDString("\u6e05\u6570\u9519\u8bef\uff1a", "AbstractDIIntegrateService_1", "epm-epml-business", new Object[0]);
            String errorStr = String.format(ResManager.loadKDString("\u6e05\u6570\u8303\u56f4\u4e2d\u7ec4\u5408\u4e3a\uff1a%1$s ;\u6307\u5b9a\u8303\u56f4\u4e3a\uff1a%2$s\u3002", "EPDMDIIntegrationUtil_0", "epm-epml-business", new Object[0]), JSON.toJSONString(dimMemScopes), qFilter == null ? "" : qFilter.toString());

            try {
                String appNumber = (String) cleanDataContext.getCustomParams().get("appNumber");
                if (appNumber == null) {
                    appNumber = this._ctx.getApp();
                }

                EpbsOperationResult<Map<String, String>> result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(appNumber)).clearModelData(cleanDataContext);
                Map<String, String> errorMap = (Map) result.getData();
                if (errorMap != null && !errorMap.isEmpty()) {
                    errorStr = errorStr + errorSign + errorMap;
                }

                if (!result.isSuccess()) {
                    throw new KDBizException(result.getMsg());
                }
            } catch (Exception e) {
                errorStr = errorStr + errorSign + e.getMessage();
                throw e;
            } finally {
                // Runs in finally, so the scope text with any error reaches the context even when
                // clearing throws.
                this._ctx.putCustomParam("clearDataScope", errorStr);
            }
        }

    }

    /**
     * Picks the clear-range source by app. CM uses loaBcmCleanDataContext, BGMD uses
     * loaEbOrBcmCleanDataContext, and EMR or an empty app uses loaEmrCleanDataContext. Any other
     * app gets null, so nothing is cleared.
     */
    protected CleanDataContext loadDataCleanContext() {
        CleanDataContext context = null;
        if (AppTypeEnum.CM.getAppNum().equals(this._ctx.getApp())) {
            context = this.loaBcmCleanDataContext();
        } else if (!AppTypeEnum.EMR.getAppNum().equals(this._ctx.getApp()) && !org.apache.commons.lang3.StringUtils.isEmpty(this._ctx.getApp())) {
            if (AppTypeEnum.BGMD.getAppNum().equals(this._ctx.getApp())) {
                context = this.loaEbOrBcmCleanDataContext();
            }
        } else {
            context = this.loaEmrCleanDataContext();
        }

        return context;
    }

    /**
     * Looks up the task by scheme number and builds a context only for replace-import tasks with a
     * non-empty clearrangevalue. The value is parsed as a list of Item, and each item's ranges,
     * cast to MemberRange, become member scopes under the item number. An item without ranges adds
     * nothing. A parse or cast failure raises KDBizException naming the scheme.
     */
    private CleanDataContext loaEbOrBcmCleanDataContext() {
        CleanDataContext context = null;
        String schemaNumber = (String) this._ctx.getSchema().p2;
        DynamicObject taskObj = QueryServiceHelper.queryOne("epdm_etl_task", "clearrangevalue,importmode", (new QFilter("number", "=", schemaNumber)).toArray());
        if (taskObj != null && ISImpModeEnum.REPLACEIMPORT.getCode().equals(taskObj.getString("importmode"))) {
            String clearRangeValue = taskObj.getString("clearrangevalue");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(clearRangeValue)) {
                try {
                    List<Item> itemList = (List) ObjectSerialUtil.parseObject4Nested(clearRangeValue, List.class, new Class[]{Item.class});
                    context = new CleanDataContext((Long) this._ctx.getModel().p1, (Long) this._ctx.getBusModel().p1);

                    for (Item item : itemList) {
                        List<Range> valList = item.getValList();
                        if (valList != null) {
                            List<MemberScope> memberScopes = new ArrayList<>(valList.size());

                            for (Range range : valList) {
                                MemberRange member = (MemberRange) range;
                                MemberScope memberScope = MemberScope.of(IDUtils.toLong(member.getMemberId()), member.getMemberNumber(), member.getScope(), member.isMember());
                                memberScopes.add(memberScope);
                            }

                            context.getCleanDimMemScopes().put(item.getNumber(), memberScopes);
                        }
                    }
                } catch (Exception e) {
                    log.error("\u89e3\u6790\u6570\u636e\u6e05\u7406\u8303\u56f4\u51fa\u9519" + schemaNumber, e);
                    throw new KDBizException(ResManager.loadKDString("\u89e3\u6790\u6570\u636e\u6e05\u7406\u8303\u56f4\u51fa\u9519", "AbstractDIIntegrateService_4", "epm-epml-business", new Object[0]) + schemaNumber);
                }
            }
        }

        return context;
    }

    /**
     * Falls back to the scheme's replace-import range when the task gives none. Measure dimensions
     * in metricSet are added to the ignored fields, so clearData leaves them out of the scope.
     */
    private CleanDataContext loaBcmCleanDataContext() {
        CleanDataContext context = this.loaEbOrBcmCleanDataContext();
        if (context == null) {
            Long replaceImportMode = DIIntegrationUtil.getReplaceImportMode((Long) this._ctx.getSchema().p1);
            if (!Objects.isNull(replaceImportMode)) {
                context = new CleanDataContext((Long) this._ctx.getModel().p1, (Long) this._ctx.getBusModel().p1);
                Map<String, List<MemberScope>> otherDimMemberRange = DIIntegrationUtil.selOtherDimMemberRange(replaceImportMode);
                context.getCleanDimMemScopes().putAll(otherDimMemberRange);
            }
        }

        if (context != null) {
            context.getIgnoreDimFields().addAll(this.metricSet);
        }

        return context;
    }

    /**
     * Builds an EMR context when the task is a replace import or has preclear on, its target data
     * model resolves, and clearrangevalue is non-empty. NORMAL dimensions with members become
     * member scopes; other dimensions become filters joined with AND. A context is created only
     * when something was collected, and appNumber makes clearData call the EMR service. Parse
     * failures are only logged, which leaves no context and skips clearing.
     */
    private CleanDataContext loaEmrCleanDataContext() {
        CleanDataContext context = null;
        String schemaNumber = (String) this._ctx.getSchema().p2;
        DynamicObject taskObj = QueryServiceHelper.queryOne("epdm_etl_task", "clearrangevalue,datamodetar,importmode,preclear", (new QFilter("number", "=", schemaNumber)).toArray());
        if (taskObj != null && (ISImpModeEnum.REPLACEIMPORT.getCode().equals(taskObj.getString("importmode")) || taskObj.getBoolean("preclear"))) {
            Long dataModelId = taskObj.getLong("datamodetar");
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel(dataModelId);
            if (mdModel != null) {
                String clearRangeValue = taskObj.getString("clearrangevalue");
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(clearRangeValue)) {
                    try {
                        List<RuleScopeDim> ruleScopeDims = JSONUtils.parseArray(clearRangeValue, RuleScopeDim.class);
                        EpbsModelCache modelCache = ModelCacheHelper.get(mdModel.getModelId());
                        BizModelBean bizModel = modelCache.getBizModelById(mdModel.getBusModelId());
                        if (bizModel != null && ruleScopeDims != null) {
                            List<QFilter> filters = new ArrayList<>();
                            Map<String, List<MemberScope>> dimMemberRange = new HashMap<>(16);

                            for (RuleScopeDim ruleScopeDim : ruleScopeDims) {
                                String fieldNumber = ruleScopeDim.getNumber();
                                IBizModelDim bizModelDim = (IBizModelDim) bizModel.getBizModelDimMap().get(fieldNumber);
                                if (bizModelDim != null) {
                                    if (bizModelDim.getMdDimType() == MDDimTypeEnum.NORMAL) {
                                        List<RuleMember> members = ruleScopeDim.getMembers();
                                        if (members != null && !members.isEmpty()) {
                                            List<MemberScope> memberScopes = new ArrayList<>(16);

                                            for (RuleMember member : members) {
                                                // A range that is not an integer string throws here,
                                                // and the outer catch then turns the whole scope
                                                // into no context.
                                                MemberScope memberScope = MemberScope.of(IDUtils.toLong(member.getId()), member.getNumber(), Integer.parseInt(member.getRange()), true);
                                                memberScopes.add(memberScope);
                                            }

                                            dimMemberRange.put(bizModelDim.getNumber(), memberScopes);
                                        }
                                    } else {
                                        QFilter qFilter = RuleUtil.buildFilter(bizModelDim, ruleScopeDim, true);
                                        if (qFilter != null) {
                                            filters.add(qFilter);
                                        }
                                    }
                                }
                            }

                            if (!filters.isEmpty() || !dimMemberRange.isEmpty()) {
                                context = new CleanDataContext(mdModel.getModelId(), mdModel.getBusModelId());
                                if (!dimMemberRange.isEmpty()) {
                                    context.getCleanDimMemScopes().putAll(dimMemberRange);
                                }

                                if (!filters.isEmpty()) {
                                    // The first filter is the seed, and the rest are ANDed onto it
                                    // in list order.
                                    QFilter filter = filters.remove(0);

                                    for (QFilter _filter : filters) {
                                        filter = filter.and(_filter);
                                    }

                                    context.setQFilter(filter);
                                }

                                context.getCustomParams().put("appNumber", AppTypeEnum.EMR.getAppNum());
                            }
                        }
                    } catch (Exception e) {
                        log.error("\u89e3\u6790\u6570\u636e\u6e05\u7406\u8303\u56f4\u51fa\u9519" + schemaNumber, e);
                    }
                }
            }
        }

        return context;
    }

    /**
     * Merges org, year, period and other target filters from the context. A later map replaces an
     * earlier one for the same key.
     */
    private Map<String, List<String>> getSpecialDimMembers() {
        Map<String, List<String>> specialDimMembers = new HashMap<>(16);
        specialDimMembers.putAll(this._ctx.getOrg());
        specialDimMembers.putAll(this._ctx.getFy());
        specialDimMembers.putAll(this._ctx.getPeriod());
        specialDimMembers.putAll(this._ctx.getOtherTarDim());
        return specialDimMembers;
    }

    /**
     * Selects the summed measure columns, every target dimension and fidnew of this execution's
     * rows that are matched and have fidnew equal to ftraceid. Ordering by fidnew lets the range
     * offsets in doOutput address the same rows in every batch.
     */
    protected BizTableRequest buildSaveSql(String convertTable, DBRoute dbRoute) {
        BizTableRequest tableRequest = new BizTableRequest(convertTable, dbRoute.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
        String field;
        BizDataModelRequest.SelectField selectField;
        if (StringUtils.isNotEmpty(this.singleMetric)) {
            field = "f" + this.singleMetric + "_sum" + "_s";
            selectField = new BizDataModelRequest.SelectField(field.toLowerCase(), field.toLowerCase());
            selects.add(selectField);
        }

        if (StringUtils.isNotEmpty(this.textMetric)) {
            field = "f" + this.textMetric + "_sum" + "_s";
            selectField = new BizDataModelRequest.SelectField(field.toLowerCase(), field.toLowerCase());
            selects.add(selectField);
        }

        Set<String> allTarDim = this._ctx.getAllTarDim();

        for (String dim : allTarDim) {
            String dimField = "f" + dim + "_t";
            BizDataModelRequest.SelectField dimSelectField = new BizDataModelRequest.SelectField(dimField.toLowerCase(), dimField.toLowerCase());
            selects.add(dimSelectField);
        }

        BizDataModelRequest.SelectField idSelectField = new BizDataModelRequest.SelectField("fidnew", "fidnew");
        selects.add(idSelectField);
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("fexecuteid", "=", this.executeId);
        QFilter filter1 = new QFilter("fmatchingstatus", "=", '1');
        QFilter filter2 = QFilter.of("fidnew = ftraceid", new Object[0]);
        filters.add(filter);
        filters.add(filter1);
        filters.add(filter2);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        tableRequest.setOrderBy("fidnew");
        tableRequest.getPager().setPageSize(2147483647);
        return tableRequest;
    }

    /**
     * Validates the provider and output, imports the source data for this execution, then sets
     * spendTimeMessage to the filter text. resourcesFirst calls this before getDataCount.
     */
    protected void beforeExecute() {
        this.check();
        DIImportDataFactory.getImportDataService(this._ctx.getSrcProduct().getNumber()).importData(this._ctx.getApp(), (Long) this._ctx.getSchema().p1, this.executeId, (Long) this._ctx.getModel().p1);
        this.writeFilterLog2Ctx();
    }

    protected IDIDataProvider<IDataSet<IRow>> getDataProvider() {
        return new DIDataProvider(this._ctx);
    }

    /**
     * Runs after outputData in resourcesFirst; it empties the context mappings and value list.
     */
    protected void afterExecute() {
        this.releaseSpace();
    }

    private void releaseSpace() {
        this._ctx.clearAllMapping();
        this._ctx.setValueList(null);
    }

    /**
     * Replaces the output chosen by getOutput in the constructor; check runs later, in
     * beforeExecute, and needs a non-null output.
     */
    public void setOutput(DIIOutput output) {
        this._output = output;
    }

    protected abstract DIIOutput getOutput();

    /**
     * Requires a non-null provider and output, which the constructor sets and setOutput can
     * replace.
     */
    protected void check() {
        if (this._provider == null) {
            throw new InValidateParamIntegrateException("integrate provider is null");
        } else if (this._output == null) {
            throw new InValidateParamIntegrateException("integrate output is null");
        }
    }

    /**
     * Appends the time since the previous reset and restarts the watch, so each message covers
     * only its own step.
     */
    public void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message) {
        sw.split();
        sb.append(message).append(sw.toSplitString()).append(';');
        sw.reset();
        sw.start();
    }

    /**
     * Replaces spendTimeMessage with the filter text rather than appending, so later timing text
     * follows it.
     */
    protected void writeFilterLog2Ctx() {
        String log = String.format(ResManager.loadKDString("\u8fc7\u6ee4\u6761\u4ef6\u4e3a\uff1a%s\n", "EPDMAbstractDIIntegrateService_0", "epm-epml-business", new Object[0]), this._ctx.getBatNo());
        this._ctx.putCustomParam("spendTimeMessage", log);
    }


    /**
     * Builds one parameterized insert; for example, fields fid,fexeid give "insert into
     * T(fid,fexeid) values(?,?)". It hands the rows to BatchProcessHelper.batchHandle, whose
     * function runs DB.executeBatch on each list of rows it receives. An empty list does nothing.
     * Each row array must follow fieldList order.
     */
    public void insertData(List<Object[]> obParams, List<String> fieldList, String table, DBRoute dbRouteCur) {
        if (!obParams.isEmpty()) {
            String fields = org.apache.commons.lang3.StringUtils.join(fieldList.toArray(), ",");
            StringBuilder fieldsInx = new StringBuilder();
            int size = fieldList.size();

            for (int i = 0; i < size; ++i) {
                String commaCont = i == size - 1 ? "" : ",";
                fieldsInx.append("?").append(commaCont);
            }

            String insertSql = "insert into " + table + "(" + fields + ") values(" + fieldsInx + ")";
            Function<List<Object[]>, List<Integer>> processFunction = (k) -> {
                int[] result = DB.executeBatch(dbRouteCur, insertSql, k);
                return IntStream.of(result).boxed().collect(Collectors.toList());
            };
            BatchProcessHelper.batchHandle(obParams, 10000, 5000, processFunction, 0, BatchProcessHelper.Scene.IO);
        }
    }


    /**
     * Counts rows of the import table whose fbatchno equals the context batch number. This count
     * sets how many match batches resourcesFirst dispatches.
     */
    protected Integer getDataCount() {
        BizTableRequest tableRequest = new BizTableRequest(this.importTable, this.dbRoute.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>();
        String primaryKey = (String) this._ctx.getCustomParam("primaryKey");
        BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(primaryKey.toLowerCase(), primaryKey.toLowerCase());
        selects.add(selectField);
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("fbatchno", "=", this._ctx.getBatNo());
        filters.add(filter);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        return DIIntegrationUtil.getCountByRequest(tableRequest);
    }

    /**
     * A parameter that is empty or negative gives defaultSize: "20000" gives 20000, while "-1"
     * gives the default. A non-numeric value throws NumberFormatException.
     */
    private int getConfigSize(String configNumber, int defaultSize) {
        String configSize = ParamSettingServiceHelper.getString(0L, configNumber);
        return !org.apache.commons.lang3.StringUtils.isEmpty(configSize) && Integer.parseInt(configSize) >= 0 ? Integer.parseInt(configSize) : defaultSize;
    }

    /**
     * Splits size rows into chunks of sizeOnece and saves a START status row for each dispatched
     * chunk, then publishes one message per chunk. For matching, 2,500,000 rows at 1,000,000 give
     * times 3, so batches 1 and 2 are sent and the first chunk stays local. Output adds one to
     * times and suffixes the mark with the level key, so the same numbers give batches 1 to 3,
     * covering all rows. EMR and unlisted apps publish through MQ, CM through the app service and
     * BGMD through EtlTaskMsService.
     */
    protected void batchDistribute(String mark, int size, int sizeOnece, String batchType, String convertTable, String period) {
        int part = size % sizeOnece;
        int times = size / sizeOnece;
        if (part > 0) {
            ++times;
        }

        if (this.BATCHTYPE_OUTPUT.equals(batchType)) {
            ++times;
            mark = mark + "_" + period;
        }

        List<Map<String, Map<String, Object>>> mqMapList = new ArrayList<>(times);
        List<DynamicObject> batStatusList = new ArrayList<>(times);

        for (int i = 1; i < times; ++i) {
            Map<String, Map<String, Object>> mqMap = new HashMap<>(3);
            Map<String, Object> contentMap = this.getContentMap();
            Map<String, Object> paramMap = this.getParamMap(i, mark, batchType, sizeOnece, convertTable);
            mqMap.put("paramMap", paramMap);
            mqMap.put("contentMap", contentMap);
            mqMapList.add(mqMap);
            DynamicObject batstatus = this.getBatStatus(mark, i);
            batStatusList.add(batstatus);
        }

        if (batStatusList.size() > 0) {
            // Status rows are saved before any message is sent, so a batch reporting back through
            // updateBatSql finds its row to update.
            SaveServiceHelper.save(batStatusList.toArray(new DynamicObject[0]));
        }

        if (mqMapList.size() > 0) {
            for (Map<String, Map<String, Object>> mqMap : mqMapList) {
                String app = this._ctx.getApp();
                String mqMapStr = ObjectSerialUtil.toByteSerialized(mqMap);
                if (AppTypeEnum.EMR.getAppNum().equals(app)) {
                    MQCommonPublisher.publishDIDataIntegrationBat(mqMapStr);
                } else if (AppTypeEnum.CM.getAppNum().equals(app)) {
                    EpbsOperationResult result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(app)).publishDIMessage(mqMapStr);
                    log.info("CM publishDIMessage result:" + JSONObject.toJSONString(result));
                } else if (AppTypeEnum.BGMD.getAppNum().equals(app)) {
                    Object o = DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskMsService", "exeDIIntegrationBat", new Object[]{mqMapStr});
                    log.info("CM publishDIMessage result:" + JSONObject.toJSONString(o));
                } else {
                    MQCommonPublisher.publishDIDataIntegrationBat(mqMapStr);
                }
            }
        }

    }

    /**
     * Creates a status row in START state keyed by execute id, mark and batch number. updateBatSql
     * later finds it by those three values.
     */
    private DynamicObject getBatStatus(String mark, int batNumber) {
        DynamicObject batstatus = BusinessDataServiceHelper.newDynamicObject("epdm_dibatchstatus");
        batstatus.set("executeid", this.executeId);
        batstatus.set("mark", mark);
        batstatus.set("scheme", this._ctx.getSchema().p1);
        batstatus.set("batchnumber", batNumber);
        batstatus.set("createtime", new Date());
        batstatus.set("id", GlobalIdUtil.genGlobalLongId());
        batstatus.set("status", DIBatchEnum.START.getCode());
        return batstatus;
    }

    /**
     * Holds what a batch needs besides the context: measures, target type, execute id and offset =
     * index × sizeOnece. For example, batch 3 at 1,000,000 gives 3,000,000.
     */
    private Map<String, Object> getParamMap(int index, String mark, String batchType, int sizeOnece, String convertTable) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("singlemetric", this._ctx.getCustomParam("singlemetric"));
        paramMap.put("textfield", this._ctx.getCustomParam("textfield"));
        paramMap.put("targtype", this.targtype);
        paramMap.put(DIContextParam.EXEID, this._ctx.getCustomParam(DIContextParam.EXEID));
        paramMap.put("offset", index * sizeOnece);
        paramMap.put("batchNumber", index);
        paramMap.put("mark", mark);
        paramMap.put("batchType", batchType);
        paramMap.put("convertTable", convertTable);
        return paramMap;
    }

    /**
     * Carries the model, business model, scheme, org, year, period, app and batch number from the
     * context for the receiving node.
     */
    private Map<String, Object> getContentMap() {
        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("modelId", this._ctx.getModel().p1);
        contentMap.put("modelName", this._ctx.getModel().p2);
        contentMap.put("busModelId", this._ctx.getBusModel().p1);
        contentMap.put("busModelName", this._ctx.getBusModel().p2);
        contentMap.put("schemeId", this._ctx.getSchema().p1);
        contentMap.put("schemeName", this._ctx.getSchema().p2);
        contentMap.put("org", this._ctx.getOrg());
        contentMap.put("year", this._ctx.getFy());
        contentMap.put("period", this._ctx.getPeriod());
        contentMap.put("app", this._ctx.getApp());
        contentMap.put("batNo", this._ctx.getBatNo());
        return contentMap;
    }

    /**
     * Polls the status rows every 5 seconds until none is in START, then returns the sums of
     * datasize, matchtime and savetime over SUCCESS rows. Output marks are matched with "like
     * mark_%" because each table adds its own suffix. A FAIL row throws its message, and with no
     * rows the zeros return at once. An interrupt ends the wait with KDBizException.
     */
    protected Integer[] getDataResArr(String mark, String batchType) {
        QFilter[] filters = new QFilter[]{new QFilter("executeid", "=", this.executeId), new QFilter("mark", "=", mark)};
        if (this.BATCHTYPE_OUTPUT.equals(batchType)) {
            filters = new QFilter[]{new QFilter("executeid", "=", this.executeId), new QFilter("mark", "like", mark + "_%")};
        }

        Integer[] res = new Integer[]{0, 0, 0};

        // 轮询等待所有批次结束
        while (true) {
            DynamicObjectCollection data = QueryServiceHelper.query("epdm_dibatchstatus", "datasize,matchtime,savetime,status,msg", filters);
            boolean isComplete = true;
            res = new Integer[]{0, 0, 0};

            for (DynamicObject obj : data) {
                String status = obj.getString("status");
                if (DIBatchEnum.START.getCode().equals(status)) {
                    isComplete = false;
                    break;
                }

                if (DIBatchEnum.SUCCESS.getCode().equals(status)) {
                    res[0] = res[0] + obj.getInt("datasize");
                    res[1] = res[1] + obj.getInt("matchtime");
                    res[2] = res[2] + obj.getInt("savetime");
                } else if (DIBatchEnum.FAIL.getCode().equals(status)) {
                    throw new KDBizException(obj.getString("msg"));
                }
            }

            if (isComplete) {
                return res;
            }

            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                log.error("DIIntegrationService InterruptedException", e);
                throw new KDBizException("Thread  InterruptedException");
            }
        }
    }

    /**
     * Writes a batch's result into its status row on the EPM.EPDM route, matched by execute id,
     * mark and batch number. getDataResArr reads these values.
     */
    protected void updateBatSql(String mark, int batchnumber, Integer dataSize, long matchTime, long writeTime, String msg, String status) {
        StringBuilder sb = new StringBuilder();
        sb.append("update t_epdm_dibatchstatus set fdatasize = ?");
        sb.append(", fmatchtime=?");
        sb.append(", fsavetime=?");
        sb.append(", fstatus=?");
        sb.append(", fmsg=?");
        sb.append(" where fexecuteid = ?");
        sb.append(" and fmark = ?");
        sb.append(" and fbatchnumber = ?");
        DB.execute(new DBRoute("EPM.EPDM"), sb.toString(), new Object[]{dataSize, matchTime, writeTime, status, msg, this.executeId, mark, batchnumber});
    }

    /**
     * Splits a comma-separated id list into pieces of at most 2000 ids; 4500 ids give pieces of
     * 2000, 2000 and 500, each without a trailing comma. A list of fewer than 2000 ids is returned
     * as one unchanged string, including any trailing comma.
     */
    protected List<String> getGroupidsList(String groupids) {
        List<String> groupidsList = new ArrayList<>(16);
        String[] groupidsAttr = groupids.split(",");
        if (groupidsAttr.length < 2000) {
            groupidsList.add(groupids);
            return groupidsList;
        } else {
            StringBuilder sb = new StringBuilder(2000);

            for (int i = 0; i < groupidsAttr.length; ++i) {
                if (i % 2000 == 0) {
                    if (sb.length() > 0) {
                        sb.setLength(sb.length() - 1);
                        groupidsList.add(sb.toString());
                    }

                    sb = new StringBuilder(2000);
                }

                sb.append(groupidsAttr[i]).append(",");
            }

            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
                groupidsList.add(sb.toString());
            }

            return groupidsList;
        }
    }

}
