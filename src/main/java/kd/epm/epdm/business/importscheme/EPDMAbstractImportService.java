/*
 * Imports rows from a file into a data-model table, with parsing and database work running as two
 * async tasks joined by a blocking queue. doImport(filePath, importType) loads the scheme, then
 * one task runs the subclass's resolveFile and pushes rows into dataQueue through pull. The other
 * task builds the field mapping and SQL text with buildImportConfig and buildSql, then takes
 * batches with checkoutData, validates each row and looks up stored rows by candidate or primary
 * key. Each row then goes to an insert or update buffer, and those buffers are flushed in batches.
 * Progress counters live in info, and per-row failures live in logDesc; both are republished to
 * the app cache after each change. buildImportConfig must run before any batch is checked, because
 * it fills the SQL strings, the audit-field map and the key-column set that the checking and
 * flushing code reads.
 */
package kd.epm.epdm.business.importscheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.cache.helper.AppCacheProxyServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherDescConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.thread.EpbsFuture;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;
import kd.epm.epdm.common.enums.ImportDBTypeEnum;
import kd.epm.epdm.common.service.EPDMDBClickHouseService;
import kd.epm.epdm.common.service.EPDMDBCommonService;
import kd.epm.epdm.common.service.EPDMDBService;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Subclasses supply only resolveFile for their file format; config building, validation, duplicate
 * detection, key lookup, batching and progress reporting are all done here.
 */
public abstract class EPDMAbstractImportService {

    private static final Log LOG = LogFactory.getLog(EPDMAbstractImportService.class);
    // 新增sql
    private String insertSql;
    // 更新sql
    private String updateSql;
    // 批量校验sql
    private String querySqlBatch;
    // 批量校验拼装条件where
    private String selectWhereCauseBatch;
    // 更新where条件
    private List<EPDMImportField> updateWhereCauseList = new ArrayList<>(16);

    /**
     * Holds the creator, create-time, modifier and modify-time columns, keyed by mapped field name
     * and looked up by the audit column codes. It is filled only when the data model has a biz
     * extension and the column survives the field filter in buildImportConfig. Its entries decide
     * which audit values are carried from stored rows and which are stamped at flush time.
     */
    private Map<String, EPDMImportField> auditFields = new HashMap<>(10);

    // 新增参数
    private final List<Object[]> insertParams = new ArrayList<>(16);
    // 更新参数
    private final List<Object[]> updateParams = new ArrayList<>(16);
    // 更新字段
    private final List<String> updateFields = new ArrayList<>(10);
    /**
     * Receives the table's primary-key column names from the DDL lookup and is handed to
     * executeInsert with every insert batch.
     */
    private final Set<String> candidateKeysCopy = new HashSet<>(4);
    // 上限行
    protected int maxLine = 100000;

    /**
     * Chooses the data source, and is appended to the thread-cache keys and the suspend cache key;
     * when null, no suffix is added.
     */
    private ImportDBTypeEnum dbtype;

    /**
     * Index into EPDMImportLogConstant.RESULTS used by getResultKey; an out-of-range value falls
     * back to entry 0.
     */
    private int dbtypeIndex;

    /**
     * Used three ways: as the number of rows taken per checkout, as the flush threshold for the
     * insert and update buffers, and as the TOP limit of the key lookup query.
     */
    private int batchLines = 1000;

    /**
     * Used only by getUniqueKey, so that Date values from file params and from database rows
     * become the same text before keys are compared.
     */
    private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final Object schemeId;

    private final long logId;

    /**
     * Progress state written by both the parsing task and the import task, and read back by the
     * final summary; cacheInfo publishes it under the suspend key.
     */
    private final EPDMImportInfo info = new EPDMImportInfo();

    /**
     * Unbounded, so the parser never blocks; the importer drains it in checkoutData.
     */
    private final LinkedBlockingQueue<EPDMImportData> dataQueue = new LinkedBlockingQueue<>();

    /**
     * Maps a 1-based file row number to its failure messages; buildResult prints them sorted by
     * row.
     */
    private final Map<Integer, Collection<String>> logDesc = new HashMap<>(16);

    /**
     * Keyed by preset data-model id, mapping a column name to a supplier called once per row.
     * buildImportConfig turns each entry into a field that has no file column.
     */
    public static final Map<Long, Map<String, Supplier<String>>> DEFAULT_FIELD = new HashMap<>(8);

    /**
     * Placeholder value that getOtherFieldValue replaces with this import's logId.
     */
    public static final String FUN_LOG_ID = "#{log_id}";

    static {
        FastDateFormat df = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
        // The balance model stamps its batch number with the log-id placeholder, while the voucher
        // model leaves it empty and also records the current user and time as modifier.
        Map<String, Supplier<String>> balanceMap = new HashMap<>(8);
        DEFAULT_FIELD.put(DataModelPresetEnum.T_EPM_BALANCE.getId(), balanceMap);
        balanceMap.put("FSOURCETYPE", EPMDBalanceConstant.SourceType.C::getCode);
        balanceMap.put("FCOLLECTTASK", () -> "");
        balanceMap.put("FBATCHNO", () -> FUN_LOG_ID);
        balanceMap.put("FCOLLECTTIME", () -> df.format(TimeServiceHelper.now()));
        Map<String, Supplier<String>> voucherMap = new HashMap<>(8);
        DEFAULT_FIELD.put(DataModelPresetEnum.T_EPM_VOUCHER.getId(), voucherMap);
        voucherMap.put("FSOURCETYPE", EPMDVoucherDescConstant.SourcesType.C::getCode);
        voucherMap.put("FCOLLECTTASK", () -> "");
        voucherMap.put("FBATCHNO", () -> "");
        voucherMap.put("FCOLLECTORID", () -> "0");
        voucherMap.put("FCOLLECTTIME", () -> df.format(TimeServiceHelper.now()));
        voucherMap.put("FMODIFIERID", () -> String.valueOf(RequestContext.get().getCurrUserId()));
        voucherMap.put("FMODIFYTIME", () -> df.format(TimeServiceHelper.now()));
    }

    /**
     * Must hand each parsed row to consumer with its zero-based file row index. The consumer may
     * throw once the row limit is reached; that exception should propagate out of this method so
     * parsing stops.
     */
    public abstract void resolveFile(String filePath, String sheet, Consumer<EPDMImportData> consumer);

