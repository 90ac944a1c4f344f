/*
 * Imports dimension member mappings from an uploaded Excel workbook, one sheet per mapping source
 * range, into group-map records. For each sheet, importData matches the sheet name to a selected
 * source range and reads the two header rows into a column-to-property map with
 * getImportHeadProperties. It then turns each data row into a group map with target and source
 * entries through the write* methods. Each row is checked for blanks, "*" usage, duplicate keys
 * and duplicate level/order pairs, and rows that pass go to saveMembMap. Errors go into the shared
 * errorMsgCollection and successCount accumulates across sheets, so both hold state for the life
 * of the instance.
 */
package kd.epm.epdm.business.di.service;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.enums.MapScopeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.ImportFailData;
import kd.epm.epdm.business.di.membermap.model.MemMapExportColProperty;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.di.membermap.model.SrcRange;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 维度映射导入
 */
public class DIMemberMapImportImp implements IDIImportService {
    protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(DIMemberMapImportImp.class);
    /**
     * Running total of rows handed to saveMembMap across all sheets and calls; nothing here resets
     * it.
     */
    protected Integer successCount = 0;
    /**
     * 错误消息记录
     */
    protected List<Object> errorMsgCollection = new ArrayList<>(16);
    /**
     * Property names on the group-map object, also used as the column property numbers produced by
     * getColHeadNamePropertyMap.
     */
    protected static final String calculateNumber = "computeoprt";
    protected static final String weightNumber = "weight";
    protected static final String orderNumber = "order";
    protected static final String levelNumber = "level";
    /**
     * The minus sign is what writeValueByProperty checks to store "-1" in the calculation column;
     * any other text stores "1".
     */
    protected static final String add = "+";
    protected static final String sub = "-";
    /**
     * Used when the weight cell is missing or holds 0.
     */
    protected static final double defaultWeightValue = 1.0;

