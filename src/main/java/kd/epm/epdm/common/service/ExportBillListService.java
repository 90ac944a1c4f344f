/*
 * Exports a model list to an Excel workbook and returns a temporary download URL. The constructor
 * copies the list's columns, captions and filters. queryData maps the columns to queryable
 * properties, rejects exports over the row limit and writes a bold header row. It then pages
 * through the data in batches of BATCH_SIZE, writes each row cell by cell and runs the batch
 * callback after each page. export must follow queryData for the file to contain data: it writes
 * the workbook to bytes, stores it in the temp file cache and always disposes the streaming
 * workbook, so each queryData/export pair yields one file.
 */
package kd.epm.epdm.common.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.epm.epdm.common.function.IRunnable;
import kd.epm.epdm.common.util.MetadataUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 模型列表导出 Excel：按列表的列逐批查询表单数据写入工作表，每批写完后执行批处理动作（如批量翻译名称），导出为临时文件
 */
public class ExportBillListService extends EPDMBillListService {

    /** 一次导出的最大行数 */
    protected static final int MAX_EXPORT_ROWS = 1_000_000;
    /** 每批查询的行数 */
    protected static final int BATCH_SIZE = 1000;
    /** 无权限字段的显示值 */
    protected static final String NO_PERM_VALUE = "***";

    /**
     * Source list whose order-by is reused for the query; it is null when the no-argument
     * constructor is used.
     */
    protected BillList billList;
    /**
     * Export name, also used as the sheet name and file name after characters not allowed in sheet
     * names are replaced.
     */
    protected String expFileName;
    /**
     * When set and non-zero, the table service is chosen from this data model instead of from the
     * entity's metadata route.
     */
    protected Long dataModelId;
    /** 导出的列（列表字段） */
    protected List<String> listFieldKeys = new ArrayList<>(16);
    /** 列标题：列表字段 -> 标题 */
    protected Map<String, String> captions = new LinkedHashMap<>(16);
    /** 查询的属性 */
    protected Set<String> selectFields = new LinkedHashSet<>(16);
    /** 查询条件（不含数据权限） */
    protected List<QFilter> filters = new ArrayList<>(8);
    /** 自定义列的取值：列表字段 -> (行, 单元格) */
    private final Map<String, BiConsumer<Row, Cell>> userActions = new LinkedHashMap<>(8);
    /**
     * Streaming workbook created by queryData, or by export when queryData was not called; export
     * sets it back to null after disposing it.
     */
    private SXSSFWorkbook workbook;
    private String fileUrl;

    public ExportBillListService() {
        super();
    }

    public ExportBillListService(BillList billList, String expFileName) {
        super();
        this.billList = billList;
        this.expFileName = expFileName;
        // Without an entity type the entity number stays null unless set later.
        EntityType entityType = billList.getEntityType();
        if (entityType != null) {
            this.entityNumber = entityType.getName();
        }
        // 列表当前的过滤条件（复制一份，导出时可按需转换）
        if (billList.getFilterParameter() != null && billList.getFilterParameter().getQFilters() != null) {
            for (QFilter filter : billList.getFilterParameter().getQFilters()) {
                if (filter != null) {
                    filters.add(filter.copy());
                }
            }
        }
        for (IListColumn column : billList.getShowListColumns()) {
            String fieldKey = column.getListFieldKey();
            // Columns with no field key and repeated keys are skipped, so each key yields exactly
            // one sheet column; the caption falls back to the key when the column has none.
            if (fieldKey != null && !fieldKey.isEmpty() && !listFieldKeys.contains(fieldKey)) {
                listFieldKeys.add(fieldKey);
                captions.put(fieldKey, column.getCaption() == null ? fieldKey : column.getCaption().getLocaleValue());
            }
        }
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setDataModelId(Long dataModelId) {
        this.dataModelId = dataModelId;
    }

    /**
     * 处理公共基础资料过滤；通用列表的过滤已是表单属性，无需转换
     */
    public void dealCommonBaseDataFilter() {
        filters.removeIf(f -> f == null);
    }

    public void addSelectFields(String... fields) {
        for (String field : fields) {
            if (field != null && !field.isEmpty()) {
                selectFields.add(field);
            }
        }
    }

    /**
     * 自定义列：导出时由动作写单元格；列表里没有的列加在最后
     */
    public void addUserActions(String fieldKey, BiConsumer<Row, Cell> action) {
        // A key that is already a list column keeps its position, but its cells are then written
        // by the action instead of from the query.
        userActions.put(fieldKey, action);
        if (!listFieldKeys.contains(fieldKey)) {
            listFieldKeys.add(fieldKey);
        }
    }

    /**
     * 字段没有权限时返回 true，并把单元格写为 ***
     */
    public boolean noPermFieldDeal(String selectField, Cell cell) {
        // Permission is checked on the select field through hasPermField, so a reference column
        // such as account.name is judged by account.
        if (hasPermField(selectField)) {
            return false;
        }
        if (cell != null) {
            cell.setCellValue(NO_PERM_VALUE);
        }
        return true;
    }

    /**
     * 列表字段 -> 查询的属性；只含表单上的属性，并加入查询字段
     */
    public Map<String, String> buildSelectFields() {
        Map<String, String> fieldKeyRealFieldMap = new LinkedHashMap<>(listFieldKeys.size());
        // Property names of the entity type; a column is queryable if either its full key or the
        // part before its first dot is one of them.
        Set<String> properties = EntityMetadataCache.getDataEntityType(getEntityNumber()).getProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.toSet());
        for (String fieldKey : listFieldKeys) {
            // Custom columns are filled by their actions and need no query mapping.
            if (userActions.containsKey(fieldKey)) {
                continue;
            }
            String property = permFieldMapping(fieldKey);
            if (properties.contains(fieldKey) || properties.contains(property)) {
                // The full key wins when it is itself a property; e.g. "account.name", where only
                // "account" is a property, maps to and selects "account". Columns matching neither
                // stay out of the map and are left blank by writeRow.
                String selectField = properties.contains(fieldKey) ? fieldKey : property;
                selectFields.add(selectField);
                fieldKeyRealFieldMap.put(fieldKey, selectField);
            }
        }
        return fieldKeyRealFieldMap;
    }