    /**
     * Import-side loop. First it takes the single header row, which is the row at the scheme's
     * start row and supplies the captions for error messages. Then it processes batches until
     * checkoutData reports that parsing is finished and the queue is empty.
     */
    public void doImport(EPDMImportFieldGroup fieldGroup, String importType, DynamicObject schemeObject) {
        ArrayList<EPDMImportData> c = new ArrayList<>(8);
        // checkoutData returns true only when it filled the collection, so this loop exits after
        // the first row arrives.
        while (checkoutData(c, 1)) {
            if (!c.isEmpty()) {
                break;
            }
        }
        // Empty here means the parser finished without producing any row at or after the start
        // row.
        if (c.isEmpty()) {
            throw new EPDMImportException(ResManager.loadKDString("文件解析错误，读取文件数据为空。", "EPDMAbstractImportService_1", "epm-epml-business", new Object[0]));
        }
        EPDMImportData headData = c.get(0);
        Map<Integer, String> data = headData.getData();
        List<EPDMImportField> allField = fieldGroup.getAllField();
        // Two checkers keep separate key maps for the whole file rather than per batch, so a
        // duplicate is caught even when the two rows land in different batches.
        UniqueCheck uniqueKeyCheck = new UniqueCheck();
        UniqueCheck uniqueCandidateCheck = new UniqueCheck();
        Map<Integer, Object[]> checkDBDataParams = null;
        while (checkoutData(c, batchLines)) {
            checkDBDataParams = new HashMap<>(batchLines);
            for (EPDMImportData importData : c) {
                Map<Integer, String> map = importData.getData();
                // A LinkedHashSet keeps messages in the order found and drops repeats of the same
                // text.
                Set<String> msg = new LinkedHashSet<>(map.size());
                String[] paramString = new String[allField.size()];
                // 遍历每个字段
                for (EPDMImportField importField : allField) {
                    String valueStr = importField.getValue(map);
                    if (importField.isMustInput() && StringUtils.isEmpty(valueStr)) {
                        msg.add(String.format(ResManager.loadKDString("字段 %1s 为必输字段，但映射数据为空。", "EPDMAbstractImportService_2", "epm-epml-business", new Object[0]),
                            importField.getField()));
                    }
                    int sqlIndex = importField.getSqlIndex();
                    // The raw string is stored at the field's sqlIndex, which buildImportConfig
                    // assigned in the same sequence that buildSql lists columns. Parameter
                    // positions therefore line up with the SQL placeholders.
                    paramString[sqlIndex] = valueStr;
                }
                // 列内重复性校验
                if (fieldGroup.isPrKeyInCandidateFieldList() || fieldGroup.isPkInField()) {
                    String format = ResManager.loadKDString("主键与第%1$s行相同，已忽略。", "EPDMAbstractImportService_3", "epm-epml-business", new Object[0]);
                    uniqueKeyCheck.check(importData, msg, paramString, format, fieldGroup.getPkFieldList());
                }
                // Candidate-key duplicates are checked only when the primary key is not itself
                // among the candidate fields.
                if (!fieldGroup.isPrKeyInCandidateFieldList() && !fieldGroup.getCandidateFieldList().isEmpty()) {
                    String format = ResManager.loadKDString("候选键与第%1$s行相同，已忽略。", "EPDMAbstractImportService_4", "epm-epml-business", new Object[0]);
                    uniqueCandidateCheck.check(importData, msg, paramString, format, fieldGroup.getCandidateFieldList());
                }
                Object[] param = new Object[allField.size()];
                for (EPDMImportField importField : allField) {
                    int sqlIndex = importField.getSqlIndex();
                    String valueStr = paramString[sqlIndex];
                    Object value = importField.conversionValue(valueStr);
                    // A non-null string that converts to null is reported as a type mismatch.
                    // DATETIME fields are exempt, so an unparseable date is stored as null without
                    // a message.
                    if (valueStr != null && value == null && DataModelFieldDataTypeEnum.DATETIME != importField.getDataTypeEnum()) {
                        String field = importField.getField();
                        String colIndex = importField.getFieldColIndex();
                        // colIndex is 1-based while the header row map is 0-based, hence the minus
                        // one.
                        String caption = data.get(importField.getColIndex() - 1);
                        msg.add(String.format(ResManager.loadKDString("方案列映射%1$s对应文件中第%2$s列（列名%3$s）“值%4$s”与数据表字段类型不一致，无法保存。",
                            "EPDMAbstractImportService_5",
                            "epm-epml-business", new Object[0]), field, colIndex, caption, valueStr));
                    }
                    param[sqlIndex] = value;
                }
                // A row with any message is logged once as failed and never reaches the database;
                // passing rows are keyed by their 1-based file row number.
                if (!msg.isEmpty()) {
                    logFail(importData.getRowIndex() + 1, msg);
                } else {
                    checkDBDataParams.put(importData.getRowIndex() + 1, param);
                }
            }
            // Sends this batch's valid rows for key lookup and buffering; the return value is not
            // used.
            checkDBData(fieldGroup, checkDBDataParams, importType, schemeObject);
        }
        // 剩余数据入库
        doUpdate(!updateParams.isEmpty(), schemeObject.getDynamicObject("datamodel"));
        doInsert(!insertParams.isEmpty(), schemeObject.getDynamicObject("datamodel"));

    }