    /**
     * @param excelUrl         excel文件地址
     * @param memberMap        映射信息
     * @param deleteBeforeSave 是否覆盖导入
     */
    @Override
    public void importData(String excelUrl, MemberMap memberMap, List<Long> srcRangeIds, boolean deleteBeforeSave) {
        // An empty selection returns before the file is opened, so no errors are recorded and
        // successCount is unchanged.
        if (srcRangeIds.size() == 0) {
            return;
        }
        FileService service = FileServiceFactory.getAttachmentFileService();
        // try-with-resources closes the attachment stream even when a sheet throws; every failure
        // is turned into a KDBizException by the catches below.
        try (InputStream inputStream = service.getInputStream(excelUrl)) {
            final XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
            // Sheets are independent: a sheet with errors is skipped, and the remaining sheets are
            // still processed and saved.
            for (int i = 0; i < xssfWorkbook.getNumberOfSheets(); i++) {
                XSSFSheet sheet = xssfWorkbook.getSheetAt(i);
                final String mapName = sheet.getSheetName();
                //判断当前表是否有对应的维度映射 找出ID
                List<SrcRange> MapObjs = memberMap.getAllSrcRanges().stream().filter(x -> convertDimMapNameToSheetName(x.getText(), D.i(x.getType())).equals(mapName)).collect(Collectors.toList());
                if (MapObjs.size() == 0) {
                    // Row 0 marks a sheet-level error, since data rows are reported 1-based.
                    this.addErrorMsg(mapName, 0, ResManager.loadKDString("维度映射信息未找到。", "DIDimMemImpAndExpService1", "fi-bcm-business"));
                    continue;
                }
                // A sheet whose range exists but is not in srcRangeIds is skipped without an
                // error; if several ranges share the sheet name, the first selected one wins.
                Optional<SrcRange> MapObjOpt = MapObjs.stream().filter(x -> srcRangeIds.contains(x.getId())).findFirst();
                if (!MapObjOpt.isPresent()) {
                    continue;
                }
                //维度映射
                final SrcRange srcRange = MapObjOpt.get();

                //获取模板头和属性对应关系
                Map<String, MemMapExportColProperty> colIndexPropertiesMap = getImportHeadProperties(sheet, srcRange, memberMap.getTarModel());
                // Header problems recorded by getImportHeadProperties carry this sheet's name, so
                // any of them stops the whole sheet before rows are read.
                if (this.getErrorMsgs(sheet).size() > 0) {
                    continue;
                }

                //映射类型
                int mapType = D.i(srcRange.getType());

                // Decides whether target members are part of the row key used for duplicate
                // detection here and in saveMembMap.
                boolean isContainTar = false;
                //目标维度编码列
                List<MemMapExportColProperty> tarProps = colIndexPropertiesMap.values().stream().filter(x -> x.getFieldType() == 1 && !x.isNameCol()).collect(Collectors.toList());
                // Type 5 is treated as the simple mapping; types 4 and 6 get different header
                // columns and type 6 skips the level and order checks.
                final boolean isSimpleMap = mapType == 5;
                //简单映射时根据首个目标维度决定行数据key是否包含目标成员
                String tarProp = tarProps.get(0).getNumber();
                // Only simple maps whose first target dimension fails checkNoYearPeriod include
                // targets in the key; all other maps key on source members alone.
                if (isSimpleMap && !DIIntegrationUtil.checkNoYearPeriod(memberMap.getTarModel(), tarProp)) {
                    isContainTar = true;
                }
                //按列顺序排列的维度ID
                final List<Long> targetMembSortList = colIndexPropertiesMap.
                        entrySet()
                        .stream()
                        .filter(k -> k.getValue().getFieldType() > 0 && !k.getValue().isNameCol())
                        .sorted((k, y) -> Integer.parseInt(k.getKey()) - Integer.parseInt(y.getKey()))
                        .map(k -> k.getValue().getDimId()).collect(Collectors.toList());
                // Insertion order keeps the accepted rows in sheet order for saving; keys are
                // zero-based row indexes as strings.
                Map<String, DynamicObject> checkedDataMap = new LinkedHashMap<>(16);
                // Row key to the first row index that produced it, used for the "duplicate of row
                // N" message.
                Map<String, Integer> rowDataKeyRowIndexMap = new HashMap<>(16);
                // "level|order" to first row index, so two rows cannot share both values within
                // one sheet.
                Map<String, Integer> rowDataLevelOrderIndexMap = new HashMap<>(16);

                // getLastRowNum is zero-based and data starts at row 2, so there are maxRow - 1
                // possible data rows; for example, maxRow 10 covers rows 2..10, which needs 9 ids.
                int maxRow = sheet.getLastRowNum();
                long[] ids = GlobalIdUtil.genGlobalLongIds(maxRow - 1);
                int idsIndex = 0;
                // Row 0 holds the source and target group titles and row 1 the column titles.
                for (int rowIndex = 2; rowIndex <= maxRow; rowIndex++) {
                    XSSFRow row = sheet.getRow(rowIndex);
                    // Blank rows are skipped before an id is taken, so ids stay dense for real
                    // rows.
                    if (this.isEmptyRow(row)) {
                        continue;
                    }
                    DynamicObject groupmap = DIMemberMapHelper.get().createGroupmapDyn();

                    //目标
                    DynamicObjectCollection tarEntrys = groupmap.getDynamicObjectCollection("isgrouptargmapentry");
                    //源
                    DynamicObjectCollection srcEntrys = groupmap.getDynamicObjectCollection("isgroupsrcmapentry");

                    // The same generated id serves as both record id and version group.
                    long id = ids[idsIndex++];
                    groupmap.set("srcrange", srcRange.getId());
                    groupmap.set("versiongroup", id);
                    groupmap.set("id", id);
                    groupmap.set("creator", RequestContext.get().getUserId());
                    groupmap.set("createtime", new Date());
                    // Default calculation relation, replaced when a calculation column is present.
                    groupmap.set(calculateNumber, "1");
                    // Entry order comes from a HashMap, so columns are not visited left to right;
                    // name columns are read from inside the target and source writers instead of
                    // here.
                    for (Map.Entry<String, MemMapExportColProperty> colPair : colIndexPropertiesMap.entrySet()) {
                        Integer colIndex = Integer.parseInt(colPair.getKey());
                        XSSFCell cell = row.getCell(colIndex);
                        //列类型 0:属性列，1:目标维度列， 2:源维度列
                        if (colPair.getValue().getFieldType() == 0) {
                            //属性列
                            if (null == cell && colPair.getValue().getNumber().equals(orderNumber)) {
                                this.addErrorMsg(mapName, rowIndex + 1, ResManager.loadKDString("执行顺序不能为空。", "DIDimMemImpAndExpService18", "fi-bcm-business"));
                                continue;
                            }
                            this.writeValueByProperty(cell, groupmap, colPair.getValue());
                        } else if (colPair.getValue().getFieldType() == 1 && !colPair.getValue().isNameCol()) {
                            //目标维度成员
                            //判断当前单元格是否存在
                            if (null == cell) {
                                // In a simple map every target code cell is required; other map
                                // types may leave target cells blank.
                                if (isSimpleMap) {
                                    this.addErrorMsg(mapName, rowIndex + 1, String.format(ResManager.loadKDString("无效的维度成员“%1$s”。", "DIDimMemImpAndExpService6", "fi-bcm-business"), colPair.getValue().getName()));
                                }
                                continue;
                            }
                            this.writeTarValueByProperty(cell, tarEntrys, colPair.getValue(), isSimpleMap, colIndexPropertiesMap, memberMap.getTarModel());
                        } else if (colPair.getValue().getFieldType() == 2 && !colPair.getValue().isNameCol()) {
                            this.writeSrcValueByProperty(cell, srcEntrys, colPair.getValue(), colIndexPropertiesMap);
                        }
                    }
                    /*-------基本数据校验开始-------*/
                    //本行已有错误则不可导入
                    if (this.getErrorMsgs(sheet, row).size() > 0) {
                        continue;
                    }
                    //源维度成员不可全部为空
                    if (srcEntrys.size() == 0) {
                        this.addErrorMsg(mapName, rowIndex + 1, ResManager.loadKDString("源维度成员不可全部为空。", "DIMemberMapImportImp4", "fi-bcm-business"));
                        continue;
                    }
                    //目标维度成员不可全部为空
                    if (tarEntrys.size() == 0) {
                        this.addErrorMsg(mapName, rowIndex + 1, ResManager.loadKDString("目标维度成员不可全部为空。", "DIMemberMapImportImp6", "fi-bcm-business"));
                        continue;
                    }
                    // Counts "*" entries; for example, source "*" with target "A" gives
                    // srcStarSize 1 and tarStarSize 0, which passes.
                    long srcStarSize = srcEntrys.stream().filter(x -> "*".equals(x.getString("srcmembnumber"))).count();
                    long tarStarSize = tarEntrys.stream().filter(x -> "*".equals(x.getString("tarmembnumber"))).count();
                    //校验*的使用
                    if (isSimpleMap) {
                        // A target "*" copies the source member, so it is only allowed when some
                        // source is "*".
                        if (srcStarSize == 0 && tarStarSize > 0) {
                            this.addErrorMsg(mapName, rowIndex + 1, ResManager.loadKDString("简单映射源不是*的时候，目标不允许写*。", "DIMemberMapImportImp7", "fi-bcm-business"));
                            continue;
                        }
                        if (tarStarSize > 0 && srcStarSize > 0) {
                            String firstNumber = srcEntrys.get(0).getString("srcmembnumber");
                            // With "*" on both sides, the "*" must be exactly one entry and it
                            // must be the first source entry; "*" in the second source column is
                            // rejected.
                            if (!(srcStarSize == 1 && "*".equals(firstNumber))) {
                                this.addErrorMsg(mapName, rowIndex + 1, ResManager.loadKDString("只有首个源可以设置为*。", "DIMemberMapImportImp8", "fi-bcm-business"));
                                continue;
                            }
                        }

                    } else {
                        // Combination and special mappings reject "*" in any target cell.
                        if (tarStarSize > 0) {
                            this.addErrorMsg(mapName, rowIndex + 1, ResManager.loadKDString("组合映射和特殊映射目标维度不支持*。", "DIMemberMapImportImp9", "fi-bcm-business"));
                            continue;
                        }
                    }

                    /*-------基本数据校验结束-------*/


                    /* -------数据相关校验 begin-------*/
                    //获取系统默认层级
                    if (mapType != 6) {
                        this.setGroupMapLevel(groupmap, isSimpleMap);
                    }
                    //行数据key计算
                    String key = this.getMemberMapRowKey(groupmap, targetMembSortList, isContainTar);
                    // For type 6 a repeated key is not an error; the map entry is simply
                    // overwritten with the later row.
                    if (rowDataKeyRowIndexMap.containsKey(key) && mapType != 6) {
                        this.addErrorMsg(mapName, rowIndex + 1,
                                String.format(ResManager.loadKDString("与第%1$s行重复。", "DIDimMemImpAndExpService7", "fi-bcm-business"), rowDataKeyRowIndexMap.get(key) + 1));
                        continue;
                    } else {
                        rowDataKeyRowIndexMap.put(key, rowIndex);
                    }
                    //优先级项和执行顺序 不同映射类型处理不同
                    if (mapType != 6) {
                        String level = groupmap.getString(levelNumber);
                        String order = groupmap.getString(orderNumber);
                        // For example, level 1000 and order 3 give "1000|3"; a later row with the
                        // same pair is rejected.
                        String indexKey = level + "|" + order;
                        if (rowDataLevelOrderIndexMap.containsKey(indexKey)) {
                            String errInfo = "";
                            // Only the simple-map message mentions priority, because
                            // getColHeadNamePropertyMap shows the level column for simple maps and
                            // not for types 4 and 6.
                            if (isSimpleMap) {
                                errInfo = String.format(ResManager.loadKDString("与第%1$s行优先级相同且执行顺序重复。", "DIDimMemImpAndExpService17", "fi-bcm-business"), rowDataLevelOrderIndexMap.get(indexKey) + 1);
                            } else {
                                errInfo = String.format(ResManager.loadKDString("与第%1$s行执行顺序重复。", "DIDimMemImpAndExpService20", "fi-bcm-business"), rowDataLevelOrderIndexMap.get(indexKey) + 1);
                            }
                            this.addErrorMsg(mapName, rowIndex + 1, errInfo);
                            continue;
                        } else {
                            rowDataLevelOrderIndexMap.put(indexKey, rowIndex);
                        }
                    }


                    /* --------数据相关校验 end-------*/

                    //该行可导入
                    checkedDataMap.put(String.valueOf(rowIndex), groupmap);
                }

                //正式入库
                if (checkedDataMap.size() > 0) {
                    // Saving happens once per sheet, after all its rows are checked.
                    this.saveMembMap(checkedDataMap, srcRange, targetMembSortList, mapName, isContainTar, deleteBeforeSave);
                    this.successCount += checkedDataMap.size();
                }
            }
        } catch (IOException e) {
            logger.error("写入文件失败", e);
            throw new KDBizException(ResManager.loadKDString("Excel打开失败。", "DIMemberMapImportImp2", "fi-bcm-business"));
        } catch (Exception e) {
            logger.error("导入失败", e);
            throw new KDBizException(ResManager.loadKDString("导入失败,请检查模板格式。", "DIMemberMapImportImp3", "fi-bcm-business"));
        }
    }

