/*
 * Checks one field-definition row at a time, given as a DynamicObject or a Map. validate returns a
 * localized message for the first rule the row breaks, or null when the row is accepted. It reads
 * columns through getColVal and checks, in order, data type, length, field name, clashes with
 * earlier rows and with existing fields, description, remark length and then the total field
 * count. Name uniqueness, description uniqueness and the count rely on state kept across calls, so
 * one instance must see all rows of a batch in turn. The entry flag only decides whether messages
 * carry a row prefix.
 */
package kd.epm.epdm.business.datamodel.valid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;

/**
 *
 * 分录行验证器
 *
 */
public class DataModelFieldValidator {

    /**
     * Limit on the total number of fields, existing fields from oldFieldMap included.
     */
    private static final int MAX_ROW_COUNT = 200;

    /**
     * Starts at the number of existing fields and is raised once for each row that passes all
     * earlier checks.
     */
    private int rowCount;

    /**
     * Descriptions of rows that passed every check, used to reject repeated descriptions.
     */
    private   Set<String> contentSet  = new HashSet<>(16);

    /**
     * Field name to 1-based row number; a name is recorded as soon as its own clash check passes,
     * even if a later check on that row fails.
     */
    private Map<String,Integer> newFieldIndexMap  = new HashMap<>(16);

    /**
     * Existing field name to its row number, supplied by the caller; it stays null until it is set
     * or first read through getOldFieldMap.
     */
    private   Map<String,Integer> oldFieldMap = null;


    /**
     * 当前是否对分录类型的数据验证
     */
    private boolean entry =false;

    /**
     * @param entry 当前是否对分录类型的数据验证
     */
    public DataModelFieldValidator(boolean entry){
        this.entry = entry;
    }

    public DataModelFieldValidator(Map<String,Integer> oldFieldMap,boolean entry){
        this.entry = entry;
        this.oldFieldMap = oldFieldMap;
        if(oldFieldMap != null){
            // rowCount is seeded from the existing fields only here, and setOldFieldMap does not
            // change it. With 195 existing fields, the sixth new row that passes raises rowCount
            // to 201 and gets the limit message.
            rowCount = oldFieldMap.size();
        }
    }

