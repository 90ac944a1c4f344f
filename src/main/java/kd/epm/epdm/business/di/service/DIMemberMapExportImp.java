/*
 * Builds Excel workbooks for member mappings: exportTemplate writes one header-only sheet per
 * source range, and exportData writes one sheet per requested source range id, with one row per
 * group mapping loaded through DIMemberMapHelper. For both, getColHeadMap first assigns a column
 * index to each field, renderHead then draws the two header rows from that map, and
 * setAutoSizeColumn widens columns to fit the header text in row 1. In exportData each data cell
 * is filled by one of three setters, chosen by the column's field type. Sheets skipped because of
 * a name clash are reported as messages in errorMsgCollection, which lives on the instance, keeps
 * growing across calls and is read through getErrors.
 */
package kd.epm.epdm.business.di.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.enums.MapScopeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MemMapExportColProperty;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.di.membermap.model.MutTuple;
import kd.epm.epdm.business.di.membermap.model.SrcRange;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DIMemberMapExportImp implements IDIExportService {

    /**
     * Shared by all instances of this class; it is not used in the code shown here.
     */
    protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(DIMemberMapExportImp.class);
    /**
     * Field number of the calculation column; it also marks the only column that gets a "+"/"-"
     * drop-down list and sign conversion.
     */
    protected final static String calculateNumber = "computeoprt";
    protected final static String weightNumber = "weight";
    protected final static String orderNumber = "order";
    protected final static String levelNumber = "level";
    protected final static String add = "+";
    protected final static String sub = "-";

    // 错误集合
    protected List<String> errorMsgCollection = new ArrayList<>(16);

    @Override
    public XSSFWorkbook exportTemplate(MemberMap memberMap) {
        XSSFWorkbook workBook = new XSSFWorkbook();

        // Sheet names here are the raw range texts, with no type prefix and no clash check, unlike
        // exportData.
        for (SrcRange srcRange : memberMap.getAllSrcRanges()) {
            XSSFSheet sheet = workBook.createSheet(srcRange.getText());
            HashMap<String, MemMapExportColProperty> colProperties = getColHeadMap(srcRange, memberMap.getTarModel());
            renderHead(colProperties, sheet);
            // Row 1 is the row that holds the per-column header labels, so its text sets the width
            // of each column.
            setAutoSizeColumn(sheet, 1);
        }
        return workBook;
    }

    @Override
    public XSSFWorkbook exportData(MemberMap memberMap, List<Long> srcRangeIds) {
        XSSFWorkbook workBook = new XSSFWorkbook();

        // Lets requested ids be looked up directly; ids that match no range are skipped a few
        // lines below.
        Map<Long, SrcRange> srcRangeMap = memberMap.getAllSrcRanges().stream().collect(Collectors.toMap(e -> e.getId(), e -> e));

        for (Long srcRangeId : srcRangeIds) {
            SrcRange srcRange = srcRangeMap.get(srcRangeId);
            if(null == srcRange) {
                continue;
            }

            // The prefix comes from the mapping type, for example "S|" followed by the range text
            // for a simple mapping.
            String sheetName = this.getDimmappingTypeCode(DimMappTypeEnum.getByCode(srcRange.getType())) + "|" +  srcRange.getText();

            // If the name cut to 31 characters already names a sheet, the range is left out and a
            // message is recorded instead of creating a second sheet with that name.
            if(isExitsSheetName(workBook,sheetName)) {
                errorMsgCollection.add(String.format(ResManager.loadKDString("维度映射“%1$s”的名称截取后已存在于工作簿中，已自动忽略该维度映射。", "DIDimMemImpAndExpService21", "fi-bcm-business",
                        new Object[0]), srcRange.getText()));
                continue;
            }
            // 创建表头
            XSSFSheet sheet = workBook.createSheet(sheetName);
            HashMap<String, MemMapExportColProperty> colProperties = getColHeadMap(srcRange, memberMap.getTarModel());
            renderHead(colProperties, sheet);
            setAutoSizeColumn(sheet, 1);
            // 填充数据
            Integer dataStartIndex = 2;
            // Ordered by group sequence and then by source-entry sequence, which fixes the order
            // of the joined source numbers in each cell.
            List<DynamicObject> groupMapping = DIMemberMapHelper.get().loadGroupmap(Lists.newArrayList(srcRangeId), "dseq asc,isgroupsrcmapentry.seq");
            for (DynamicObject row : groupMapping) {
                Integer rowIndex = dataStartIndex;
                dataStartIndex++;
                XSSFRow currentRow = sheet.createRow(rowIndex);

                // Indexes target entries by dimension id string; if two entries share a dimension,
                // the first one wins.
                Map<String, DynamicObject> targetEntryMap = row.getDynamicObjectCollection("isgrouptargmapentry").stream().collect(Collectors.toMap(x -> x.getString("tardimension"), x -> x, (v1, v2) -> v1));

                // Groups source entries by dimension id string, keeping load order, because one
                // source dimension can carry several members in a single row.
                Map<String, List<DynamicObject>> srcEntryMap = row.getDynamicObjectCollection("isgroupsrcmapentry").stream().collect(Collectors.toMap(x -> x.getString("srcdimension"), x -> {List<DynamicObject> result = new ArrayList<>(1); result.add(x); return result;}, (v1, v2) -> { v1.addAll(v2); return v1;}));
                // 设置数据
                for (Map.Entry<String, MemMapExportColProperty> colProperty : colProperties.entrySet()) {
                    // Map keys are column indexes kept as strings, so they are parsed back to ints
                    // to place the cell.
                    XSSFCell cell = currentRow.createCell(Integer.parseInt(colProperty.getKey()));
                    if(colProperty.getValue().isNum())
                        cell.setCellType(CellType.NUMERIC);
                    // Field type 0 reads the value straight from the group row, type 1 from that
                    // row's target entry for the column's dimension, and type 2 from its source
                    // entries for the column's dimension.
                    if (colProperty.getValue().getFieldType() == 0) {//简单属性类型
                        setCellValueByProperty(cell, row, colProperty.getValue());
                    } else if (colProperty.getValue().getFieldType() == 1) {//目标维度
                        DynamicObject targetMem = targetEntryMap.get(colProperty.getValue().getDimId().toString());
                        setTarCellValueByProperty(cell, targetMem, colProperty.getValue());
                    } else if (colProperty.getValue().getFieldType() == 2) {//源维度
                        List<DynamicObject> srcgetMem = srcEntryMap.get(colProperty.getValue().getDimId().toString());
                        setSrcCellValueByProperty(cell, srcgetMem, colProperty.getValue());
                    }
                }
            }
        }
        return workBook;
    }

    /**
     * Maps the mapping type to its sheet-name prefix; any other type, including null, gives "O".
     */
    public String getDimmappingTypeCode(DimMappTypeEnum type) {
        if(type == DimMappTypeEnum.COMBO) {
            return "C";
        } else if(type == DimMappTypeEnum.SIMPLE) {
            return "S";
        } else if(type == DimMappTypeEnum.SPECIAL) {
            return "SP";
        }
        return "O";
    }

    /**
     * The calculation field is stored as a code: "-1" is shown as "-" and any other value as "+".
     * Numeric columns are written as doubles converted from BigDecimal, and all others as strings.
     */
    protected void setCellValueByProperty(XSSFCell cell, DynamicObject source, MemMapExportColProperty colProperty) {
        if (colProperty.getNumber().equals(calculateNumber)) {
            String value = source.getString(colProperty.getNumber());
            value = value.equals("-1") ? sub : add;
            cell.setCellValue(value);
        } else if(colProperty.isNum()) {
            cell.setCellValue(source.getBigDecimal(colProperty.getNumber()).doubleValue());
        } else {
            cell.setCellValue(source.getString(colProperty.getNumber()));
        }
    }

    /**
     * Leaves the cell empty when the row has no target entry for this dimension; name columns show
     * the member name and code columns show the member number.
     */
    protected void setTarCellValueByProperty(XSSFCell cell, DynamicObject targetMem, MemMapExportColProperty colProperty) {
        if (null != targetMem) {
            if (colProperty.isNameCol()) {
                String memName = targetMem.getString("tarmembname");
                cell.setCellValue(memName);
            } else {
                String memNumber = targetMem.getString("tarmembnumber");
                cell.setCellValue(memNumber);
            }
        }
    }

    /**
     * A name column shows only the first member's name. A code column joins every member number
     * and wraps the result using the scope of the first entry, for example between(1001,1002).
     */
    protected void setSrcCellValueByProperty(XSSFCell cell, List<DynamicObject> srcgetMem, MemMapExportColProperty colProperty) {
        if (null != srcgetMem && srcgetMem.size() > 0) {
            if (colProperty.isNameCol()) {
                Optional<String> SrcName = srcgetMem.stream().map(x -> x.getString("srcmembname")).findFirst();
                if (SrcName.isPresent())
                    cell.setCellValue(SrcName.get());
            } else {
                List<String> SrcNumbers = srcgetMem.stream().map(x -> x.getString("srcmembnumber")).collect(Collectors.toList());
                cell.setCellValue(restoreSrcMember(SrcNumbers, MapScopeEnum.getEnumByindex(srcgetMem.get(0).getInt("scope"))));
            }
        }
    }

    /**
     * Row 0 carries the group labels and row 1 the per-column labels. Because HashMap iteration
     * order is not column order, the target and source spans are tracked as the smallest and
     * largest column seen and are merged after the loop.
     */
    protected void renderHead(HashMap<String, MemMapExportColProperty> colProperties, XSSFSheet sheet) {
        Integer rowStartIndex = 0;
        // 合并单元格行
        Integer mergeRowIndex = rowStartIndex;
        rowStartIndex++;
        XSSFRow headRowMerge = sheet.createRow(mergeRowIndex);
        // 标题行
        Integer headRowIndex = rowStartIndex;
        rowStartIndex++;
        XSSFRow headRow = sheet.createRow(headRowIndex);

        CellStyle cellStyle = createHeaderCellStyle(sheet.getWorkbook());

        // A value of -1 means that no column of that kind has been seen yet.
        MutTuple<Integer, Integer> tarMergeRange = new MutTuple<>(-1, -1);
        MutTuple<Integer, Integer> srcMergeRange = new MutTuple<>(-1, -1);

        // 按列填充
        for (Map.Entry<String, MemMapExportColProperty> entry : colProperties.entrySet()) {
            int colIndex = Integer.parseInt(entry.getKey());
            XSSFCell mergeCell = headRowMerge.createCell(colIndex);
            mergeCell.setCellStyle(cellStyle);
            XSSFCell cell = headRow.createCell(colIndex);
            cell.setCellStyle(cellStyle);

            if (entry.getValue().getFieldType() == 0) {//简单属性类型
                // Simple columns have no group label, so the label spans both header rows.
                sheet.addMergedRegion(new CellRangeAddress(0, 1, colIndex, colIndex));
                mergeCell.setCellValue(entry.getValue().getName());
            } else if (entry.getValue().getFieldType() == 1) {//目标维度
                if (tarMergeRange.getS() == -1 || colIndex < tarMergeRange.getS()) {
                    tarMergeRange.setS(colIndex);
                }
                if (tarMergeRange.getT() == -1 || colIndex > tarMergeRange.getT()) {
                    tarMergeRange.setT(colIndex);
                }
                cell.setCellValue(entry.getValue().getName());
            } else if (entry.getValue().getFieldType() == 2) {//源维度
                if (srcMergeRange.getS() == -1 || colIndex < srcMergeRange.getS()) {
                    srcMergeRange.setS(colIndex);
                }
                if (srcMergeRange.getT() == -1 || colIndex > srcMergeRange.getT()) {
                    srcMergeRange.setT(colIndex);
                }
                cell.setCellValue(entry.getValue().getName());
            }

            // A new style and format are created for each column and set as that column's default,
            // so cells typed in later get a number or text format.
            CellStyle cellDataStyle = sheet.getWorkbook().createCellStyle();// 设置数据列格式
            XSSFDataFormat format = sheet.getWorkbook().createDataFormat();
            cellDataStyle.setDataFormat(format.getFormat(getDataFormate(entry.getValue())));
            sheet.setDefaultColumnStyle(colIndex, cellDataStyle);

            if (entry.getValue().getNumber().equals(calculateNumber)) {
                String[] calItems = {add, sub};
                // 设置下拉列表数据
                XSSFDataValidationHelper helper = new XSSFDataValidationHelper(sheet);// 创建DVHelper对象
                XSSFDataValidationConstraint constraint = (XSSFDataValidationConstraint) helper.createExplicitListConstraint(calItems);

                // The drop-down applies to rows 2 to 10000, the data area below the headers.
                CellRangeAddressList regions = new CellRangeAddressList(2, 10000, colIndex, colIndex);// 设置列范围
                XSSFDataValidation validation = (XSSFDataValidation) helper.createValidation(constraint, regions);
                validation.setSuppressDropDownArrow(true);
                validation.setShowErrorBox(true);
                sheet.addValidationData(validation);
            }
        }

        // 合并
        if (tarMergeRange.getS() != tarMergeRange.getT()) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, tarMergeRange.getS(), tarMergeRange.getT()));
        }
        headRowMerge.getCell(tarMergeRange.getS()).setCellValue(ResManager.loadKDString("目标系统", "DIDimMemImpAndExpService2", "fi-bcm-business",
                new Object[0]));

        if (srcMergeRange.getS() != tarMergeRange.getT()) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, srcMergeRange.getS(), srcMergeRange.getT()));
        }
        headRowMerge.getCell(srcMergeRange.getS()).setCellValue(ResManager.loadKDString("源系统", "DIDimMemImpAndExpService8", "fi-bcm-business",
                new Object[0]));
    }

    /**
     * Assigns consecutive column indexes in a fixed order: priority, execution order, a code and
     * name column for each target field, calculation and weight, then a code and name column for
     * each source field. Example for type 1 with target fields A (account) and B and source field
     * X: priority 0, order 1, A code/name 2/3, B code/name 4/5, calculation 6, weight 7, X
     * code/name 8/9. Type 4 starts at order 0, and type 6 starts with the target fields at 0.
     */
    protected HashMap<String, MemMapExportColProperty> getColHeadMap(SrcRange srcRange, ModelInfo tarModelInfo) {
        // 获取表头
        HashMap<String, MemMapExportColProperty> colHeadMap = new HashMap<>(16);
        int cursor = 0;
        int mapType = Integer.parseInt(srcRange.getType());
        if (mapType != 4 && mapType !=  6) {// 类型4和6没有优先级列
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(levelNumber, ResManager.loadKDString("优先级", "DIDimMemImpAndExpService9", "fi-bcm-business", new Object[0]),true));
        }

        if (mapType != 6) {// 类型6没有执行顺序列
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(orderNumber, ResManager.loadKDString("执行顺序", "DIDimMemImpAndExpService10", "fi-bcm-business", new Object[0]),true));
        }

        // The calculation and weight columns are added only when at least one target field is an
        // account dimension.
        boolean isExistAccountDim = false;

        for (String tar : tarModelInfo.getFields()) {
            FieldInfo fieldInfo = tarModelInfo.getFieldMap().get(tar);
            String tarName = fieldInfo.getName();
            String tarNumber = fieldInfo.getNumber();
            if (DIIntegrationUtil.isAccount(tarModelInfo, tarNumber)) {
                isExistAccountDim = true;
            }
            Long tarDimId = fieldInfo.getId();
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(tarNumber, String.format(ResManager.loadKDString("%1$s成员编码", "DIDimMemImpAndExpService11", "fi-bcm-business", new Object[0]), tarName), 1, tarDimId, false));
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(tarNumber, String.format(ResManager.loadKDString("%1$s成员名称", "DIDimMemImpAndExpService12", "fi-bcm-business", new Object[0]), tarName), 1, tarDimId, true));

        }

        // 如果存在科目维，则添加计算关系和权重
        if (isExistAccountDim) {
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(calculateNumber, ResManager.loadKDString("计算关系", "DIDimMemImpAndExpService13", "fi-bcm-business", new Object[0])));
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(weightNumber, ResManager.loadKDString("权重", "DIDimMemImpAndExpService14", "fi-bcm-business", new Object[0]),true));
        }

        for (String src : srcRange.getSrcmodel().getFields()) {
            FieldInfo fieldInfo = srcRange.getSrcmodel().getFieldMap().get(src);
            String srcName = fieldInfo.getName();
            String srcNumber = fieldInfo.getNumber();
            Long srcDimId = fieldInfo.getId();
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(srcNumber, String.format(ResManager.loadKDString("%1$s成员编码", "DIDimMemImpAndExpService11", "fi-bcm-business", new Object[0]), srcName), 2, srcDimId, false));
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(srcNumber, String.format(ResManager.loadKDString("%1$s成员名称", "DIDimMemImpAndExpService12", "fi-bcm-business", new Object[0]), srcName), 2, srcDimId, true));

        }

        return colHeadMap;
    }

    /**
     * Returns a centred, thin-bordered style with a solid grey 40% fill, used for every header
     * cell of a sheet.
     */
    protected CellStyle createHeaderCellStyle(XSSFWorkbook workBook) {
        CellStyle headerStyle = workBook.createCellStyle();

        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 设置线条
        headerStyle.setBorderTop(BorderStyle.THIN);
        headerStyle.setBorderRight(BorderStyle.THIN);
        headerStyle.setBorderBottom(BorderStyle.THIN);
        headerStyle.setBorderLeft(BorderStyle.THIN);
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
        headerStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        headerStyle.setLocked(true);

        return headerStyle;
    }

    /**
     * Widths are in 1/256 of a character. For example, a 10-byte header gives 10*256+512 = 3072. A
     * column is only widened, never narrowed, and the width is capped at 65280, which is 255
     * characters.
     */
    protected void setAutoSizeColumn(XSSFSheet sheet, int headRowIndex) {
        int lastCellNum = sheet.getRow(headRowIndex).getLastCellNum();
        // 设置每列自适应列宽
        for (int i = 0; i <= lastCellNum; i++) {
            int maxColSize = sheet.getColumnWidth(i);
            XSSFCell cell = sheet.getRow(headRowIndex).getCell(i);
            if (cell != null) {
                // Counting bytes instead of characters makes multi-byte header text get more
                // width.
                int colSize = (cell.getStringCellValue().getBytes().length * 256) + 512;
                if (colSize > maxColSize)
                    maxColSize = colSize;
                if (maxColSize > 65280)
                    maxColSize = 65280;

                sheet.setColumnWidth(i, maxColSize);
            }
        }
    }

    /**
     * Returns "" for an empty list; an unrecognised scope returns the plain comma-joined numbers,
     * the same as EQUALS.
     */
    public String restoreSrcMember(List<String> srcTexts, MapScopeEnum scopeType) {
        if (srcTexts.size() == 0) {
            return "";
        }

        String srcInnerText = String.join(",", srcTexts);

        if (scopeType.getNumber().equals(MapScopeEnum.EQUALS.getNumber())) {// 等于
            return srcInnerText;
        } else if (scopeType.getNumber().equals(MapScopeEnum.RANGE.getNumber())) {// 范围
            return "between(" + srcInnerText + ")";
        } else if (scopeType.getNumber().equals(MapScopeEnum.LIKE.getNumber())) {// 模糊
            return "like(" + srcInnerText + ")";
        } else if (scopeType.getNumber().equals(MapScopeEnum.INCLUDE.getNumber())) {// 包含
            return "in(" + srcInnerText + ")";
        } else if (scopeType.getNumber().equals(MapScopeEnum.NOT_EQUALS.getNumber())) {// 不等于
            return "notequals(" + srcInnerText + ")";
        } else if (scopeType.getNumber().equals(MapScopeEnum.NOT_RANGE.getNumber())) {// 不在范围
            return "notbetween(" + srcInnerText + ")";
        } else if (scopeType.getNumber().equals(MapScopeEnum.NOT_LIKE.getNumber())) {// 不模糊
            return "notlike(" + srcInnerText + ")";
        } else if (scopeType.getNumber().equals(MapScopeEnum.NOT_INCLUDE.getNumber())) {// 不包含
            return "notin(" + srcInnerText + ")";
        } else {
            return srcInnerText;
        }
    }

    /**
     * Priority, weight and order columns get the integer format "0"; every other column gets the
     * text format "@", so typed codes are kept as text.
     */
    private String getDataFormate(MemMapExportColProperty colProperty) {
        String filedNumber = colProperty.getNumber();
        return filedNumber.equals(levelNumber)||filedNumber.equals(weightNumber)||filedNumber.equals(orderNumber) ? "0" : "@";
    }

    /**
     * Compares only the first 31 characters, the longest sheet name Excel allows, so two long
     * names that share that prefix count as the same.
     */
    private boolean isExitsSheetName(XSSFWorkbook book,String dimName) {
        String name = dimName;
        if(name.length() > 31) {
            name = name.substring(0,31);
        }
        for (int i = 0; i < book.getNumberOfSheets(); i++) {
            String ctName = book.getSheetAt(i).getSheetName();
            if(ctName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list itself, so changes made by the caller affect later results.
     */
    public List<String> getErrors(){
        return errorMsgCollection;
    }
}