    @Override
    public List<Object> getErrorMsgs() {
        // Returns the live list, not a copy.
        return errorMsgCollection;
    }

    @Override
    public List<Object> getErrorMsgs(XSSFSheet sheet) {
        // Every entry is cast to ImportFailData, so only addErrorMsg should add to the collection.
        return this.errorMsgCollection.stream().filter(x -> ((ImportFailData) x).getSheetName().equals(sheet.getSheetName())).collect(Collectors.toList());
    }

    protected List<Object> getErrorMsgs(XSSFSheet sheet, XSSFRow row) {
        // Adds 1 to the zero-based POI row number to match the 1-based numbers passed to
        // addErrorMsg.
        return this.errorMsgCollection.stream().filter(x -> (((ImportFailData) x).getRowNum() == row.getRowNum() + 1) && ((ImportFailData) x).getSheetName().equals(sheet.getSheetName())).collect(Collectors.toList());
    }

    protected List<Object> getErrorMsgs(String sheetName, int rowIndex) {
        // Same filter as above, but takes the zero-based row index directly.
        return this.errorMsgCollection.stream().filter(x -> (((ImportFailData) x).getRowNum() == rowIndex + 1) && ((ImportFailData) x).getSheetName().equals(sheetName)).collect(Collectors.toList());
    }

    @Override
    public Integer getSuccessCount() {
        return this.successCount;
    }