    /**
     * Decides insert, update or failure for a batch of valid rows. It looks up stored rows in
     * pages using the candidate fields, or the primary key when there are none. The stored key and
     * audit values go into a map under the same normalized key text used for file rows. Each row
     * is then passed, in file order, to the per-row overload.
     */
    private String checkDBData(EPDMImportFieldGroup fieldGroup, Map<Integer, Object[]> params, String importType, DynamicObject schemeObject) {
        List<Integer> paramsIndexs = Lists.newArrayList(params.keySet());
        // Sorting keeps failure logging and buffer order aligned with the file's row order.
        paramsIndexs.sort(Comparator.comparingInt(a -> a));

        // 候选字段不为空，查询字段以候选字段为主，DB重复对比以候选字段为主；为空则以主键为准
        List<EPDMImportField> candidateFieldList = fieldGroup.getCandidateFieldList();
        // 主键对应schema上的字段
        List<EPDMImportField> pkFieldList = fieldGroup.getPkFieldList();
        List<EPDMImportField> qfFieldList = candidateFieldList.isEmpty() ? pkFieldList : candidateFieldList;
        // With neither primary nor candidate key nothing is looked up, and every row is treated as
        // not stored. OVERRIDE then fails every row, while NEW_ADD and OVERRIDE_NEW insert every
        // row.
        if (CollectionUtils.isEmpty(qfFieldList)) {
            // 无主键也无候选键：不查询已有数据，逐行按不存在处理
            paramsIndexs.forEach(index -> Optional.ofNullable(checkDBData(fieldGroup, params.get(index), importType, schemeObject, null))
                .ifPresent(retMsg -> logFail(index, Sets.newHashSet(retMsg))));
            return null;
        }
        // 数据模型id
        Long dataModelId = schemeObject.getDynamicObject("datamodel").getLong("id");

        int fieldsize = qfFieldList.size();
        // 根据唯一键查询
        Map<String, Map<String, Object>> existParamMap = new HashMap<>(params.size());
        try {
            // Caps the rows per query so rows times key fields stays within
            // CUDWrapper.conditionsMaxsize, and never above 400. For example, a limit of 1000 with
            // 2 key fields gives 500, which is capped to 400. If key fields outnumber the limit
            // the size becomes 0, and Guava's Lists.partition rejects a size below 1.
            int pageSize = Math.min(CUDWrapper.conditionsMaxsize / fieldsize, 400);
            List<List<Integer>> partions = Lists.partition(paramsIndexs, pageSize);
            for (List<Integer> paramsIndexsPage : partions) {
                // Parameters are laid out row by row: row i's j-th key value sits at i * fieldsize
                // + j. With 3 rows and 2 key fields there are 6 values, matching the placeholders
                // of three OR-ed copies of selectWhereCauseBatch.
                Object[] queryParam = new Object[paramsIndexsPage.size() * fieldsize];
                StringJoiner querySqlBatchWhere = new StringJoiner(" or ");
                int i = 0;
                for (Integer paramsIndex : paramsIndexsPage) {
                    Object[] param = params.get(paramsIndex);
                    for (int j = 0; j < fieldsize; j++) {
                        queryParam[i * fieldsize + j] = param[qfFieldList.get(j).getSqlIndex()];
                    }
                    querySqlBatchWhere.add("(" + selectWhereCauseBatch + ")");
                    i = i + 1;
                }
                EPDMImportField userField = auditFields.get(ErTableColEnum.CREATOR.getCode());
                EPDMImportField dateField = auditFields.get(ErTableColEnum.CREATETIME.getCode());
                // 批量查询已存在的数据，map中key为查询字段值拼装，保证与字段唯一性对应
                try (DataSet rows = getEpdmdbCommonService(dataModelId).queryDataSet(querySqlBatch, EPDMConstant.getDBRoute(dataModelId),
                    (querySqlBatch + querySqlBatchWhere).toLowerCase(Locale.ROOT), queryParam)) {
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        // Keeps the stored primary-key columns, plus creator and create time when
                        // they are tracked. Overwrites can then reuse the stored key and keep the
                        // original creation audit values.
                        Map<String, Object> existParam = new HashMap<>(pkFieldList.size());
                        // Built the same way as the file-side key so the two match. For key fields
                        // holding "A01 " and 5, both sides produce "A01@5".
                        String existParamKey = getUniqueKey(qfFieldList, row);
                        for (EPDMImportField importField : pkFieldList) {
                            String field = importField.getField();
                            existParam.put(field, row.get(field));
                        }
                        if (userField != null) {
                            existParam.put(userField.getField(), row.get(userField.getField()));
                        }
                        if (dateField != null) {
                            existParam.put(dateField.getField(), row.get(dateField.getField()));
                        }
                        existParamMap.put(existParamKey, existParam);
                    }
                }
            }
        } catch (Exception e) {
            // The SQL is logged and the exception rethrown, which fails the import task and sends
            // it to afterException2.
            LOG.error(String.format("checkDBData:sql=%s", querySqlBatch), e);
            throw e;
        }
        for (Integer paramsIndex : paramsIndexs) {
            Object[] param = params.get(paramsIndex);
            String existParamKey = getUniqueKey(qfFieldList, param);
            String retMsg = checkDBData(fieldGroup, param, importType, schemeObject, existParamMap.get(existParamKey));
            if (retMsg != null) {
                logFail(paramsIndex, Sets.newHashSet(retMsg));
            }
        }