    /**
     * 查询数据写入工作表；runBatch 在每批数据写完后执行
     */
    public void queryData(IRunnable runBatch) {
        // Captions are filled only from list columns, so when they are empty no list column had a
        // key; the entity's aliased properties, minus keys already added by custom actions, are
        // then placed first.
        if (captions.isEmpty()) {
            // 列表没有给出列时导出表单的全部字段，自定义列在后
            List<String> properties = new ArrayList<>(MetadataUtil.getPropertyToAlias(getEntityNumber()).keySet());
            properties.removeAll(listFieldKeys);
            listFieldKeys.addAll(0, properties);
        }
        Map<String, String> fieldKeyRealFieldMap = buildSelectFields();
        // The count uses the same filters plus the permission filter as the query, so the limit
        // applies to what would be written; e.g. 1,200,000 matching rows fail before any workbook
        // is created.
        int count = queryCount(getEntityNumber(), filters);
        if (count > MAX_EXPORT_ROWS) {
            throw new KDBizException(String.format(ResManager.loadKDString("导出数据%1$s行，超过%2$s行的导出限制。",
                    "ExportBillListService_0", "epm-epml-common"), count, MAX_EXPORT_ROWS));
        }
        // The streaming workbook keeps only BATCH_SIZE rows in memory and flushes older rows to
        // temporary storage, so memory use does not grow with the row count.
        workbook = new SXSSFWorkbook(BATCH_SIZE);
        SXSSFSheet sheet = workbook.createSheet(sheetName());
        writeHeader(sheet);
        // One body style is created once and shared by every data cell.
        CellStyle cellStyle = workbook.createCellStyle();
        doQuery(cellStyle, getEntityNumber(), sheet, fieldKeyRealFieldMap, runBatch);
    }

    public void doQuery(CellStyle cellStyle, String entityName, SXSSFSheet sheet,
                        Map<String, String> fieldKeyRealFieldMap, IRunnable runBatch) {
        // The public entry point uses the exporter's own filters and the list's order-by, or no
        // order when there is no list.
        doQuery(cellStyle, entityName, sheet, fieldKeyRealFieldMap, runBatch, filters,
                billList == null ? null : billList.getOrderBy());
    }

    /**
     * 按批查询并逐行写入：自定义列由动作写，无权限的列写 ***
     */
    protected void doQuery(CellStyle cellStyle, String entityName, SXSSFSheet sheet, Map<String, String> fieldKeyRealFieldMap,
                           IRunnable runBatch, List<QFilter> qFilters, String orderBy) {
        EPDMDBCommonService service = getService(entityName);
        String selects = String.join(",", querySelects(service, entityName));
        QFilter[] where = withPerm(qFilters);
        // Rows continue after whatever the sheet already holds, so repeated calls on one sheet
        // append; with only the header, writing starts at row 1.
        int rowIndex = sheet.getLastRowNum() + 1;
        int start = 0;
        while (true) {
            int read = 0;
            // Each page is read from offset start with at most BATCH_SIZE rows, and the data set
            // is closed before the callback runs.
            try (DataSet rows = service.queryDataSet(getClass().getName(), entityName, selects, where, orderBy,
                    start, BATCH_SIZE, false)) {
                while (rows.hasNext()) {
                    Row row = rows.next();
                    read++;
                    writeRow(sheet.createRow(rowIndex++), row, cellStyle, fieldKeyRealFieldMap);
                }
            }
            // The callback runs after every page, including a final empty one; e.g. 2,000 rows
            // give pages of 1000, 1000 and 0 and three callback runs.
            if (runBatch != null) {
                runBatch.run();
            }
            // A short page means the data is exhausted; e.g. 2,500 rows give pages of 1000, 1000
            // and 500 and the loop stops after the third.
            if (read < BATCH_SIZE) {
                break;
            }
            start += BATCH_SIZE;
        }
    }