    /**
     * A row counts as empty when it is null or every cell is null or renders as an empty string.
     */
    protected boolean isEmptyRow(XSSFRow row) {
        if (null == row) {
            return true;
        }
        boolean isEmpty = true;
        // getLastCellNum is one past the last cell and -1 for a row with no cells, in which case
        // the loop does not run and the row is empty.
        int maxCol = row.getLastCellNum();
        for (int i = 0; i < maxCol; i++) {
            if (null != row.getCell(i) && StringUtils.isNotEmpty(row.getCell(i).toString())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * 保存维度映射数据
     */
    protected int saveMembMap(Map<String, DynamicObject> checkedDataMap, SrcRange srcRange, List<Long> targetMembSortList, String sheetName, boolean isContainTar, boolean deleteBeforeSave) {
        List<DynamicObject> needSaveDatas = new ArrayList<>();
        if (deleteBeforeSave) {
            //删除已有数据
            DIMemberMapHelper.get().deleteGroupmap(Lists.newArrayList(srcRange.getId()));
            needSaveDatas = checkedDataMap.values().stream().collect(Collectors.toList());
        } else {
            //覆盖重复行
            List<Long> deletePkId = new ArrayList<>(16);
            // Merge mode: stored rows are keyed the same way as imported ones, so an imported row
            // with the same key replaces the stored one.
            List<DynamicObject> memMapCollection = DIMemberMapHelper.get().loadGroupmap(Lists.newArrayList(srcRange.getId()));
            boolean isContainTarFinal = isContainTar;
            // The merge function keeps the first stored row when two stored rows share a key or a
            // level/order pair, so toMap does not throw on duplicates.
            Map<String, Long> memMaps = memMapCollection.stream().collect(Collectors.toMap(x -> this.getMemberMapRowKey(x, targetMembSortList, isContainTarFinal), x -> x.getLong("id"), (v1, v2) -> v1));
            Map<String, Integer> seqMaps = memMapCollection.stream().collect(Collectors.toMap(x -> this.getMemberMapRowKey(x, targetMembSortList, isContainTarFinal), x -> x.getInt("dseq"), (v1, v2) -> v1));
            Map<String, Long> levelOrderIdMap = memMapCollection.stream().collect(Collectors.toMap(x -> x.getString(levelNumber) + "|" + x.getString(orderNumber), v -> v.getLong("id"), (v1, v2) -> v1));
            for (Map.Entry<String, DynamicObject> rowDataIndex : checkedDataMap.entrySet()) {
                String key = getMemberMapRowKey(rowDataIndex.getValue(), targetMembSortList, isContainTar);
                //优先级和执行顺序重复，不可导入
                String levelOrderkey = rowDataIndex.getValue().getString(levelNumber) + "|" + rowDataIndex.getValue().getString(orderNumber);
                Long fid = memMaps.get(key);
                // A stored row with the same level and order blocks the import unless it is the
                // row being replaced. For example, stored id 7 at "1000|3" and an imported row
                // whose key matches id 7 passes; a key with no match fails.
                if (D.i(srcRange.getType()) != 6 && levelOrderIdMap.containsKey(levelOrderkey)) {
                    Long repetRowId = levelOrderIdMap.get(levelOrderkey);
                    if (null == fid || !fid.equals(repetRowId)) {
                        this.addErrorMsg(sheetName, Integer.parseInt(rowDataIndex.getKey()) + 1, ResManager.loadKDString("数据库中已存在相同优先级和执行顺序的记录。", "DIMemberMapImportImp5", "fi-bcm-business"));
                        continue;
                    }
                }
                //优先级，执行顺序，映射关系相同，则替换
                if (null != fid) {
                    deletePkId.add(fid);
                    // The replacement inherits the stored sequence number, so its position in the
                    // list is kept.
                    rowDataIndex.getValue().set("dseq", seqMaps.get(key));
                }
                needSaveDatas.add(rowDataIndex.getValue());
            }
            // Deletion runs only after the loop, and only for stored rows that are actually
            // replaced.
            DIMemberMapHelper.get().deleteGroupmapByIds(deletePkId);
        }
        // Sequence numbers are filled after deletion, so in overwrite mode the maximum reflects
        // the emptied range.
        fillDimMappingSeq(srcRange.getId(), needSaveDatas);
        return DIMemberMapHelper.get().saveGroupmap2(needSaveDatas);
    }

    /**
     * 设置顺序号
     */
    private void fillDimMappingSeq(Long srcRangeId, List<DynamicObject> needSaveDatas) {
        // Each row still at dseq 0 gets the next number in steps of 5; for example, a maximum of
        // 20 and two new rows give 25 and 30, and inherited numbers are left alone.
        Integer maxSeq = DIMemberMapHelper.get().getGroupmapMaxSeq(srcRangeId);
        for (DynamicObject obj : needSaveDatas) {
            int dseq = obj.getInt("dseq");
            if (dseq == 0) {
                maxSeq += 5;
                obj.set("dseq", maxSeq);
            }
        }
    }

    /**
     * Copies one attribute cell into the group map, applying per-property defaults; a null cell is
     * allowed except for the order column, which importData checks first.
     */
    protected void writeValueByProperty(XSSFCell cell, DynamicObject groupmap, MemMapExportColProperty colProperty) {
        //优先级不可修改，系统自动生成
        if (colProperty.getNumber().equals(levelNumber)) {
            // The level column is ignored because setGroupMapLevel derives it from the first
            // source entry.
            return;
        }
        if (colProperty.getNumber().equals(calculateNumber)) {
            String value = "1";
            if (null != cell) {
                // Forcing string type lets a numeric cell be read as text; the cell is changed
                // only in the in-memory workbook.
                cell.setCellType(CellType.STRING);
                value = cell.getStringCellValue();
                value = value.equals(sub) ? "-1" : "1";
            }
            groupmap.set(colProperty.getNumber(), value);
        } else if (colProperty.getNumber().equals(weightNumber)) {
            double value = defaultWeightValue;
            if (null != cell) {
                // For example, an empty cell or 0 stores 1.0, and 2.5 stores 2.5.
                cell.setCellType(CellType.NUMERIC);
                value = cell.getNumericCellValue();
                value = (value == 0) ? defaultWeightValue : value;
            }
            groupmap.set(weightNumber, value);
        } else if (colProperty.getNumber().equals(orderNumber)) {
            cell.setCellType(CellType.NUMERIC);
            // Fractions are truncated, so 2.7 becomes order 2.
            int value = (int) cell.getNumericCellValue();
            if (value == 0) {
                // Order 0 is recorded as an error and left unset, which later makes importData
                // drop the row.
                this.addErrorMsg(cell.getSheet().getSheetName(), cell.getRowIndex() + 1, ResManager.loadKDString("执行顺序不能为0。", "DIDimMemImpAndExpService19", "fi-bcm-business"));
                return;
            }
            groupmap.set(orderNumber, value);
        } else {
            if (cell == null) {
                return;
            }
            // Other attribute columns are stored as numbers only when the column property is
            // numeric; otherwise the string value is used.
            if (colProperty.isNum()) {
                cell.setCellType(CellType.NUMERIC);
                groupmap.set(colProperty.getNumber(), cell.getNumericCellValue());
            } else {
                groupmap.set(colProperty.getNumber(), cell.getStringCellValue());
            }
        }
    }

    /**
     * Adds one target entry for a target code cell, looking the member up in the target model;
     * importData only calls this with a non-null cell.
     */
    protected void writeTarValueByProperty(XSSFCell cell, DynamicObjectCollection tarEntrys, MemMapExportColProperty colProperty, boolean isSimpleMap, Map<String, MemMapExportColProperty> colIndexPropertiesMap, ModelInfo tarModel) {
        cell.setCellType(CellType.STRING);
        String dimNumber = colProperty.getNumber();
        String memberNumber = cell.getStringCellValue();
        // A blank code is an error only for simple maps; otherwise the dimension gets no target
        // entry.
        if (StringUtils.isEmpty(memberNumber)) {
            if (isSimpleMap) {
                this.addErrorMsg(cell.getSheet().getSheetName(), cell.getRowIndex() + 1, String.format(ResManager.loadKDString("无效的维度成员“%1$s”。", "DIDimMemImpAndExpService6", "fi-bcm-business"), colProperty.getName()));
            }
            return;
        }
        // p1 of the returned pair is the member code and p2 its name; a null pair or blank code
        // means the member was not found.
        Pair<String, String> node = DIMemberMapHelper.get().getDimMemberName(tarModel, dimNumber, memberNumber);
        if (null != node && StringUtils.isNotEmpty(node.p1)) {
            // The member id is left at 0; the entry identifies the member by its code.
            Long id = 0L;
            String number = node.p1;
            String name = node.p2;
            DynamicObject tarEntry = tarEntrys.addNew();
            tarEntry.set("tardimension", colProperty.getDimId());
            tarEntry.set("tarmember", id);
            tarEntry.set("tarmembnumber", number);
            tarEntry.set("seq", colProperty.getSeq());
            //写入名称列
            Optional<String> nameColIndexOpt = colIndexPropertiesMap.entrySet().stream().filter(x -> colProperty.getDimId().equals(x.getValue().getDimId()) && x.getValue().isNameCol()).map(x -> x.getKey()).findFirst();
            if (nameColIndexOpt.isPresent()) {
                String nameText = "";
                Integer nameColIndex = Integer.valueOf(nameColIndexOpt.get());
                XSSFCell nameCell = cell.getRow().getCell(nameColIndex);
                if (null != nameCell) {
                    nameCell.setCellType(CellType.STRING);
                    nameText = nameCell.getStringCellValue().length() > 100 ? nameCell.getStringCellValue().substring(0, 49) : nameCell.getStringCellValue();
                }
                // A blank name cell falls back to the name stored in the model.
                nameText = StringUtils.isEmpty(nameText) ? name : nameText;
                tarEntry.set("tarmembname", nameText);
            }
        } else {
            // "*" and "IGNORE" (any case) are kept as entered without a lookup and without a name.
            if ("*".equals(memberNumber) || "IGNORE".equalsIgnoreCase(memberNumber)) {
                DynamicObject tarEntry = tarEntrys.addNew();
                tarEntry.set("tardimension", colProperty.getDimId());
                tarEntry.set("tarmembnumber", memberNumber);
                tarEntry.set("seq", colProperty.getSeq());
            } else {
                this.addErrorMsg(cell.getSheet().getSheetName(), cell.getRowIndex() + 1, String.format(ResManager.loadKDString("无效的维度成员“%1$s”。", "DIDimMemImpAndExpService6", "fi-bcm-business"), colProperty.getName()));
            }
        }
    }

    /**
     * Adds source entries for one source code cell; a null or blank cell adds nothing, which
     * counts toward the "all sources empty" check.
     */
    protected void writeSrcValueByProperty(XSSFCell cell, DynamicObjectCollection srcEntrys, MemMapExportColProperty colProperty, Map<String, MemMapExportColProperty> colIndexPropertiesMap) {
        if (null == cell) {
            return;
        }
        cell.setCellType(CellType.STRING);
        String memberNumber = cell.getStringCellValue();
        if (StringUtils.isEmpty(memberNumber)) {
            return;
        }
        //写入名称列
        String nameText = "";
        // The name cell of the same dimension supplies one name shared by every entry parsed from
        // this cell.
        Optional<String> nameColIndexOpt = colIndexPropertiesMap.entrySet().stream().filter(x -> colProperty.getDimId().equals(x.getValue().getDimId()) && x.getValue().isNameCol()).map(x -> x.getKey()).findFirst();
        if (nameColIndexOpt.isPresent()) {
            Integer nameColIndex = Integer.valueOf(nameColIndexOpt.get());
            XSSFCell nameCell = cell.getRow().getCell(nameColIndex);
            if (null != nameCell) {
                nameCell.setCellType(CellType.STRING);
                nameText = nameCell.getStringCellValue().length() > 50 ? nameCell.getStringCellValue().substring(0, 49) : nameCell.getStringCellValue();
            }
        }
        //解析范围
        Map<String, Object> analyseResult = this.analysisScope(memberNumber);
        Collection<String> items = (Collection) analyseResult.get("items");
        for (String item : items) {
            // Blank items such as the middle one in "IN(A,,B)" are dropped.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(item)) {
                continue;
            }
            DynamicObject srcEntry = srcEntrys.addNew();
            srcEntry.set("srcdimension", colProperty.getDimId());
            srcEntry.set("scope", analyseResult.get("scope"));
            srcEntry.set("srcmembnumber", item);
            srcEntry.set("srcmembname", nameText);
            srcEntry.set("seq", colProperty.getSeq());
        }
    }

    /**
     * Sets the level from the scope of the first source entry: 1000 for equals, rising by 1000 per
     * scope up to 8000 for not-like, and 9000 for anything else or for a simple map whose first
     * source is "*".
     */
    protected void setGroupMapLevel(DynamicObject groupMap, boolean isSimpleMap) {
        //源
        DynamicObjectCollection srcEntrys = groupMap.getDynamicObjectCollection("isgroupsrcmapentry");
        // Rows without source entries keep whatever level they had; importData rejects them before
        // reaching here.
        if (srcEntrys.size() == 0) {
            return;
        }
        DynamicObject firsrSrcEntry = srcEntrys.get(0);
        if (isSimpleMap && "*".equals(firsrSrcEntry.getString("srcmembnumber"))) {
            groupMap.set(levelNumber, 9000);
            return;
        }
        Integer level = 0;
        Integer srcScope = firsrSrcEntry.getInt("scope");
        if (srcScope == MapScopeEnum.EQUALS.getIndexNum()) {
            level = 1000;
        } else if (srcScope == MapScopeEnum.INCLUDE.getIndexNum()) {
            level = 2000;
        } else if (srcScope == MapScopeEnum.RANGE.getIndexNum()) {
            level = 3000;
        } else if (srcScope == MapScopeEnum.LIKE.getIndexNum()) {
            level = 4000;
        } else if (srcScope == MapScopeEnum.NOT_EQUALS.getIndexNum()) {
            level = 5000;
        } else if (srcScope == MapScopeEnum.NOT_INCLUDE.getIndexNum()) {
            level = 6000;
        } else if (srcScope == MapScopeEnum.NOT_RANGE.getIndexNum()) {
            level = 7000;
        } else if (srcScope == MapScopeEnum.NOT_LIKE.getIndexNum()) {
            level = 8000;
        } else {
            level = 9000;
        }
        groupMap.set(levelNumber, level);
    }

    /**
     * 读取模板获取列和属性的对应关系
     *
     * @param sheet 模板excel
     * @return 列对应属性的关系
     */
    protected Map<String, MemMapExportColProperty> getImportHeadProperties(XSSFSheet sheet, SrcRange srcRange, ModelInfo tarModel) {
        Map<String, MemMapExportColProperty> colIndexPropertiesMap = new HashMap<>(16);
        //读取头部信息
        XSSFRow groupRow = sheet.getRow(0);
        XSSFRow headRow = sheet.getRow(1);
        // Only as many columns as row 1 has physical cells are scanned.
        int maxColNum = headRow.getPhysicalNumberOfCells();
        Map<String, List<Integer>> headNameIndexMap = new HashMap<>(16);
        Map<String, List<Integer>> groupNameIndexMap = new HashMap<>(16);
        for (int colIndex = 0; colIndex < maxColNum; colIndex++) {
            XSSFCell groupCell = groupRow.getCell(colIndex);
            // A column inside a merged group title has no cell of its own, so the merge region is
            // looked up by coordinates instead.
            CellRangeAddress mergeGroupCellAddress = null == groupCell ? this.getMergeRangeAt(sheet, groupRow.getRowNum(), colIndex) : this.getMergeRange(sheet, groupCell);
            if (null != mergeGroupCellAddress) {
                groupCell = sheet.getRow(mergeGroupCellAddress.getFirstRow()).getCell(mergeGroupCellAddress.getFirstColumn());
            }
            if (null != groupCell) {
                // Reading group titles as strings throws on numeric cells; importData then reports
                // a template-format error.
                if (groupNameIndexMap.containsKey(groupCell.getStringCellValue())) {
                    groupNameIndexMap.get(groupCell.getStringCellValue()).add(Integer.valueOf(colIndex));
                } else {
                    List<Integer> indexs = new ArrayList<>();
                    indexs.add(Integer.valueOf(colIndex));
                    groupNameIndexMap.put(groupCell.getStringCellValue(), indexs);
                }

            }
            XSSFCell headCell = headRow.getCell(colIndex);
            CellRangeAddress mergeHeadCellAddress = this.getMergeRange(sheet, headCell);
            if (null != mergeHeadCellAddress) {
                headCell = sheet.getRow(mergeHeadCellAddress.getFirstRow()).getCell(mergeHeadCellAddress.getFirstColumn());
            }
            if (null != headCell) {
                if (headNameIndexMap.containsKey(headCell.getStringCellValue())) {
                    headNameIndexMap.get(headCell.getStringCellValue()).add(Integer.valueOf(colIndex));
                } else {
                    List<Integer> indexs = new ArrayList<>();
                    indexs.add(Integer.valueOf(colIndex));
                    headNameIndexMap.put(headCell.getStringCellValue(), indexs);
                }
            }
        }
        List<Integer> tarCellIndexs = groupNameIndexMap.get(ResManager.loadKDString("目标系统", "DIDimMemImpAndExpService2", "fi-bcm-business"));
        List<Integer> srcCellIndexs = groupNameIndexMap.get(ResManager.loadKDString("源系统", "DIDimMemImpAndExpService8", "fi-bcm-business"));
        // Both the target and the source group titles must be present; otherwise the sheet gets
        // one error on row 1 and no column mapping.
        if (null == tarCellIndexs || null == srcCellIndexs) {
            this.addErrorMsg(sheet.getSheetName(), 1, ResManager.loadKDString("模板格式错误", "DIMemberMapImportImp1", "fi-bcm-business"));
            return colIndexPropertiesMap;
        }
        List<MemMapExportColProperty> headProperties = this.getColHeadNamePropertyMap(srcRange, tarModel);
        for (MemMapExportColProperty colProperty : headProperties) {
            // Every expected column must exist; missing ones are recorded on row 2 and make
            // importData skip the sheet.
            if (!headNameIndexMap.containsKey(colProperty.getName())) {
                this.addErrorMsg(sheet.getSheetName(), 2, String.format(ResManager.loadKDString("模板缺失列头“%1$s”。", "DIDimMemImpAndExpService3", "fi-bcm-business"), colProperty.getName()));
                continue;
            }
            List<Integer> indexs = headNameIndexMap.get(colProperty.getName());
            if (colProperty.getFieldType() == 0) {
                //属性列
                colIndexPropertiesMap.put(indexs.get(0).toString(), colProperty);
            } else if (colProperty.getFieldType() == 1) {
                //目标维度列
                Collection<Integer> intersectIndex = CollectionUtils.intersection(indexs, tarCellIndexs);
                if (intersectIndex.size() == 0) {
                    this.addErrorMsg(sheet.getSheetName(), 2, String.format(ResManager.loadKDString("模板“目标系统”中缺失列头“%1$s”。", "DIDimMemImpAndExpService4", "fi-bcm-business"), colProperty.getName()));
                    continue;
                }
                colIndexPropertiesMap.put(intersectIndex.toArray()[0].toString(), colProperty);
            } else if (colProperty.getFieldType() == 2) {
                //源维度列
                Collection<Integer> intersectIndex = CollectionUtils.intersection(indexs, srcCellIndexs);
                if (intersectIndex.size() == 0) {
                    this.addErrorMsg(sheet.getSheetName(), 2, String.format(ResManager.loadKDString("模板“源系统”中缺失列头“%1$s”。", "DIDimMemImpAndExpService5", "fi-bcm-business"), colProperty.getName()));
                    continue;
                }
                colIndexPropertiesMap.put(intersectIndex.toArray()[0].toString(), colProperty);
            }
        }
        return colIndexPropertiesMap;
    }

    /**
     * Builds the identity of a mapping row: optional target parts "dimension|member", then source
     * parts "dimension|member|scope", joined with ";". Targets sort by dimension position in
     * sortIndexList; sources sort by position and then member code. For example, sources B then A
     * in one dimension give "d|A|s;d|B|s".
     */
    protected String getMemberMapRowKey(DynamicObject DimMemberMapRow, List<Long> sortIndexList, boolean isContainTar) {
        List<String> membSorted = new ArrayList<>(16);
        //目标
        if (isContainTar) {
            DynamicObjectCollection tarEntrys = DimMemberMapRow.getDynamicObjectCollection("isgrouptargmapentry");
            membSorted = tarEntrys.stream()
                    .sorted((k, y)
                            -> sortIndexList.indexOf(k.getLong("tardimension.id")) - sortIndexList.indexOf(y.getLong("tardimension.id")))
                    .map(k -> k.getString("tardimension") + "|" + k.getString("tarmembnumber"))
                    .collect(Collectors.toList());
        }
        //源
        DynamicObjectCollection srcEntrys = DimMemberMapRow.getDynamicObjectCollection("isgroupsrcmapentry");
        List<String> srcMembSorted = srcEntrys.stream()
                .sorted(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        // indexOf returns -1 for a dimension not in the list, which sorts it ahead
                        // of all listed dimensions.
                        return sortIndexList.indexOf(o1.getLong("srcdimension")) - sortIndexList.indexOf(o2.getLong("srcdimension"));
                    }
                }.thenComparing(x -> x.getString("srcmembnumber")))
                .map(k -> k.getString("srcdimension") + "|" + k.getString("srcmembnumber") + "|" + k.getString("scope"))
                .collect(Collectors.toList());
        membSorted.addAll(srcMembSorted);
        return String.join(";", membSorted);
    }