        // Always returns null; failures are reported through logFail instead.
        return null;
    }

    /**
     * Joins the key-field values with "@". Database rows are read by column name, while file
     * params are read by sqlIndex.
     */
    private String getUniqueKey(List<EPDMImportField> qfFieldList, Object param) {
        String uniqueKey;
        if (param instanceof Row) {
            uniqueKey = qfFieldList.stream().map(e -> getUniqueKey(((Row) param).get(e.getField()))).collect(Collectors.joining("@"));
        } else {
            uniqueKey = qfFieldList.stream().map(e -> getUniqueKey(((Object[]) param)[e.getSqlIndex()])).collect(Collectors.joining("@"));
        }
        return uniqueKey;
    }

    /**
     * Normalizes values for comparison: null becomes an empty string, dates use sf, strings are
     * trimmed and anything else uses String.valueOf.
     */
    private String getUniqueKey(Object value) {
        if (null == value) {
            return "";
        }
        if (value instanceof Date) {
            return sf.format(value);
        }
        if (value instanceof String) {
            return value.toString().trim();
        }
        return String.valueOf(value);
    }

    /**
     * Applies the import mode to one row, given the stored row found for its key, or null when
     * none was found. OVERRIDE requires a stored row; OVERRIDE_NEW updates when one is found and
     * inserts otherwise; NEW_ADD requires that none exists. Any other importType buffers nothing
     * and returns null. Returns a failure message, or null once the row is buffered.
     */
    private String checkDBData(EPDMImportFieldGroup fieldGroup, Object[] param, String importType, DynamicObject schemeObject, Map<String, Object> row) {

        // 候选字段不为空，查询字段以候选字段为主，DB重复对比以候选字段为主
        List<EPDMImportField> candidateFieldList = fieldGroup.getCandidateFieldList();
        // 主键对应schema上的字段
        List<EPDMImportField> pkFieldList = fieldGroup.getPkFieldList();
        boolean pkInField = fieldGroup.isPkInField();
        DynamicObject dataModel = schemeObject.getDynamicObject("datamodel");
        try {
            if (EPDMImportLogConstant.ImportTypeEnum.OVERRIDE.getNumber().equals(importType)) {
                if (null == row) {
                    return ResManager.loadKDString("不存在满足候选键的数据，覆盖失败。", "EPDMAbstractImportService_7", "epm-epml-business", new Object[0]);
                }
                for (EPDMImportField importField : pkFieldList) {
                    String field = importField.getField();
                    int sqlIndex = importField.getSqlIndex();
                    Object oldKey = param[sqlIndex];
                    Object newKey = row.get(field);
                    // When the file does not map the primary key, the param holds a generated key.
                    // It is replaced with the stored key so the update's WHERE clause hits the
                    // existing row.
                    if (!pkInField) {
                        // 主键没有就赋值
                        param[sqlIndex] = newKey;
                        continue;
                    }
                    // 主键有值需要和数据库比较，如果一样就更新，否则不允许更新
                    if (!String.valueOf(oldKey).equals(String.valueOf(newKey))) {
                        return String.format(
                            ResManager.loadKDString("通过候选键在数据表中查得的数据%1$s，与主键%2$s在文件中映射的第%3$s列值%4$s不一致，不能保存。",
                                "EPDMAbstractImportService_6", "epm-epml-business", new Object[0]),
                            newKey, field, importField.getFieldColIndex(), oldKey);
                    }
                }
                // Before the row is queued for update, creator and create time are filled from the
                // stored row when the file left them empty.
                selAudit4Create(param, row);
                updateParams.add(param);
            } else if (EPDMImportLogConstant.ImportTypeEnum.OVERRIDE_NEW.getNumber().equals(importType)) {
                if (null != row) {
                    for (EPDMImportField importField : pkFieldList) {
                        String field = importField.getField();
                        int sqlIndex = importField.getSqlIndex();
                        Object oldKey = param[sqlIndex];
                        Object newKey = row.get(field);
                        if (!pkInField) {
                            // 主键没有就赋值
                            param[sqlIndex] = newKey;
                            continue;
                        }
                        // Unlike OVERRIDE, this compares with equals, so both values must have the
                        // same type. A null file key throws here, and the catch below turns that
                        // exception's message into the row's failure.
                        if (!oldKey.equals(newKey)) {
                            return String.format(
                                ResManager.loadKDString("通过候选键在数据表中查得的数据%1$s，与主键%2$s在文件中映射的第%3$s列值%4$s不一致，不能保存。",
                                    "EPDMAbstractImportService_6", "epm-epml-business", new Object[0]),
                                newKey, field, importField.getFieldColIndex(), oldKey);
                        }
                    }
                    selAudit4Create(param, row);
                    updateParams.add(param);
                } else {
                    insertParams.add(param);
                }
            } else if (EPDMImportLogConstant.ImportTypeEnum.NEW_ADD.getNumber().equals(importType)) {
                if (null != row) {
                    return ResManager.loadKDString("存在满足候选键的数据，新增失败。", "EPDMAbstractImportService_8", "epm-epml-business", new Object[0]);
                }
                insertParams.add(param);
            }
        } catch (Exception ex) {
            // Any exception from this row becomes its failure message instead of aborting the
            // batch.
            return ex.getMessage();
        }

        // Checked after every buffered row, so a buffer is written once it holds batchLines + 1
        // rows, which is 1001 with the default. Rows that return a failure message earlier skip
        // this check.
        doUpdate(updateParams.size() > batchLines, dataModel);
        doInsert(insertParams.size() > batchLines, dataModel);

        return null;
    }

    /**
     * Creator is taken from the stored row when IDUtils.isEmptyObj reports the file value as
     * empty; create time only when it is null. The length guards skip fields whose index lies
     * outside the param array.
     */
    private void selAudit4Create(Object[] params, Map<String, Object> dbRowData) {
        EPDMImportField userField = auditFields.get(ErTableColEnum.CREATOR.getCode());
        EPDMImportField dateField = auditFields.get(ErTableColEnum.CREATETIME.getCode());
        if (userField != null && params.length > userField.getSqlIndex()) {
            Object createUserNew = params[userField.getSqlIndex()];
            if (IDUtils.isEmptyObj(createUserNew)) {
                params[userField.getSqlIndex()] = dbRowData.get(userField.getField());
            }
        }
        if (dateField != null && params.length > dateField.getSqlIndex()) {
            Object createTime = params[dateField.getSqlIndex()];
            if (createTime == null) {
                params[dateField.getSqlIndex()] = dbRowData.get(dateField.getField());
            }
        }
    }

    /**
     * Stamps modifier and modify time, then builds an ordered map from sqlIndex to column for the
     * WHERE fields so the service can pick key values out of each param row. After executing, the
     * buffer is cleared.
     */
    private void doUpdate(boolean isSave, DynamicObject dataModel) {
        if (isSave) {
            Long dataModelId = dataModel.getLong("id");
            updateAuditInfo(true);
            LinkedHashMap<Integer, String> whereFields = updateWhereCauseList.stream().collect(
                Collectors.toMap(e -> e.getSqlIndex(), e -> e.getField(), (k1, k2) -> k1, LinkedHashMap::new));
            getEpdmdbCommonService(dataModelId).executeUpdate(updateSql.toLowerCase(Locale.ROOT), updateFields, updateParams, whereFields);
            updateParams.clear();
        }
    }

    /**
     * Stamps creator and create time before executing the batch insert, then clears the buffer so
     * the next rows start empty.
     */
    private void doInsert(boolean isSave, DynamicObject dataModel) {
        if (isSave) {
            Long dataModelId = dataModel.getLong("id");
            updateAuditInfo(false);
            //执行insert插入
            getEpdmdbCommonService(dataModelId).executeInsert(getTableName(dataModel), insertSql.toLowerCase(Locale.ROOT), insertParams, candidateKeysCopy);
            insertParams.clear();
        }
    }

    /**
     * Updates touch the modifier and modify-time columns, and inserts touch creator and create
     * time. The user is written when the value is null or the Long 0; the time is written only
     * when the value is null. One timestamp is shared by the whole batch.
     */
    protected void updateAuditInfo(boolean isUpdate) {
        // 获取需要插入或更新的用户和时间字段
        EPDMImportField userField = isUpdate? auditFields.get(ErTableColEnum.MODIFIER.getCode()): auditFields.get(ErTableColEnum.CREATOR.getCode());
        EPDMImportField dateField = isUpdate ? auditFields.get(ErTableColEnum.MODIFYTIME.getCode()): auditFields.get(ErTableColEnum.CREATETIME.getCode());
        List<Object[]> dataList = isUpdate ? this.updateParams : this.insertParams;
        if (dataList.isEmpty() || (userField == null && dateField == null)) {
            return;
        }
        long userId = UserUtils.getUserId();
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        for (Object[] row : dataList) {
            if (userField != null) {
                if (userField.getSqlIndex() < row.length) {
                    Object currentVal = row[userField.getSqlIndex()];
                    if (currentVal == null || currentVal.equals(0L)) {// 原值为空或为0时填入当前用户
                        row[userField.getSqlIndex()] = userId;
                    }
                }
            }
            if (dateField != null) {
                if(dateField.getSqlIndex() < row.length){
                    Object currentVal = row[dateField.getSqlIndex()];
                    if(currentVal == null){
                        row[dateField.getSqlIndex()] = nowTime;
                    }
                }
            }
        }
    }

    /**
     * For scheme 7 and log "42" with no dbtype the key is IMPT_SUSPEND_7_42; with a dbtype its
     * enum name is appended after another underscore.
     */
    public static String getSuspendKey(Object schemeId, String logId, ImportDBTypeEnum dbtype) {
        String dbtypekey = null != dbtype ? "_" + dbtype.name() : "";
        return "IMPT_SUSPEND_" + schemeId + "_" + logId + dbtypekey;
    }

    public static void cacheImportInfo(String cacheKey, EPDMImportInfo importinfo) {
        // Stored with a timeout argument of 2 * 60 * 60.
        AppCacheProxyServiceHelper.put(cacheKey, importinfo, 2 * 60 * 60);
    }

    private static String getImportDBTypeCacheKey(String logId) {
        return "IMPT_SUSPEND_DBTYPE_" + logId;
    }

    /**
     * Returns 0 when nothing is cached; a non-numeric cached string makes parseInt throw.
     */
    public static int getImportDBTypeIndex(String logId) {
        String seria = AppCacheProxyServiceHelper.getString(getImportDBTypeCacheKey(logId));
        return StringUtils.isNotEmpty(seria) ? Integer.parseInt(seria) : 0;
    }

    public static void cacheImportDBType(String logId, int dbtypeIndex) {
        AppCacheProxyServiceHelper.put(getImportDBTypeCacheKey(logId), dbtypeIndex, 2 * 60 * 60);
    }

    /**
     * Stamps the log id onto info so cached progress can be tied to its log record.
     */
    protected EPDMAbstractImportService(IAppCache appCache, Object schemeId, long logId) {
        this.schemeId = schemeId;
        this.logId = logId;
        info.setLogId(logId);
    }

    /**
     * Marks the log running, then loads the scheme asynchronously. Parsing and importing start as
     * two tasks after it, and each failure path goes through afterException2. When both tasks
     * finish, the final status and result text are written.
     */
    public void doImport(String filePath, String importType) {
        EPDMImportLogHelper.updateLogProcess(logId, EPDMImportLogConstant.ProcessEnum.RUNNING, null, null);
        EpbsFuture<DynamicObject> queryConfigFuture = EpbsFuture.supplyAsync(() -> EPDMImportSchemeHelper.queryConfigById(schemeId));
        queryConfigFuture.exceptionally(ex -> {
            afterException2(ex);
            return null;
        });

        EpbsFuture<Void> resolveFuture = queryConfigFuture.thenAcceptAsync(schemeObject -> {

            String sheet = schemeObject.getString("sheet");
            int startRowIndex = schemeObject.getInt("startrow");
            // startrow is 1-based. With startrow 2, zero-based row 1 is queued as the header with
            // dataIndex -1 and is not counted. Rows 2 and onward are counted and get dataIndex 0,
            // 1 and so on. Row 0 is dropped.
            int startRowFromZero = startRowIndex - 1;
            // 逐行接收解析出的数据并放入队列
            Consumer<EPDMImportData> consumerRow = importData -> {
                // Set by validateDbField once a mapped column is missing, so later rows are
                // dropped without being queued.
                if (info.isStopResolve()) {
                    return;
                }
                // Throws once total reaches maxLine. That stops resolveFile, and because
                // overMaxLine has already set importComplete, the catch below swallows the error.
                overMaxLine();
                if (importData.getRowIndex() > startRowFromZero) {
                    // 从起始行开始算
                    info.setTotal(info.getTotal() + 1);
                }
                if (importData.getRowIndex() >= startRowFromZero) {
                    // 0开始算
                    importData.setDataIndex(importData.getRowIndex() - startRowFromZero - 1);
                    pull(importData);
                }
            };
            try {
                // 解析导入文件
                resolveFile(filePath, sheet, consumerRow);
            } catch (Exception e) {
                // For any other parse error, resolve is still marked complete before rethrowing.
                // The import task's checkoutData loop can then end instead of waiting for rows
                // that will never come.
                if (!info.isImportComplete()) {
                    // 解析失败也结束解析，导入线程不再等待数据
                    info.setResolveComplete(true);
                    throw e;
                }

            }
            info.setResolveComplete(true);
        });
        resolveFuture.exceptionally(ex -> {
            afterException2(ex);
            return null;
        });
        // Builds the mapping and SQL in parallel with parsing; rows queued meanwhile wait in
        // dataQueue.
        EpbsFuture<Void> importFuture = queryConfigFuture.thenAcceptAsync(schemeObject -> {
            EPDMImportFieldGroup config = buildImportConfig(schemeObject);
            doImport(config, importType, schemeObject);
        });
        importFuture.exceptionally(ex -> {
            afterException2(ex);
            return null;
        });
        // 解析和导入线程执行完毕后汇总结果
        EpbsFuture.allOf(resolveFuture, importFuture).thenRun(() -> {
            // FAIL when no rows were counted or every counted row failed, SUCCESS when none
            // failed, PARTIAL_SUCCESS otherwise. For example, total 10 with fail 3 gives partial
            // success, and total 10 with fail 10 gives fail.
            EPDMImportLogConstant.ProcessEnum processEnum =
                ( info.getTotal() == 0 || (info.getTotal() - info.getFail()) == 0) ? EPDMImportLogConstant.ProcessEnum.FAIL :
                    info.getFail() == 0 ? EPDMImportLogConstant.ProcessEnum.SUCCESS : EPDMImportLogConstant.ProcessEnum.PARTIAL_SUCCESS;
            // A stored error message, such as the row-limit notice, turns an otherwise clean run
            // into partial success.
            if (processEnum == EPDMImportLogConstant.ProcessEnum.SUCCESS && StringUtils.isNotEmpty(info.getErrorMsg())) {
                processEnum = EPDMImportLogConstant.ProcessEnum.PARTIAL_SUCCESS;
            }
            String result = buildResult();
            EPDMImportLogHelper.updateLogProcess(logId, processEnum, getResultKey(), result);
            importComplete();
            clearCache();
        });
        // Publishes the initial state at once, while both tasks are still running.
        cacheInfo();
    }

    private void clearCache() {
    }

    /**
     * Builds the field list in a fixed order that sets each sqlIndex: mapped non-candidate fields
     * first, then preset default fields, then candidate fields, then the primary key last. It also
     * records the table's key columns and audit fields, checks every field against the table's
     * columns and builds the SQL.
     */
    private EPDMImportFieldGroup buildImportConfig(DynamicObject schemeObject) {
        //文件配置
        DynamicObjectCollection collection = schemeObject.getDynamicObjectCollection("attachment");
        // Only the first attachment is read; its type tells parseIntCol how to read column names.
        DynamicObject dynamicObject = collection.get(0);
        DynamicObject att = dynamicObject.getDynamicObject("fbasedataid");
        String type = att.getString("type");
        //数据模型
        DynamicObject dataModel = schemeObject.getDynamicObject("datamodel");
        String table = getTableName(dataModel);
        long id = dataModel.getLong("id");
        //数据模型预置的默认赋值字段
        Map<String, Supplier<String>> otherField = DEFAULT_FIELD.getOrDefault(id, Collections.emptyMap());
        //字段名与数据类型的映射
        Map<String, DataModelFieldDataTypeEnum> fieldDataTypeMap = EPDMImportSchemeHelper.queryFieldDataTypeMap(id);
        //获取对应的表格,引入方案的映射表格
        DynamicObjectCollection mappingColl = schemeObject.getDynamicObjectCollection("entryentity");
        //Map<字段名，表格行对象>
        Map<String, DynamicObject> fieldDyMap = mappingColl.stream()
            .collect(Collectors.toMap(dy1 -> dy1.getString("fieldname").toUpperCase(Locale.ROOT), dy1 -> dy1, (k1, k2) -> k1));
        Set<String> candidateKeys = new HashSet<>(4);
        //数据库查询、字段操作
        Long dataModelId = dataModel.getLong("id");
        AbsDataSource ds = getDataSource(dataModelId);
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        // Audit columns are tracked only when the data model has a biz extension.
        boolean isEmr = DataModelServiceHelper.get().queryDataModelBizExtByPreModel(dataModelId) != null;
        Set<String> auditKeys = Sets.newHashSet(
            ErTableColEnum.CREATOR.getCode(), ErTableColEnum.CREATETIME.getCode(), ErTableColEnum.MODIFIER.getCode(), ErTableColEnum.MODIFYTIME.getCode());
        //获取数据库中表的主键
        List<String> primaryKeys = ddlWrapper.getPrimaryKeys(ds, table);
        candidateKeysCopy.addAll(primaryKeys);
        //获取数据库中表的字段名
        List<String> columnNames = ddlWrapper.getColumnNames(ds, table);
        // Only the first primary-key column is treated as the key.
        String primaryKey = primaryKeys.isEmpty() ? "" : primaryKeys.get(0);
        otherField.remove(primaryKey);
        String keyUpperName = primaryKey.toUpperCase(Locale.ROOT);
        // The key's mapping row is taken out so the loop below does not treat it as an ordinary
        // field.
        DynamicObject pkDy = fieldDyMap.remove(keyUpperName);
        //获取数据库中表的字段对象
        List<FieldInfo> fieldInfo = ddlWrapper.getFieldInfo(ds, table);
        Map<String, FieldInfo> fieldInfoMap = fieldInfo.stream().collect(Collectors.toMap(info -> info.getFieldName().toUpperCase(Locale.ROOT), info -> info));
        //数据库字段索引，随着每个字段EPDMImportField 增长
        int sqlIndex = 0;
        EPDMImportFieldGroup fieldGroup = new EPDMImportFieldGroup();
        for (Map.Entry<String, DynamicObject> dynamicEntry : fieldDyMap.entrySet()) {
            String fieldName = dynamicEntry.getKey();
            DynamicObject dy = dynamicEntry.getValue();
            // Candidate fields are deferred so their indexes come after all ordinary and preset
            // fields.
            if (dy.getBoolean("iscandidatekey")) {
                // 候选字段
                candidateKeys.add(fieldName);
                continue;
            }
            String fieldUpperName = fieldName.toUpperCase(Locale.ROOT);
            String startCol = dy.getString("colname");
            // parseIntCol yields a 1-based column number; -1 means the field has no file column.
            int colIndex = StringUtils.isEmpty(startCol) ? -1 : EPDMImportSchemeHelper.parseIntCol(startCol, type);
            String staticValue = dy.getString("value");
            String dfValue = dy.getString("defaultvalue");
            String field = dy.getString("fieldname");
            // A field with no column, no static value and no default is skipped, except for the
            // audit columns of an extended model. Those are kept so updateAuditInfo can fill them.
            if (StringUtils.isEmpty(startCol) && StringUtils.isEmpty(staticValue) && StringUtils.isEmpty(dfValue)) {
                if (!(isEmr && auditKeys.contains(field))) {
                    continue;
                }
            }
            EPDMImportField importField = new EPDMImportField();
            importField.setField(field);
            importField.setSqlIndex(sqlIndex++);
            importField.setFieldColIndex(startCol);
            importField.setColIndex(colIndex);
            // Values resolve in this order: static value first, then the file cell, then the
            // default.
            importField.setDfValue(map -> getDfValue(map, colIndex, staticValue, dfValue, schemeObject));
            // 字段校验
            importField.setConversionFunc(EPDMImportSchemeHelper.valueConversionFunc(fieldInfoMap.get(fieldUpperName), fieldDataTypeMap.get(fieldUpperName)));
            importField.setDataTypeEnum(fieldDataTypeMap.get(fieldUpperName));
            importField.setMustInput(dy.getBoolean("isrequired"));
            fieldGroup.addFieldList(importField);
            if (isEmr && auditKeys.contains(field)) {
                auditFields.put(importField.getField(), importField);
            }
        }
        // 其他字段
        for (Map.Entry<String, Supplier<String>> entry : otherField.entrySet()) {
            String fieldName = entry.getKey();
            Supplier<String> supplier = entry.getValue();
            String fieldUpperName = fieldName.toUpperCase(Locale.ROOT);
            EPDMImportField importField = new EPDMImportField();
            importField.setField(fieldName);
            importField.setSqlIndex(sqlIndex++);
            importField.setFieldColIndex("");
            importField.setColIndex(-1);
            importField.setDfValue(map -> getOtherFieldValue(supplier.get()));
            importField.setConversionFunc(EPDMImportSchemeHelper.valueConversionFunc(fieldInfoMap.get(fieldUpperName), fieldDataTypeMap.get(fieldUpperName)));
            importField.setDataTypeEnum(fieldDataTypeMap.get(fieldUpperName));
            fieldGroup.addFieldList(importField);
        }
        fieldDyMap.put(primaryKey, pkDy);
        // 主键在候选键中
        Optional.ofNullable(pkDy).filter(dy1 -> dy1.getBoolean("iscandidatekey")).ifPresent(dy1 -> fieldGroup.setPrKeyInCandidateFieldList(true));

        for (String fieldName : candidateKeys) {
            DynamicObject dy = fieldDyMap.get(fieldName);
            String fieldUpperName = fieldName.toUpperCase(Locale.ROOT);
            String startCol = dy.getString("colname");
            int colIndex = StringUtils.isEmpty(startCol) ? -1 : EPDMImportSchemeHelper.parseIntCol(startCol, type);
            String staticValue = dy.getString("value");
            String dfValue = dy.getString("defaultvalue");

            EPDMImportField importField = new EPDMImportField();
            importField.setField(dy.getString("fieldname"));
            importField.setSqlIndex(sqlIndex++);
            importField.setFieldColIndex(startCol);
            importField.setColIndex(colIndex);
            importField.setDfValue(map -> getDfValue(map, colIndex, staticValue, dfValue, schemeObject));
            // 字段校验
            importField.setConversionFunc(EPDMImportSchemeHelper.valueConversionFunc(fieldInfoMap.get(fieldUpperName), fieldDataTypeMap.get(fieldUpperName)));
            importField.setDataTypeEnum(fieldDataTypeMap.get(fieldUpperName));
            // When the key is among the candidates, the candidate fields join the ordinary list.
            // They then land in the UPDATE SET clause, and lookups fall back to the primary key
            // alone.
            if (fieldGroup.isPrKeyInCandidateFieldList()) {
                fieldGroup.addFieldList(importField);
            } else {
                fieldGroup.addCandidateFieldList(importField);
            }
        }
        // 主键
        if (StringUtils.isNotEmpty(primaryKey)) {
            FieldInfo pkInfo = fieldInfoMap.get(keyUpperName);
            DataModelFieldDataTypeEnum dataTypeEnum = fieldDataTypeMap.get(keyUpperName);
            // A key with no data-type entry and a non-VARCHAR column is treated as LONG.
            if (dataTypeEnum == null && !"VARCHAR".equalsIgnoreCase(pkInfo.getDataType())) {
                // 主键非varchar类型，默认bigint
                dataTypeEnum = DataModelFieldDataTypeEnum.LONG;
            }
            String startCol = "";
            String field = pkInfo.getFieldName();
            if (null != pkDy) {
                startCol = pkDy.getString("colname");
                field = pkDy.getString("fieldname");
            }
            int colIndex = StringUtils.isEmpty(startCol) ? -1 : EPDMImportSchemeHelper.parseIntCol(startCol, type);
            // True only when the scheme maps the primary key to a file column; this flag drives
            // the key comparisons in the per-row check.
            fieldGroup.setPkInField(!StringUtils.isEmpty(startCol));
            // A VARCHAR key is generated by DB.genStringId for the table; any other type uses
            // DB.genGlobalLongId as text.
            Supplier<String> dfValue = dataTypeEnum == DataModelFieldDataTypeEnum.VARCHAR ?
                () -> DB.genStringId(table) : () -> String.valueOf(DB.genGlobalLongId());
            EPDMImportField importField = new EPDMImportField();
            importField.setField(field);
            // Not incremented, because the key is the last field assigned an index.
            importField.setSqlIndex(sqlIndex);
            importField.setFieldColIndex(startCol);
            importField.setColIndex(colIndex);
            // Uses the file cell when the column is mapped and the cell is present; otherwise a
            // new key is generated for each row.
            importField.setDfValue(map -> {
                if (colIndex > -1) {
                    return Optional.ofNullable(map.get(colIndex - 1)).orElseGet(dfValue);
                } else {
                    return dfValue.get();
                }
            });
            // 字段校验
            importField.setConversionFunc(EPDMImportSchemeHelper.valueConversionFunc(pkInfo, dataTypeEnum));
            importField.setDataTypeEnum(dataTypeEnum);

            fieldGroup.addPkFieldList(importField);
        }

        // 校验字段
        validateDbField(fieldGroup, columnNames);
        // 构建SQL
        buildSql(table, fieldGroup, dataModelId);
        return fieldGroup;
    }

    /**
     * Drops anything from the first "@" and lower-cases the rest, so "ABC@1" becomes "abc".
     */
    private String getTableName(DynamicObject dataModel) {
        String number = dataModel.getString("number");
        String table = number.split("@")[0];
        return table.toLowerCase(Locale.ROOT);
    }

    /**
     * If any mapped field is missing from the table, parsing is stopped and total is set to 0 so
     * the final status is FAIL. The error names the first missing field.
     */
    private void validateDbField(EPDMImportFieldGroup fieldGroup, List<String> columnNames) {
        // 校验数据库字段
        List<EPDMImportField> fields = new ArrayList<>(16);
        fields.addAll(fieldGroup.getPkFieldList());
        fields.addAll(fieldGroup.getCandidateFieldList());
        fields.addAll(fieldGroup.getFieldList());
        Set<String> cNames = columnNames.stream().map(e -> e.toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet());
        for (EPDMImportField field : fields) {
            if (StringUtils.isNotEmpty(field.getField()) && !cNames.contains(field.getField().toLowerCase(Locale.ENGLISH))) {
                info.setStopResolve(true);
                info.setTotal(0);
                throw new EPDMImportException(String.format(ResManager.loadKDString("字段%s不存在数据库中，全部失败。", "EPDMAbstractImportService_9", "epm-epml-business", new Object[0]), field.getField()));
            }
        }
    }

    /**
     * A static value wins via getStaticFxValue. Next comes the file cell at colIndex - 1, falling
     * back to the default when the cell is absent; unmapped fields get the default.
     */
    private String getDfValue(Map<Integer, String> map, int colIndex, String staticValue, String dfValue, DynamicObject schemeObject) {
        if (StringUtils.isNotEmpty(staticValue)) {
            return EPDMImportSchemeHelper.getStaticFxValue(staticValue, schemeObject);
        }
        if (colIndex > -1) {
            return Optional.ofNullable(map.get(colIndex - 1)).orElseGet(() -> dfValue);
        }
        return dfValue;
    }

    private String getOtherFieldValue(String dfValue) {
        if (FUN_LOG_ID.equals(dfValue)) {
            return String.valueOf(logId);
        }
        return dfValue;
    }

    /**
     * Builds the insert, update and lookup SQL in sqlIndex order. For ordinary fields a, b,
     * candidate c and key id it gives: insert into t(a,b,c,id)values(?,?,?,?), update t set
     * a=?,b=?,c=? where id=?, and lookup SELECT top 1000 id,c FROM t WHERE c=?.
     */
    private void buildSql(String table, EPDMImportFieldGroup fieldGroup, Long dataModelId) {
        // 构建sql，batch sql
        List<EPDMImportField> pkFieldList = fieldGroup.getPkFieldList();
        List<EPDMImportField> candidateFieldList = fieldGroup.getCandidateFieldList();
        List<EPDMImportField> fieldList = fieldGroup.getFieldList();

        StringJoiner fieldName = new StringJoiner(",");
        StringJoiner questionMark = new StringJoiner(",");
        // schema配置字段
        StringJoiner updateSetCause = new StringJoiner(",");
        for (EPDMImportField importField : fieldList) {
            String field = importField.getField();
            fieldName.add(field);
            questionMark.add("?");
            updateSetCause.add(field + "=" + "?");
            updateFields.add(field);
        }

        StringJoiner updateWhereCause = new StringJoiner(" and ");
        StringJoiner selectWhereCause = new StringJoiner(" and ");

        // 候选键
        List<String> selectWhereCauseList = new ArrayList<>(16);
        List<String> selectFieldBatch = new ArrayList<>(16);
        for (EPDMImportField importField : candidateFieldList) {
            String field = importField.getField();
            fieldName.add(field);
            questionMark.add("?");
            // Without a primary key the candidates identify the row, so they go into the UPDATE
            // WHERE clause; otherwise they are updatable SET columns.
            if (pkFieldList.isEmpty()) {
                updateWhereCause.add(field + "=" + "?");
                updateWhereCauseList.add(importField);
                selectFieldBatch.add(field);
            } else {
                updateSetCause.add(field + "=" + "?");
                updateFields.add(field);
            }
            selectWhereCause.add(field + "=" + "?");
            selectWhereCauseList.add(field);
        }

        // 主键
        for (EPDMImportField importField : pkFieldList) {
            String field = importField.getField();
            fieldName.add(field);
            questionMark.add("?");
            updateWhereCause.add(field + "=" + "?");
            updateWhereCauseList.add(importField);

            // The key joins the lookup condition only when no separate candidate fields exist.
            if (fieldGroup.isPrKeyInCandidateFieldList() || candidateFieldList.isEmpty()) {
                selectWhereCause.add(field + "=" + "?");
                selectWhereCauseList.add(field);
            }
            selectFieldBatch.add(field);
        }
        insertSql = "insert into " + table + "(" + fieldName + ")values(" + questionMark + ")";
        updateSql = "update " + table + " set " + updateSetCause + " where " + updateWhereCause;
        selectWhereCauseBatch = selectWhereCause.toString();
        selectFieldBatch.addAll(selectWhereCauseList);
        //审计字段补充
        EPDMImportField userField = auditFields.get(ErTableColEnum.CREATOR.getCode());
        EPDMImportField dateField = auditFields.get(ErTableColEnum.CREATETIME.getCode());
        if (userField != null) {
            selectFieldBatch.add(userField.getField());
        }
        if (dateField != null) {
            selectFieldBatch.add(dateField.getField());
        }
        // 过滤重复字段
        selectFieldBatch = selectFieldBatch.stream().distinct().collect(Collectors.toList());
        // The table suffix comes from DbQueryUtils.getCKFinal, driven by whether the table is a
        // ClickHouse ReplacingMergeTree.
        querySqlBatch = "SELECT top " + batchLines + " " + String.join(",", selectFieldBatch) + " FROM " + table + DbQueryUtils.getCKFinal(isCKFinal(dataModelId, table)) + " WHERE ";
    }

    /**
     * A failure while writing the error log is only logged, so the exception flag and completion
     * state are still set and published.
     */
    private void afterException2(Throwable ex) {
        try {
            afterException(ex);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        info.setHasException(true);
        // 完成
        importComplete();
        clearCache();
    }

    private void afterException(Throwable ex) {
        // 异常处理，记录日志
        String stack = ThrowableHelper.toString(ex);
        // When the cause is an EPDMImportException, only its message is stored instead of the full
        // stack trace.
        if (null != ex.getCause() && ex.getCause() instanceof EPDMImportException) {
            stack = ex.getCause().getMessage();
        }
        // Text over 2000 characters is cut to its first 1900 characters plus "...".
        String result = stack.length() > 2000 ? stack.substring(0, 1900) + "..." : stack;
        EPDMImportLogHelper.updateLogProcess(logId, EPDMImportLogConstant.ProcessEnum.FAIL, getResultKey(), result);
    }

    /**
     * Each call adds one failure and stores the messages under the row number, then republishes
     * progress.
     */
    public void logFail(int rowIndex, Collection<String> msg) {
        info.setFail(info.getFail() + 1);
        logDesc.put(rowIndex, msg);
        cacheInfo();
    }

    /**
     * Busy-waits until rows arrive or parsing is done. resolveComplete is read before draining, so
     * rows queued in between are still taken on the next pass. Returns false only when the
     * collection is empty and parsing has finished.
     */
    public boolean checkoutData(Collection<EPDMImportData> collection, int batch) {
        collection.clear();
        boolean resolveComplete = false;
        while (collection.isEmpty() && !resolveComplete) {
            resolveComplete = info.isResolveComplete() && dataQueue.isEmpty();
            dataQueue.drainTo(collection, batch);
        }
        int importRow = info.getImportRow();
        // 当前处理到的行数
        info.setImportRow(importRow + collection.size());
        cacheInfo();
        return !resolveComplete;
    }

    /**
     * resolveRow mirrors total, so the header row is not counted.
     */
    private void pull(EPDMImportData importData) {
        dataQueue.offer(importData);
        // 当前解析到的行数
        info.setResolveRow(info.getTotal());
        cacheInfo();
    }

    /**
     * One summary line, then one line per failed row in ascending row order. For example, total 10
     * with fail 2 reports 8 imported and 2 failed.
     */
    protected String buildResult() {
        List<Integer> rows = Lists.newArrayList(logDesc.keySet());
        rows.sort(Comparator.comparingInt(a -> a));
        StringJoiner joiner = new StringJoiner("\n");
        int total = info.getTotal();
        int fail = info.getFail();
        String extMsg = StringUtils.isNotEmpty(info.getErrorMsg()) ? String.format("(%s)", info.getErrorMsg()) : "";
        if (fail == 0) {
            joiner.add(String.format(ResManager.loadKDString("共%1$s条数据，全部导入成功%2$s。", "EPDMAbstractImportService_10", "epm-epml-business", new Object[0]), total, extMsg));
        } else {
            joiner.add(String.format(ResManager.loadKDString("导入成功%1$s条数据，失败%2$s数据%3$s。", "EPDMAbstractImportService_11", "epm-epml-business", new Object[0]),
                total - fail, fail, extMsg));
        }
        for (Integer row : rows) {
            Collection<String> rowlog = logDesc.get(row);
            joiner.add(String.format(ResManager.loadKDString("第%1$s行  %2$s", "EPDMAbstractImportService_12", "epm-epml-business", new Object[0]), row, String.join(" ", rowlog)));
        }
        return joiner.toString();
    }

    /**
     * Checked before a row is counted, so with maxLine 100000 exactly 100000 rows are counted and
     * the next one throws. The message shows maxLine / 10000, which is 10 here. Rows already
     * queued still import; the method never returns true.
     */
    protected boolean overMaxLine() {
        boolean flag = info.getTotal() >= maxLine;
        String errorMsg = "";
        if (flag) {
            int n = maxLine / 10000;
            errorMsg = String.format(ResManager.loadKDString("导入数据量上限为%1$s万条，已自动截取前%2$s万条数据导入。",
                "EPDMAbstractImportService_13",
                "epm-epml-business", new Object[0]), n, n);
            info.setImportComplete(true);
            info.setErrorMsg(errorMsg);
            // 仅仅停止解析，数据仍然导入
            throw new KDBizException(errorMsg);
        }
        return flag;
    }

    private void importComplete() {
        info.setImportComplete(true);
        cacheInfo();
    }

    /**
     * Writes the whole info object under the suspend key on each call.
     */
    private void cacheInfo() {
        LOG.info("cacheInfo:" + info);
        cacheImportInfo(getSuspendKey(schemeId, String.valueOf(logId), dbtype), info);
    }

    /**
     * Only a ClickHouse service can yield true; other databases use no suffix.
     */
    private boolean isCKFinal(Long dataModelId, String table) {
        EPDMDBCommonService epdmdbCommonService = getEpdmdbCommonService(dataModelId);
        if (epdmdbCommonService instanceof EPDMDBClickHouseService) {
            return DbQueryUtils.isReplacingMergeTree(((EPDMDBClickHouseService) epdmdbCommonService).getDs(), table);
        }
        return false;
    }

    /**
     * Cached in ThreadCache per data model and dbtype, so repeated calls on one thread reuse the
     * same service.
     */
    private EPDMDBCommonService getEpdmdbCommonService(Long dataModelId) {
        return (EPDMDBCommonService) ThreadCache.get("getEpdmdbCommonService_" + dataModelId + getDBTypeCacheKey(), () -> EPDMDBService.getByDs(dataModelId, getDataSource(dataModelId)));
    }

    private AbsDataSource getDataSource(Long dataModelId) {
        return (AbsDataSource) ThreadCache.get("getDataSource_" + dataModelId + getDBTypeCacheKey(), () -> EPDMImportSchemeHelper.getDataSource(dataModelId, dbtype));
    }

    private String getDBTypeCacheKey() {
        String dbtypekey = null != dbtype ? "_" + dbtype.name() : "";
        return dbtypekey;
    }

    private String getResultKey() {
        int index = dbtypeIndex < EPDMImportLogConstant.RESULTS.size() ? dbtypeIndex : 0;
        return (String) EPDMImportLogConstant.RESULTS.get(index);
    }

    public void setDbtype(ImportDBTypeEnum dbtype) {
        this.dbtype = dbtype;
    }

    public void setDbtypeIndex(int dbtypeIndex) {
        this.dbtypeIndex = dbtypeIndex;
    }

    /**
     * Remembers the 1-based row number where each joined key string first appeared. A later row
     * with the same string gets a message naming that first row and is not recorded itself.
     */
    static class UniqueCheck {
        private final Map<String, Integer> uniqueStrColMap = new HashMap<>(8);

        public void check(EPDMImportData importData, Set<String> msg, String[] paramString,
                          String format, List<EPDMImportField> fieldList) {
            String uniqueStr = fieldList.stream().map(EPDMImportField::getSqlIndex).map(sqlIndex -> paramString[sqlIndex]).collect(Collectors.joining("@"));
            Integer integer = uniqueStrColMap.get(uniqueStr);
            if (integer != null) {
                msg.add(String.format(format, integer));
            } else {
                uniqueStrColMap.put(uniqueStr, importData.getRowIndex() + 1);
            }
        }
    }
}
