/*
 * Exports check or elimination records of one scenario and period into one or more xlsx workbooks
 * and collects their download URLs. exportExcel first runs initService, which loads the scenario
 * and period, splits the head record ids into per-sheet groups and builds the column map. It then
 * opens one streaming workbook per ten sheets, creates every sheet, and hands one createSheet task
 * per sheet to the export thread pool. Each task writes the header, fills rows batch by batch,
 * backfills reference-field names, and counts down its workbook's sheetCount; the task that
 * reaches zero saves the workbook to the temp file cache. Progress and errors flow through the
 * shared completeHeadDataCount counter, taskConsumer and checkResult.
 */
package kd.epm.epdm.business.check.export;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.elim.ElimTmpl;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckCommonServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.business.check.util.CheckF7Util;
import kd.epm.epdm.common.check.enums.CheckConfirmTypeEnum;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

public abstract class AbstractCheckExportService {

    public static final Log log = LogFactory.getLog(AbstractCheckExportService.class);
    public static final String DATE_FORMATE = "yyyy-MM-dd HH:mm:ss";
    /**
     * POI column widths are in 1/256 of a character, so this is 15 characters wide; setHeader
     * applies it to every exported column.
     */
    public static final int DEFAULT_WIDTH = 256 * 15;

    protected CheckQueryParam queryParam;
    protected SceneInfo sceneInfo;
    protected DynamicObject periodInfo;
    protected SceneRouteBean sceneRouteBean;
    /**
     * Collects tips (no data) and per-sheet errors from all sheet tasks; callers read it through
     * getExportMsg.
     */
    protected CheckResult checkResult = CheckResult.of();
    public DBRoute epmRoute = new DBRoute("epm.epdm");

    /**
     * Number of head ids loaded per query inside one sheet; createSheet splits each sheet's id
     * group into chunks of this size.
     */
    public static final int BATCH_QUERY_DATA_SIZE = 10000;
    // 不自动刷出行：基础资料名称在整页数据写完后才回填到各行
    public static final int ROW_ACCESS_WINDOW_SIZE = -1;
    /**
     * Sheets per workbook; exportExcel starts a new file after this many sheets.
     */
    public static final int DEFAULT_MAX_SHEET_SIZE = 10;
    /**
     * For summary reports this caps head records per sheet; for detail reports it caps the summed
     * entry count of the heads grouped onto one sheet.
     */
    public static final int MAX_SHEET_ROW_SIZE = 10 * 10000;

    /**
     * Fails fast when scenario, period or report type is missing, and requires either explicit
     * selected ids or a filter to find the records.
     */
    public AbstractCheckExportService(CheckQueryParam queryParam) {
        if (queryParam.getScenarioId() == null) {
            throw new KDBizException("scenarioId is null.");
        }
        if (queryParam.getPeriodId() == null) {
            throw new KDBizException("periodId is null.");
        }
        if (queryParam.getReportType() == null) {
            throw new KDBizException("reportType is null.");
        }
        if (CollectionUtils.isEmpty(queryParam.getSelectedIds()) && queryParam.getFilter() == null) {
            throw new KDBizException("filter is null.");
        }
        this.queryParam = queryParam;
    }

    /**
     * One entry per output file, built in exportExcel before any sheet task is submitted.
     */
    List<WorkbookInfo> workbookInfoList = new ArrayList<>(16);

    /**
     * 返回的excel文件下载地址，excel大小超过预设值时会生成多个excel文件
     */
    List<String> downFileUrlList = Collections.synchronizedList(new ArrayList<>());

    // 表头数据个数（头实体的数据，不是合并后显示的）
    private int allHeadDataCount = 0;
    // sheet总页数
    private int allSheetCount = 0;
    // 导出workbook总个数，用于分割文件
    private int allWorkbookCount = 0;
    // 每个sheet对应的头数据id
    private List<List<Long>> idLists;

    /**
     * Column index to exported field, in the order of queryParam's export fields; built once in
     * initService and only read by the sheet tasks.
     */
    protected Map<Integer, CheckField> fieldMap;
    // 子线程设置了数据的表头数据个数
    private AtomicInteger completeHeadDataCount = new AtomicInteger(0);
    // 实时报告处理进度
    private Consumer<Integer> taskConsumer;
    // 判断任务是否停止
    private Supplier<Boolean> isTaskStop;