    /**
     * Lists the columns a sheet must contain for this range: level (not for types 4 and 6), order
     * (not for type 6), code and name columns for each target and source field, and calculation
     * and weight when the target model has an account dimension.
     */
    protected List<MemMapExportColProperty> getColHeadNamePropertyMap(SrcRange srcRange, ModelInfo tarModel) {
        List<MemMapExportColProperty> colHeadList = new ArrayList<>(16);
        int mapType = D.i(srcRange.getType());
        if (mapType != 4 && mapType != 6) {
            colHeadList.add(new MemMapExportColProperty(levelNumber, ResManager.loadKDString("优先级", "DIDimMemImpAndExpService9", "fi-bcm-business"), true));
        }
        if (mapType != 6) {
            colHeadList.add(new MemMapExportColProperty(orderNumber, ResManager.loadKDString("执行顺序", "DIDimMemImpAndExpService10", "fi-bcm-business"), true));
        }
        // 目标
        int seq = 0;
        boolean isExistAccountDim = false;
        // seq numbers target dimensions in field order and is copied into each entry's "seq".
        for (String tarKey : tarModel.getFields()) {
            FieldInfo tar = tarModel.getFieldMap().get(tarKey);
            // Field keys without field info are skipped, so they get no columns.
            if (null == tar) {
                continue;
            }
            String tarName = tar.getName();
            String tarNumber = tar.getNumber();
            if (DIIntegrationUtil.isAccount(tarModel, tarNumber)) {
                isExistAccountDim = true;
            }
            Long tarDimId = tar.getId();
            colHeadList.add(new MemMapExportColProperty(tarNumber, String.format(ResManager.loadKDString("%1$s成员编码", "DIDimMemImpAndExpService11", "fi-bcm-business"), tarName), 1, tarDimId, false, seq));
            colHeadList.add(new MemMapExportColProperty(tarNumber, String.format(ResManager.loadKDString("%1$s成员名称", "DIDimMemImpAndExpService12", "fi-bcm-business"), tarName), 1, tarDimId, true, seq));
            seq++;
        }
        // The calculation and weight columns are expected only when at least one target field is
        // an account dimension.
        if (isExistAccountDim) {
            colHeadList.add(new MemMapExportColProperty(calculateNumber, ResManager.loadKDString("计算关系", "DIDimMemImpAndExpService13", "fi-bcm-business")));
            colHeadList.add(new MemMapExportColProperty(weightNumber, ResManager.loadKDString("权重", "DIDimMemImpAndExpService14", "fi-bcm-business"), true));
        }
        // 源
        seq = 0;
        for (String srcKey : srcRange.getSrcfield()) {
            FieldInfo src = srcRange.getSrcmodel().getFieldMap().get(srcKey);
            if (null == src) {
                continue;
            }
            String srcName = src.getName();
            String srcNumber = src.getNumber();
            Long srcDimId = src.getId();
            colHeadList.add(new MemMapExportColProperty(srcNumber, String.format(ResManager.loadKDString("%1$s成员编码", "DIDimMemImpAndExpService11", "fi-bcm-business"), srcName), 2, srcDimId, false, seq));
            colHeadList.add(new MemMapExportColProperty(srcNumber, String.format(ResManager.loadKDString("%1$s成员名称", "DIDimMemImpAndExpService12", "fi-bcm-business"), srcName), 2, srcDimId, true, seq));
        }
        return colHeadList;
    }