    /**
     * 验证分录行是否合法
     * @param rowData 分录行数据
     * @param rowIndex 所在分录位置
     */
    public String validate(Object rowData, int rowIndex) {
        Object dataType = getColVal(EpdmDmPresetEnum.datatype.s(),rowData);
        if(dataType == null){
            return ResManager.loadKDString("%1$s数据类型为空或不正确。","DataModelFieldValidator_1","epm-epml-business", getPreString(rowIndex));
        }
        int dataLen = 0;
        try {
            // A conversion failure on the length column becomes a format message instead of
            // propagating.
            dataLen= D.i(getColVal(EpdmDmPresetEnum.datalen.s(),rowData));
        }catch (Exception e){
            return ResManager.loadKDString("%1$s长度格式不正确。","DataModelFieldValidator_16","epm-epml-business", getPreString(rowIndex));
        }

        // The data type is compared as text with the number of the STRING type, and that type must
        // have a nonzero length.
        if(Objects.equals(BizModelErDataTypeEnum.STRING.getDbFieldDateTypeNumber(), D.s(dataType)) && dataLen == 0){
            return ResManager.loadKDString("%1$s数据类型为“varchar”时，长度不能为空。","DataModelFieldValidator_2","epm-epml-business", getPreString(rowIndex));
        }

        // Negative lengths and lengths above 4000 are rejected; 0 still passes for types other
        // than STRING.
        if(dataLen > 4000 || dataLen < 0){
            return ResManager.loadKDString("%1$s长度超出数据范围[0,4000]。","DataModelFieldValidator_3","epm-epml-business", getPreString(rowIndex));
        }

        String field = getColVal(EpdmDmPresetEnum.field.s(),rowData);
        if(field == null || field.trim().isEmpty() ){
            return ResManager.loadKDString("%1$s字段名不能为空。","DataModelFieldValidator_4","epm-epml-business", getPreString(rowIndex));
        }
        //字段长度
        if(field.length() > 50){
            return ResManager.loadKDString("%1$s字段长度不能超过50。","DataModelFieldValidator_5","epm-epml-business", getPreString(rowIndex));
        }

        //系统预留
        if(!validatePreCol(field)){
            return ResManager.loadKDString("%1$s%2$s为系统预留字段。","DataModelFieldValidator_6","epm-epml-business", getPreString(rowIndex),field);
        }

        Integer repRow = newFieldIndexMap.get(field);
        if(repRow != null){
            return ResManager.loadKDString("%1$s与第%2$s行字段名相同%3$s。","DataModelFieldValidator_7","epm-epml-business", getPreString(rowIndex),repRow,field);
        }
        // Stored 1-based so the duplicate message shows the row number a user sees.
        newFieldIndexMap.put(field,rowIndex+1);

        // getOldFieldMap creates an empty map when none was supplied, so this lookup never meets
        // null.
        Integer repOldRow = getOldFieldMap().get(field);
        if(repOldRow != null){
            return ResManager.loadKDString("与分录第%1$s行字段名相同%2$s。","DataModelFieldValidator_8","epm-epml-business", repOldRow,field);
        }

        //字段描述
        String content = getColVal(EpdmDmPresetEnum.content.s(),rowData);
        if(content == null || content.trim().isEmpty()){
            return ResManager.loadKDString("%1$s字段描述不能为空。","DataModelFieldValidator_9","epm-epml-business", getPreString(rowIndex));
        }
        //字段描述合法
        if(!DataModelPresetHelper.checkContentCode(content)){
            return ResManager.loadKDString("%1$s字段描述仅支持：中文、英文、数字、下划线、横线。","DataModelFieldValidator_10","epm-epml-business", getPreString(rowIndex));
        }
        if(content.length() > 50){
            return ResManager.loadKDString("%1$s字段描述长度不能超过50。","DataModelFieldValidator_11","epm-epml-business", getPreString(rowIndex));
        }

        //字段描述重复
        if (contentSet.contains(content)) {
            return ResManager.loadKDString("%1$s字段描述不能重复：%2$s。","DataModelFieldValidator_12","epm-epml-business", getPreString(rowIndex),content);
        }

        //备注
        String isunique = getColVal(EpdmDmPresetEnum.isunique.s(),rowData);
        if(isunique != null && isunique.length() > 50){
            return ResManager.loadKDString("%1$s备注长度不能超过50。","DataModelFieldValidator_13","epm-epml-business", getPreString(rowIndex));
        }

        // Counting comes after all per-row checks, so a row rejected earlier does not use up the
        // limit, while a row rejected here is still counted.
        rowCount++;
        if(rowCount > MAX_ROW_COUNT){
            return ResManager.loadKDString("总字段数已超过200的数量限制。","DataModelFieldValidator_15","epm-epml-business");
        }

        // Added last, so only rows that return null record their description.
        contentSet.add(content);
        return null;
    }

    private String getPreString(int rowIndex){
        // With entry true, rowIndex 0 appears as row 1 in the prefix; otherwise messages carry no
        // row prefix.
        return entry?ResManager.loadKDString("“字段”分录第%1$s行：","DataModelFieldValidator_14","epm-epml-business",rowIndex+1):"";
    }

    public Map<String, Integer> getOldFieldMap() {
        if(oldFieldMap == null){
            oldFieldMap = new HashMap<>(16);
        }
        return oldFieldMap;

    }


    public void setOldFieldMap(Map<String, Integer> oldFieldMap) {
        this.oldFieldMap = oldFieldMap;
    }

    /**
     * 验证系统预留字段
     * @param newDim 字段名
     * @return 不是系统预留字段时为true
     */
    protected boolean validatePreCol(String newDim){
        // Only f_sys_primary is reserved here; the method is protected, so a subclass can reserve
        // more names.
        if("f_sys_primary".equals(newDim)){
            return false;
        }
        return true;
    }

    private <T> T getColVal(String colKey,Object rowData) {
        return getColVal(colKey,rowData,null);
    }

    @SuppressWarnings("unchecked")
    private <T> T getColVal(String colKey,Object rowData, T defaultValue) {
        Object result = null;
        // Any other row type yields the default value.
        if(rowData instanceof DynamicObject){
            result = ((DynamicObject)rowData).get(colKey);
        }else if(rowData instanceof Map){
            result = ((Map<String,Object>)rowData).get(colKey);
        }
        if (null == result) {
            return defaultValue;
        }
        // The cast is unchecked, so a column of an unexpected type surfaces as a
        // ClassCastException where the caller assigns the result, e.g. a non-String value at the
        // String variables in validate.
        return (T)result;
    }

    public void setEntry(boolean entry) {
        this.entry = entry;
    }
}