    /**
     * Returns the download URLs that the sheet tasks append when a workbook's last sheet
     * completes; an empty id list only adds a tip and returns the empty list.
     */
    public List<String> exportExcel() {
        initService();
        if (!idLists.isEmpty()) {
            Set<String> fieldNames = new HashSet<>(16);
            for (int i = 0; i < allWorkbookCount; i++) {
                String fileName = getFileName(i);
                // getFileName is public and may be overridden, so names are checked for clashes
                // before any workbook is created.
                if (fieldNames.contains(fileName)) {
                    throw new KDBizException(ResManager.loadKDString("workbook的文件名重复，请调整getFileName()的实现方式，fileName=\"%s\"。", "AbstractCheckExportService_1", "epm-epml-business", new Object[]{fileName}));
                } else {
                    fieldNames.add(fileName);
                }
                AtomicInteger sheetCount;
                // Every workbook but the last holds exactly DEFAULT_MAX_SHEET_SIZE sheets; the
                // last holds the remainder, e.g. 23 sheets give 10, 10 and 3, while 20 sheets give
                // 10 and 10.
                if (i != allWorkbookCount - 1) {
                    sheetCount = new AtomicInteger(DEFAULT_MAX_SHEET_SIZE);
                } else {
                    sheetCount = new AtomicInteger(allSheetCount % DEFAULT_MAX_SHEET_SIZE == 0 ? DEFAULT_MAX_SHEET_SIZE : allSheetCount % DEFAULT_MAX_SHEET_SIZE);
                }
                workbookInfoList.add(new WorkbookInfo(getFileName(i), new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE), sheetCount));
            }

            List<Runnable> sheetTasks = new ArrayList<>(16);
            for (int i = 0; i < workbookInfoList.size(); i++) {
                WorkbookInfo workbookInfo = workbookInfoList.get(i);
                Set<String> sheetNames = new HashSet<>(16);

                // POI cell styles belong to one workbook, so the style set is built again for each
                // file and shared by that file's sheets.
                Map<String, XSSFCellStyle> allCellStyle = getAllCellStyle(workbookInfo.getWorkbook());
                // 一个excel文件的sheet页数
                int sheetCount = workbookInfo.getSheetCount().get();
                // Sheet names only need to be unique within one workbook; the default getSheetName
                // restarts at Sheet1 for each file.
                for (int j = 0; j < sheetCount; j++) {
                    String sheetName = getSheetName(j);
                    if (sheetNames.contains(sheetName)) {
                        throw new KDBizException(ResManager.loadKDString("sheet名重复，getSheetName()的实现方式，sheetName=\"%s\"。", "AbstractCheckExportService_2", "epm-epml-business", new Object[]{sheetName}));
                    } else {
                        sheetNames.add(sheetName);
                    }
                    // Sheets are created here on the calling thread, before any task runs, so
                    // their order in the file follows j whatever order the tasks finish in.
                    SXSSFSheet sheet = workbookInfo.getWorkbook().createSheet(sheetName);
                    // Global position into idLists, e.g. workbook i=1, sheet j=2 reads group 12.
                    int sheetIndex1 = i * DEFAULT_MAX_SHEET_SIZE + j;
                    sheetTasks.add(() -> createSheet(workbookInfo, allCellStyle, sheetIndex1, sheet));
                }
            }
            // 各sheet并行填充数据
            getExportThreadPoolService().batchExecute4Await(sheetTasks);
        } else {
            checkResult.addTip("no data to export.");
        }
        return downFileUrlList;
    }

    /**
     * 初始化情景、期间及各sheet的数据
     */
    private void initService() {
        // Order matters: sceneInfo must be loaded before getReportFields, and idLists before the
        // sheet and workbook counts are derived from it.
        this.sceneInfo = CheckSceneServiceHelper.loadSceneInfo(this.queryParam.getScenarioId());
        this.sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute(this.queryParam.getScenarioId());
        this.periodInfo = QueryServiceHelper.queryOne("epml_period", "id,name,number", new QFilter("id", "=", queryParam.getPeriodId()).toArray());
        // The scenario loader signals a missing scenario with the EMPTY_SCENEINFO sentinel,
        // compared here by identity.
        if (sceneInfo == SceneInfo.EMPTY_SCENEINFO) {
            throw new KDBizException(ResManager.loadKDString("对账情景不存在，请检查数据。", "AbstractCheckExportService_3", "epm-epml-business"));
        }
        if (periodInfo == null) {
            throw new KDBizException(ResManager.loadKDString("期间不存在，请检查数据。", "AbstractCheckExportService_4", "epm-epml-business"));
        }

        idLists = batchQueryIdsForSheet();
        allSheetCount = idLists.size();
        // Total head records across all sheets; the progress percentage in setRowData and
        // setRowDataWithDetail divides by it.
        allHeadDataCount = idLists.stream().mapToInt(List::size).sum();
        // E.g. 23 sheet groups give 3 workbooks.
        allWorkbookCount = getTotalPages(allSheetCount, DEFAULT_MAX_SHEET_SIZE);
        fieldMap = getReportFields();
    }

    /**
     * 获取导出的字段
     *
     * @return 列索引与导出字段
     */
    protected Map<Integer, CheckField> getReportFields() {
        Map<Integer, CheckField> result = new LinkedHashMap<>(8);
        AtomicInteger rowNum = new AtomicInteger(0);
        queryParam.getExportFields().forEach(key -> {
            if (sceneInfo.getBalanceModel().getDimFieldMap().containsKey(key)) {
                Field field = sceneInfo.getBalanceModel().getDimFieldMap().get(key);
                result.put(rowNum.getAndIncrement(), new CheckField(key, field.getContent().getLocaleValue(), field.getField(), field));
            } else if (sceneInfo.getBalanceModel().getMergicFieldMap().containsKey(key)) {
                Field field = sceneInfo.getBalanceModel().getMergicFieldMap().get(key);
                result.put(rowNum.getAndIncrement(), new CheckField(key, field.getContent().getLocaleValue(), field.getField(), field));
            } else if (sceneInfo.getBalanceModel().getItFieldMap().containsKey(key)) {
                Field field = sceneInfo.getBalanceModel().getItFieldMap().get(key);
                result.put(rowNum.getAndIncrement(), new CheckField(key, field.getContent().getLocaleValue(), field.getField(), field));
            } else if (CheckCreateColumnHelper.presetColumns.containsKey(key)) {
                // 固定不动的字段
                result.put(rowNum.getAndIncrement(), new CheckField(key, CheckCreateColumnHelper.presetColumns.get(key).loadKDString(), key.split("\\.")[0], null));
            } else {
                result.put(rowNum.getAndIncrement(), new CheckField(key, key, key.split("\\.")[0], null));
            }
        });
        return result;
    }

    /**
     * 批量查询ID用于创建sheet页数
     */
    private List<List<Long>> batchQueryIdsForSheet() {
        // Returns one id list per sheet, in sheet order; the list's size becomes the sheet count.
        List<List<Long>> results = new LinkedList<>();
        List<Long> headIds = new ArrayList<>(16);
        // 前端已传数据
        if (CollectionUtils.isNotEmpty(queryParam.getSelectedIds())) {
            headIds.addAll(queryParam.getSelectedIds());
        } else {
            // 重新过滤查询数据
            CheckDBServiceHelper.queryPrimaryKeys(queryParam.getScenarioId(), getHeadModelType(), Collections.singletonList(queryParam.getFilter())).forEach(p -> headIds.add(IDUtils.toLong2(p)));
        }
        if (isDetailReportType()) {
            if (!headIds.isEmpty()) {
                // MAX_SHEET_ROW_SIZE(10万行)的情况下，对头id分组；保证mainrecord不分在不同的sheet中
                List<Long> tempGroupList = new ArrayList<>();
                AtomicInteger tempGroupEntrySize = new AtomicInteger();
                // Queries the entry model grouped by mainrecord, so each row carries a head id and
                // its entry count in the "count" column.
                CheckBizModelQueryParam modelQueryParam = new CheckBizModelQueryParam(queryParam.getScenarioId(), getEntryModelType());
                modelQueryParam.setSelectFieldKeys(Sets.newHashSet("id", "mainrecord"));
                modelQueryParam.setGroupFields(Collections.singletonList("mainrecord"));
                try (DataSet dataSet = CheckDBServiceHelper.batchQueryDetailDataSet("mainrecord", headIds, modelQueryParam)) {
                    int headIdIndex = dataSet.getRowMeta().getFieldIndex("mainrecord");
                    int countIndex = dataSet.getRowMeta().getFieldIndex("count");
                    dataSet.forEachRemaining(p -> {
                        int entrySize = p.getInteger(countIndex);
                        long headId = p.getLong(headIdIndex);
                        if (tempGroupEntrySize.get() + entrySize > MAX_SHEET_ROW_SIZE) {
                            results.add(new ArrayList<>(tempGroupList));
                            tempGroupEntrySize.set(0);
                            tempGroupList.clear();
                        }
                        tempGroupEntrySize.addAndGet(entrySize);
                        tempGroupList.add(headId);
                    });
                }
                // Flushes the last, partly filled group, which the loop never adds by itself.
                if (!tempGroupList.isEmpty()) {
                    results.add(new ArrayList<>(tempGroupList));
                }
            }
        } else {
            // 每个sheet最多MAX_SHEET_ROW_SIZE条头数据
            BatchProcessHelper.batchConsume(headIds, MAX_SHEET_ROW_SIZE, subList -> {
                results.add(subList.stream().map(IDUtils::toLong2).collect(Collectors.toList()));
            });
        }
        return results;
    }

    private boolean isDetailReportType() {
        return queryParam.getReportType() == ReportType.checkDetailReport || queryParam.getReportType() == ReportType.elimDetailReport;
    }

    /**
     * Model holding one record per head id; queried by "id".
     */
    protected abstract CheckMainModelTypeEnum getHeadModelType();

    /**
     * Model holding the detail entries, linked to their head through the "mainrecord" field.
     */
    protected abstract CheckMainModelTypeEnum getEntryModelType();

    /**
     * 计算总页数
     *
     * @param totalCount 总记录数
     * @param pageSize   每页记录数
     * @return 总页数
     */
    private int getTotalPages(int totalCount, int pageSize) {
        if (pageSize <= 0) {
            return 0;
        }
        return (totalCount / pageSize) + (totalCount % pageSize == 0 ? 0 : 1);
    }

    /**
     * Runs on a pool thread for one sheet: header, data rows in id batches, then reference-name
     * backfill, and finally the workbook countdown that makes the last finishing sheet save the
     * file.
     */
    private void createSheet(WorkbookInfo workbookInfo, Map<String, XSSFCellStyle> allCellStyle, int sheetIndex1, SXSSFSheet sheet) {
        AtomicInteger rowIndex = new AtomicInteger(setHeader(sheet, allCellStyle));
        // 固定表头
        sheet.createFreezePane(0, rowIndex.get());
        // 任务已被终止时不再填充数据
        if (getIsTaskStop() != null && getIsTaskStop().get()) {
            return;
        }
        // 需要单独处理的数据 (行，列，值)
        HashBasedTable<Integer, Integer, Object> baseDataNumbers = HashBasedTable.create();
        try {
            if (idLists.size() > sheetIndex1) {
                // Each batch returns the next free row index, which becomes the start row of the
                // next batch, so batches append below each other.
                BatchProcessHelper.batchConsume(idLists.get(sheetIndex1), BATCH_QUERY_DATA_SIZE, (subIds) -> rowIndex.set(setRowData(subIds, rowIndex.get(), sheet, allCellStyle, baseDataNumbers)));
            }
        } catch (Exception e) {
            log.error("setRowData error" + ThrowableHelper.toString(e));
            checkResult.addError(ResManager.loadKDString("导出数据错误：%s", "AbstractCheckExportService_5", "epm-epml-business", new Object[]{e.getMessage()}));
            // A failed sheet still counts down, so the workbook can be saved with whatever rows
            // were written; the name backfill is skipped for this sheet.
            if (workbookInfo.getSheetCount().decrementAndGet() == 0) {
                downFileUrlList.add(createFileDownloadUrl(workbookInfo.getFileName(), workbookInfo.getWorkbook()));
                workbookInfo.setWorkbook(null);
            }
            return;
        }
        if (!baseDataNumbers.isEmpty()) {
            XSSFCellStyle strCellStyle = allCellStyle.get("strCellStyle");
            // CheckF7Util needs each column's database field to resolve the stored ids into
            // display names.
            Map<Integer, String> fildMap = fieldMap.entrySet().
                    stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getDbFiled()));
            // 填充名称
            CheckF7Util.fillMultiDimExportCellShowName(queryParam.getScenarioId(), baseDataNumbers, fildMap);
            // sheet.getRow only finds these rows because ROW_ACCESS_WINDOW_SIZE keeps all rows in
            // memory; setCellValue already created the blank cells.
            baseDataNumbers.rowMap().forEach((row, rowMap) -> {
                SXSSFRow sheetRow = sheet.getRow(row);
                rowMap.forEach((col, v) -> {
                    SXSSFCell excelCell = sheetRow.getCell(col);
                    excelCell.setCellValue(v.toString());
                    excelCell.setCellStyle(strCellStyle);
                });
            });
        }
        // decrementAndGet is atomic, so exactly one of the workbook's sheet tasks sees zero and
        // saves the file; clearing the reference lets the workbook be released.
        if (workbookInfo.getSheetCount().decrementAndGet() == 0) {
            // WorkBook所属Sheet加载完毕，可进行下载
            downFileUrlList.add(createFileDownloadUrl(workbookInfo.getFileName(), workbookInfo.getWorkbook()));
            workbookInfo.setWorkbook(null);
        }
    }

    /**
     * 设置行数据
     *
     * @param headIds            头数据id
     * @param rowIndex           每个sheet行起始索引
     * @param sheet              sheet
     * @param allCellStyle       全部样式
     * @param baseDataNumbers    基础资料的id,用于填充名称
     * @return 下一个sheet行起始索引
     */
    protected int setRowData(List<Long> headIds, int rowIndex, SXSSFSheet sheet, Map<String, XSSFCellStyle> allCellStyle, HashBasedTable<Integer, Integer, Object> baseDataNumbers) {
        if (isDetailReportType()) {
            return setRowDataWithDetail(headIds, rowIndex, sheet, allCellStyle, baseDataNumbers);
        }
        Set<String> selectFields = fieldMap.values().stream().map(CheckField::getDbFiled).collect(Collectors.toSet());
        selectFields.add("id");
        CheckBizModelQueryParam modelQueryParam = CheckRecordHelper.getCheckBizModelQueryParam(queryParam.getScenarioId(), getHeadModelType(), selectFields, new QFilter("id", "in", headIds).toArray());
        modelQueryParam.setOrderBy(queryParam.getOrderBy());
        try (DataSet ds = CheckDBServiceHelper.queryDataSet(modelQueryParam)) {
            while (ds.hasNext()) {
                Row dbRowData = ds.next();
                SXSSFRow row = getOrCreateRow(sheet, rowIndex);
                for (Map.Entry<Integer, CheckField> entry : fieldMap.entrySet()) {
                    // A fresh AtomicInteger carries the current row index into setCellValue, which
                    // records it for deferred reference cells.
                    setCellValue(allCellStyle, baseDataNumbers, entry, row, getShowValue(dbRowData, entry.getValue()), new AtomicInteger(rowIndex));
                }
                if (getTaskConsumer() != null) {
                    // Percentage of all heads done, in integer division: 250 of 1000 heads gives
                    // 25.
                    getTaskConsumer().accept(getCompleteHeadDataCount().incrementAndGet() * 100 / getAllHeadDataCount());
                }
                rowIndex++;
            }
            return rowIndex;
        }
    }

    /**
     * 设置行数据
     *
     * @param headIds            头数据id
     * @param rowIndex           每个sheet行起始索引
     * @param sheet              sheet
     * @param allCellStyle       全部样式
     * @param baseDataNumbers    基础资料的id,用于填充名称
     * @return 下一个sheet行起始索引
     */
    protected int setRowDataWithDetail(List<Long> headIds, int rowIndex, SXSSFSheet sheet, Map<String, XSSFCellStyle> allCellStyle, HashBasedTable<Integer, Integer, Object> baseDataNumbers) {
        AtomicInteger atomicRowIndex = new AtomicInteger(rowIndex);
        if (!headIds.isEmpty()) {
            // 分别查询表头、分录数据，表头字段只填在每个头数据的第一行
            Set<String> selectHeadFields = fieldMap.values().stream().filter(e -> "0".equals(e.getType())).map(CheckField::getDbFiled).collect(Collectors.toSet());
            selectHeadFields.add("id");
            List<Row> dbRowDataList = CheckDBServiceHelper.query(CheckRecordHelper.getCheckBizModelQueryParam(queryParam.getScenarioId(), getHeadModelType(), selectHeadFields, new QFilter("id", "in", headIds).toArray()));
            // Head rows are keyed by id for lookup while entries stream by; on a duplicate id the
            // first row is kept.
            Map<Long, Row> headDataMap = dbRowDataList.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));

            Set<String> selectDetailFields = fieldMap.values().stream().filter(e -> "1".equals(e.getType())).map(CheckField::getDbFiled).collect(Collectors.toSet());
            selectDetailFields.add("id");
            selectDetailFields.add("mainrecord");
            Set<Long> headIdsRows = new HashSet<>(headIds.size());
            CheckBizModelQueryParam modelQueryParam = CheckRecordHelper.getCheckBizModelQueryParam(queryParam.getScenarioId(), getEntryModelType(), selectDetailFields, new QFilter("mainrecord", "in", headIds).toArray());
            // Elimination details sort by number descending then id; check details by head
            // descending then dseq, which keeps entries of one head together.
            modelQueryParam.setOrderBy(queryParam.getReportType() == ReportType.elimDetailReport?"number desc,id asc":"mainrecord desc,dseq asc");

            try (DataSet ds = CheckDBServiceHelper.queryDataSet(modelQueryParam)) {
                while (ds.hasNext()) {
                    Row dbRowData = ds.next();
                    SXSSFRow row = getOrCreateRow(sheet, atomicRowIndex.get());
                    Long headId = dbRowData.getLong("mainrecord");
                    // Set.add is true only the first time a head id appears, marking the row that
                    // receives the head fields and counts toward progress.
                    boolean isFirstHead = headIdsRows.add(headId);
                    if (isFirstHead && headDataMap.containsKey(headId)) {
                        Row headData = headDataMap.get(headId);
                        fieldMap.entrySet()
                                .stream()
                                .filter(e -> "0".equals(e.getValue().getType()))
                                .forEach(entry -> setCellValue(allCellStyle, baseDataNumbers, entry, row, getShowValue(headData, entry.getValue()), atomicRowIndex));
                    }
                    fieldMap.entrySet()
                            .stream()
                            .filter(e -> "1".equals(e.getValue().getType()))
                            .forEach(entry -> setCellValue(allCellStyle, baseDataNumbers, entry, row, getShowValue(dbRowData, entry.getValue()), atomicRowIndex));
                    if (isFirstHead && getTaskConsumer() != null) {
                        getTaskConsumer().accept(getCompleteHeadDataCount().incrementAndGet() * 100 / getAllHeadDataCount());
                    }
                    atomicRowIndex.getAndIncrement();
                }
            }
        }
        return atomicRowIndex.get();
    }

    /**
     * Reference fields are not written here: their raw value is stored in baseDataNumbers for the
     * later name backfill. Other values get typed cells: BigDecimal is formatted to text with the
     * right-aligned style, Date keeps a real date value with the date format, and anything else
     * becomes text, null leaving the cell blank.
     */
    private void setCellValue(Map<String, XSSFCellStyle> allCellStyle, HashBasedTable<Integer, Integer, Object> baseDataNumbers, Map.Entry<Integer, CheckField> entry, SXSSFRow row, Object value, AtomicInteger atomicRowIndex) {
        Integer colIndex = entry.getKey();
        CheckField field = entry.getValue();

        // Creates the cell even for deferred reference fields, so createSheet can later fetch it
        // with getCell and set the name.
        SXSSFCell cell = getCell(row, colIndex, null);

        if (field.getField() != null && CheckF7Util.isEffectiveRefField(field.getField())) {
            baseDataNumbers.put(atomicRowIndex.get(), colIndex, value);
        } else {
            XSSFCellStyle cellStyle = allCellStyle.get("strCellStyle");
            if (value instanceof BigDecimal) {
                cell.setCellValue(CheckCommonServiceHelper.formatValue(null, value));
                cellStyle = allCellStyle.get("digitalCellStyle");
            } else if (value instanceof Date) {
                cellStyle = allCellStyle.get("dateCellStyle");
                cell.setCellValue((Date) value);
            } else {
                cell.setCellValue(value == null ? null : value.toString());
            }
            cell.setCellStyle(cellStyle);
        }
    }

    /**
     * Turns coded or id columns into readable text, mostly "number|name"; an empty sentinel or
     * missing row gives "". pushstatus is matched on the field number, the others on the database
     * field. User names and ETL task names are cached per thread by id to avoid repeated lookups.
     * Other fields return the raw column value.
     */
    protected Object getShowValue(Row dbRowData, CheckField field) {
        if ("checktmpl".equals(field.getDbFiled())) {
            CheckTmpl checktmpl = CheckTmplHelper.getCheckTmpl(dbRowData.getLong("checktmpl"));
            return checktmpl == CheckTmpl.EMPTY_DATA ? "" : String.format("%s|%s", checktmpl.getNumber(), checktmpl.getName());
        } else if ("checkstatus".equals(field.getDbFiled())) {
            return CheckStatusEnum.getByCode(dbRowData.getString("checkstatus")).getName();
        } else if ("confirmtype".equals(field.getDbFiled())) {
            return CheckConfirmTypeEnum.getByCode(dbRowData.getString("confirmtype")).getName();
        } else if ("diff".equals(field.getDbFiled())) {
            DynamicObject diffDyn = CheckRecordHelper.queryAllDiffByIds().get(dbRowData.getLong("diff"));
            return diffDyn == null ? "" : String.format("%s|%s", diffDyn.getString("number"), diffDyn.getString("name"));
        } else if ("pushstatus".equals(field.getFieldNumber())) {
            return CheckElimPushStatusEnum.getByStatus(dbRowData.getString("pushstatus")).getName();
        } else if ("checkmodifier".equals(field.getDbFiled()) || "creator".equals(field.getDbFiled())) {
            Long uId = IDUtils.toLong2(dbRowData.getLong(field.getDbFiled()));
            return ThreadCache.get("getUsername" + uId, () -> UserUtils.getUserName(uId));
        } else if ("elimtmpl".equals(field.getDbFiled())) {
            ElimTmpl elimTmpl = CheckElimServiceHelper.loadElimTmpl(dbRowData.getLong("elimtmpl"));
            return elimTmpl == ElimTmpl.EMPTY_TMPL ? "" : String.format("%s|%s", elimTmpl.getNumber(), elimTmpl.getName());
        } else if ("elttask".equals(field.getDbFiled())) {
            Long ettTaskId = dbRowData.getLong("elttask");
            return ThreadCache.get("getElimTaskName" + ettTaskId, () -> {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_etl_task", "id,number,name", new QFilter("id", "=", ettTaskId).toArray());
                return dynamicObject == null ? "" : String.format("%s|%s", dynamicObject.getString("number"), dynamicObject.getString("name"));
            });
        } else if ("orgstructplan".equals(field.getDbFiled())) {
            OrgStructPlan orgStruct = OrgStructPlanHelper.getOrgStruct(dbRowData.getLong("orgstructplan"));
            return orgStruct == OrgStructPlan.EMPTY_DATA ? "" : String.format("%s|%s", orgStruct.getNumber(), orgStruct.getName());
        }
        return dbRowData.get(field.getDbFiled());
    }

    /**
     * Header rows are created by setHeader, so data rows reuse an existing row at the index if
     * present.
     */
    public SXSSFRow getOrCreateRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    public SXSSFCell getCell(SXSSFRow row, int colIndex, XSSFCellStyle dataCellStyle) {
        // CREATE_NULL_AS_BLANK returns a blank cell instead of null when the cell is missing.
        SXSSFCell cell = row.getCell(colIndex, org.apache.poi.ss.usermodel.Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
        if (dataCellStyle != null) {
            cell.setCellStyle(dataCellStyle);
        }
        return cell;
    }

    /**
     * Writes the whole workbook into memory and saves it in the temp file cache, returning its
     * URL; a null workbook, one without sheets, or an IOException returns "". The finally block
     * disposes SXSSF's temporary files and closes the workbook after any write attempt.
     */
    public String createFileDownloadUrl(String fileName, SXSSFWorkbook workbook) {
        if (workbook != null && workbook.iterator().hasNext()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                workbook.write(out);
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                return cache.saveAsUrl(fileName, out.toByteArray(), 5000);
            } catch (IOException e) {
                log.error("生成excel临时文件地址失败", e);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (workbook != null) {
                        try {
                            workbook.dispose();
                            workbook.close();
                        } catch (IOException closeException) {
                            log.error("导出Excel文件关闭输出流失败", closeException);
                        }
                    }
                } catch (IOException outCloseException) {
                    log.error("导出Excel文件关闭输出流失败", outCloseException);
                }
            }
        }
        return "";
    }

    public Consumer<Integer> getTaskConsumer() {
        return taskConsumer;
    }

    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    public Supplier<Boolean> getIsTaskStop() {
        return isTaskStop;
    }

    public void setIsTaskStop(Supplier<Boolean> isTaskStop) {
        this.isTaskStop = isTaskStop;
    }

    /**
     * Per-output-file state shared by that file's sheet tasks; sheetCount starts at the number of
     * sheets and counts down as each finishes.
     */
    class WorkbookInfo {
        private String fileName;
        private SXSSFWorkbook workbook;
        private AtomicInteger sheetCount;

        public WorkbookInfo(String fileName, SXSSFWorkbook workbook, AtomicInteger sheetCount) {
            this.fileName = fileName;
            this.workbook = workbook;
            this.sheetCount = sheetCount;
        }

        public String getFileName() {
            return fileName;
        }

        public SXSSFWorkbook getWorkbook() {
            return workbook;
        }

        public void setWorkbook(SXSSFWorkbook workbook) {
            this.workbook = workbook;
        }

        public AtomicInteger getSheetCount() {
            return sheetCount;
        }
    }

    /**
     * 获取标题
     */
    public String getSheetTitleName() {
        return String.format(ResManager.loadKDString("%1$s(对账情景：%2$s|%3$s  会计期间：%4$s|%5$s)", "AbstractCheckExportService_6", "epm-epml-business"), getExportExcelName(), sceneInfo.getNumber(), sceneInfo.getName().getLocaleValue(), periodInfo.getString("number"), periodInfo.getString("name"));
    }

    /**
     * The four styles are looked up by these keys in setHeader, setCellValue and createSheet.
     */
    public Map<String, XSSFCellStyle> getAllCellStyle(SXSSFWorkbook workbook) {
        Map<String, XSSFCellStyle> styleMap = new HashMap<>(16);
        styleMap.put("headCellStyle", getHeadCellStyle(workbook));
        styleMap.put("strCellStyle", getStrCellStyle(workbook));
        styleMap.put("digitalCellStyle", getDigitalCellStyle(workbook));
        styleMap.put("dateCellStyle", getDateCellStyle(workbook));
        return styleMap;
    }

    /**
     * 设置表头，返回数据起始行
     */
    protected int setHeader(SXSSFSheet sheet, Map<String, XSSFCellStyle> allCellStyle) {
        SXSSFRow row0 = getOrCreateRow(sheet, 0);
        getCell(row0, 0, null).setCellValue(getSheetTitleName());
        // 设置表头
        SXSSFRow headNumRow = getOrCreateRow(sheet, 1);
        SXSSFRow headNameRow = getOrCreateRow(sheet, 2);
        fieldMap.forEach((i, field) -> {
            sheet.setColumnWidth(i, DEFAULT_WIDTH);
            SXSSFCell cellNum = getCell(headNumRow, i, null);
            cellNum.setCellValue(field.getFieldNumber());
            SXSSFCell cellName = getCell(headNameRow, i, null);
            cellName.setCellStyle(allCellStyle.get("headCellStyle"));
            cellName.setCellValue(field.getFieldName());
        });
        return 3;
    }

    public ThreadPoolService getExportThreadPoolService() {
        return ThreadPoolService.getInstance(EpmlThreadPoolDefEnum.EPML_CHECK_EXPORT);
    }

    /**
     * Adds a second-precision timestamp; with several workbooks a 1-based suffix follows, so i=0
     * gives "_1".
     */
    public String getFileName(int i) {
        if (allWorkbookCount == 1) {
            return String.format("%s_%s.xlsx", getExportExcelName(), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        } else {
            return String.format("%s_%s_%s.xlsx", getExportExcelName(), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), i + 1);
        }
    }

    protected abstract String getExportExcelName();

    public String getSheetName(int i) {
        return "Sheet" + (i + 1);
    }

    /**
     * 文本样式
     */
    private static XSSFCellStyle getStrCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle strStyle = wb.getXSSFWorkbook().createCellStyle();
        // 设置为文本格式
        strStyle.setDataFormat(wb.createDataFormat().getFormat("@"));
        return strStyle;
    }

    private static XSSFCellStyle getDigitalCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle digitalStyle = wb.getXSSFWorkbook().createCellStyle();
        digitalStyle.setAlignment(HorizontalAlignment.RIGHT);
        return digitalStyle;
    }

    private static XSSFCellStyle getDateCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle dataStyle = wb.getXSSFWorkbook().createCellStyle();
        dataStyle.setDataFormat(wb.createDataFormat().getFormat(DATE_FORMATE));
        return dataStyle;
    }

    /**
     * 表头样式
     */
    private static XSSFCellStyle getHeadCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle headStyle = wb.getXSSFWorkbook().createCellStyle();
        headStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headStyle.setFillForegroundColor(getXSSFColor("c2c2c2"));
        return headStyle;
    }

    /**
     * Parses the six-digit hex string in two-digit pairs, e.g. "c2c2c2" gives red, green and blue
     * of 194 each.
     */
    private static XSSFColor getXSSFColor(String colorHex) {
        int r = Integer.parseInt(colorHex.substring(0, 2), 16);
        int g = Integer.parseInt(colorHex.substring(2, 4), 16);
        int b = Integer.parseInt(colorHex.substring(4, 6), 16);
        return new XSSFColor(new Color(r, g, b), new DefaultIndexedColorMap());
    }

    public CheckResult getExportMsg() {
        return checkResult;
    }

    /**
     * Shared by all sheet tasks; incremented once per completed head for progress reporting.
     */
    protected AtomicInteger getCompleteHeadDataCount() {
        return completeHeadDataCount;
    }

    protected int getAllHeadDataCount() {
        return allHeadDataCount;
    }
}