    /**
     * Returns the first merged region that covers the cell, or null if it is not merged; the cell
     * must not be null.
     */
    protected CellRangeAddress getMergeRange(XSSFSheet sheet, XSSFCell cell) {
        Optional<CellRangeAddress> mergeOpt = sheet.getMergedRegions().stream().filter(x -> x.getFirstRow() <= cell.getRowIndex() && x.getLastRow() >= cell.getRowIndex() && x.getFirstColumn() <= cell.getColumnIndex() && x.getLastColumn() >= cell.getColumnIndex()).findFirst();
        if (mergeOpt.isPresent()) {
            return mergeOpt.get();
        }
        return null;
    }

    /**
     * Same lookup by coordinates, for positions where the row has no cell object.
     */
    private CellRangeAddress getMergeRangeAt(XSSFSheet sheet, int rowIndex, int colIndex) {
        return sheet.getMergedRegions().stream().filter(x -> x.isInRange(rowIndex, colIndex)).findFirst().orElse(null);
    }

    /**
     * Row numbers are 1-based sheet rows; 0 is used for sheet-level errors.
     */
    protected void addErrorMsg(String sheetName, Integer rowNumber, String msg) {
        this.errorMsgCollection.add(new ImportFailData(sheetName, rowNumber, msg));
    }