    protected int queryCount(String entityName, List<QFilter> qFilters) {
        // Counts with the same service choice and permission filter as doQuery.
        return getService(entityName).count(entityName, withPerm(qFilters));
    }

    /**
     * 写出文件，返回下载地址
     */
    public String export() {
        // Called without queryData, export still produces a file that holds only the header row.
        if (workbook == null) {
            workbook = new SXSSFWorkbook(BATCH_SIZE);
            writeHeader(workbook.createSheet(sheetName()));
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The file is named after the sanitized sheet name, and the returned URL is also kept
            // in fileUrl.
            fileUrl = cache.saveAsUrl(sheetName() + ".xlsx", out.toByteArray(), 5000);
            return fileUrl;
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("导出文件失败：%s",
                    "ExportBillListService_1", "epm-epml-common"), e.getMessage()));
        } finally {
            // Runs on success and on failure: dispose removes the streaming temp files, and
            // nulling the field makes the next export start a fresh workbook.
            workbook.dispose();
            try {
                workbook.close();
            } catch (IOException ignore) {
                // 临时文件已清理
            }
            workbook = null;
        }
    }

    private EPDMDBCommonService getService(String entityName) {
        // A data model id of null or 0 means no model, so the service falls back to the route of
        // the entity's form.
        return dataModelId != null && dataModelId != 0L ? EPDMDBService.get(dataModelId) : getDBService(entityName);
    }

    /**
     * 查询的属性：列的属性加上表上其他有字段的属性（供自定义列取值）
     */
    private List<String> querySelects(EPDMDBCommonService service, String entityName) {
        Set<String> selects = new LinkedHashSet<>(selectFields);
        // When custom actions exist (they may read any row value), or when no column could be
        // mapped, every aliased property backed by a real table column is added; column names are
        // compared lowercased.
        if (!userActions.isEmpty() || selects.isEmpty()) {
            Set<String> columns = service.getColumnNames(MetadataUtil.getTableName(entityName)).stream()
                    .map(c -> c.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
            MetadataUtil.getPropertyToAlias(entityName).forEach((property, alias) -> {
                if (columns.contains(alias.toLowerCase(Locale.ROOT))) {
                    selects.add(property);
                }
            });
        }
        return new ArrayList<>(selects);
    }

    private void writeHeader(SXSSFSheet sheet) {
        CellStyle headStyle = sheet.getWorkbook().createCellStyle();
        Font font = sheet.getWorkbook().createFont();
        font.setBold(true);
        headStyle.setFont(font);
        SXSSFRow head = sheet.createRow(0);
        for (int i = 0; i < listFieldKeys.size(); i++) {
            Cell cell = head.createCell(i);
            String fieldKey = listFieldKeys.get(i);
            // Columns added by custom actions or taken from the entity's properties have no list
            // caption, so they use the preset label of their property and then the key itself.
            String caption = captions.get(fieldKey);
            if (caption == null) {
                caption = allPresetFields.getOrDefault(permFieldMapping(fieldKey), fieldKey);
            }
            cell.setCellValue(caption);
            cell.setCellStyle(headStyle);
        }
    }

    private void writeRow(SXSSFRow sheetRow, Row row, CellStyle cellStyle, Map<String, String> fieldKeyRealFieldMap) {
        for (int i = 0; i < listFieldKeys.size(); i++) {
            String fieldKey = listFieldKeys.get(i);
            // Every column gets a styled cell, even one left empty, so cell positions line up with
            // the header.
            Cell cell = sheetRow.createCell(i);
            cell.setCellStyle(cellStyle);
            BiConsumer<Row, Cell> action = userActions.get(fieldKey);
            if (action != null) {
                action.accept(row, cell);
                continue;
            }
            String selectField = fieldKeyRealFieldMap.get(fieldKey);
            // Unmapped columns stay blank; columns without permission get *** instead of their
            // value.
            if (selectField == null || noPermFieldDeal(selectField, cell)) {
                continue;
            }
            setCellValue(cell, row.get(selectField));
        }
    }

    private static void setCellValue(Cell cell, Object value) {
        if (value == null) {
            return;
        }
        // Numbers become numeric cells as double values, dates become text in yyyy-MM-dd HH:mm:ss
        // rather than date cells, and anything else is written with toString.
        if (value instanceof BigDecimal) {
            cell.setCellValue(((BigDecimal) value).doubleValue());
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }

    private String sheetName() {
        String name = expFileName == null || expFileName.isEmpty() ? getEntityNumber() : expFileName;
        // Characters Excel forbids in sheet names are replaced with underscores, e.g. "a/b:c"
        // becomes "a_b_c"; "export" is used when neither the file name nor the entity number is
        // set.
        return name == null ? "export" : name.replaceAll("[\\\\/?*\\[\\]:]", "_");
    }
}