    /**
     * Builds the sheet name the export uses for a mapping: type code, "|", mapping text. Names
     * over 31 characters, the Excel limit, are cut, so a 40-character name keeps its first 31.
     */
    protected String convertDimMapNameToSheetName(String mapName, int dimMapType) {
        String sheetName = new DIMemberMapExportImp().getDimmappingTypeCode(DimMappTypeEnum.getByCode(String.valueOf(dimMapType))) + "|" + mapName;
        if (sheetName.length() > 31) {
            String trimmedSheetname = sheetName.substring(0, 31);
            return trimmedSheetname;
        }
        return sheetName;
    }

    /**
     * 源范围解析
     */
    protected Map<String, Object> analysisScope(Object value) {
        Map<String, Object> result = new HashMap<>();
        if (value == null || StringUtils.isEmpty((String) value)) {
            return result;
        }
        String str = ((String) value).toUpperCase(Locale.ENGLISH).trim();
        // Lookbehind captures text after "(" up to the next ")"; the loop keeps only the last
        // match.
        Pattern pattern = Pattern.compile("(?<=\\()[^\\)]+");
        Matcher matcher = pattern.matcher((String) value);
        String content = "";
        while (matcher.find()) {
            content = matcher.group();
        }
        if (str.startsWith("BETWEEN(")) {
            result.put("scope", MapScopeEnum.RANGE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
        } else if (str.startsWith("NOTBETWEEN(")) {
            result.put("scope", MapScopeEnum.NOT_RANGE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
        } else if (str.startsWith("LIKE(")) {
            result.put("scope", MapScopeEnum.LIKE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
        } else if (str.startsWith("NOTLIKE(")) {
            result.put("scope", MapScopeEnum.NOT_LIKE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
        } else if (str.startsWith("IN(")) {
            result.put("scope", MapScopeEnum.INCLUDE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
        } else if (str.startsWith("NOTIN(")) {
            result.put("scope", MapScopeEnum.NOT_INCLUDE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
        } else if (str.startsWith("NOTEQUALS(")) {
            // Not-equals takes the whole bracket content as a single item, without splitting on
            // commas.
            result.put("scope", MapScopeEnum.NOT_EQUALS.getIndex());
            result.put("items", Collections.singletonList(content));
        } else {
            result.put("scope", MapScopeEnum.EQUALS.getIndex());
            // Plain values are stored as entered, neither upper-cased nor trimmed.
            result.put("items", Collections.singletonList(value));
        }
        return result;
    }
}
