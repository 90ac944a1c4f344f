/*
 * Describes one import-scheme column: where its value sits in a parsed row, which SQL parameter
 * slot it fills, how its raw text is obtained and converted, whether it is required, and its data
 * type. getValue and conversionValue delegate to the two injected functions, so both must be set
 * before use. A conversion failure is logged and yields null instead of propagating.
 */
package kd.epm.epdm.business.importscheme;

import java.util.Map;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;

/**
 * @Description 导入方案字段
 */
public class EPDMImportField {
    /**
     * Used only to record exceptions thrown by the conversion function.
     */
    private static final Log LOG = LogFactory.getLog(EPDMImportField.class);

    /**
     * 当前状态对应sql索引
     */
    private int sqlIndex;
    /**
     * 字段列索引
     */
    private String fieldColIndex;
    /**
     * 列索引
     */
    private int colIndex;

    /**
     * 字段
     */
    private String field;
    /**
     * 获取默认值
     */
    private Function<Map<Integer, String>, String> dfValue;
    /**
     * 转化
     */
    private Function<String, Object> conversionFunc;
    /**
     * 是否必填字段
     */
    private boolean isMustInput = false;

    /**
     * 字段数据类型
     */
    private DataModelFieldDataTypeEnum dataTypeEnum;

    /**
     * Applies the default-value function to the row map of column index to cell text. dfValue must
     * be set first, otherwise this throws NullPointerException.
     */
    public String getValue(Map<Integer, String> map) {
        Function<Map<Integer, String>, String> dfValue = getDfValue();
        return dfValue.apply(map);
    }

    /**
     * Any exception is caught here, including the one raised when conversionFunc is unset. The
     * caller then gets null, the same result as a function that legitimately returns null.
     */
    public Object conversionValue(String value) {
        try {
            Function<String, Object> conversionFunc = getConversionFunc();
            return conversionFunc.apply(value);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * Position of this field's value in the parsed row map.
     */
    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    /**
     * Slot this field fills in the SQL statement being built.
     */
    public int getSqlIndex() {
        return sqlIndex;
    }

    public void setSqlIndex(int sqlIndex) {
        this.sqlIndex = sqlIndex;
    }

    public String getFieldColIndex() {
        return fieldColIndex;
    }

    public void setFieldColIndex(String fieldColIndex) {
        this.fieldColIndex = fieldColIndex;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Function<Map<Integer, String>, String> getDfValue() {
        return dfValue;
    }

    public void setDfValue(Function<Map<Integer, String>, String> dfValue) {
        this.dfValue = dfValue;
    }

    public Function<String, Object> getConversionFunc() {
        return conversionFunc;
    }

    public void setConversionFunc(Function<String, Object> conversionFunc) {
        this.conversionFunc = conversionFunc;
    }

    public boolean isMustInput() {
        return isMustInput;
    }

    public void setMustInput(boolean mustInput) {
        isMustInput = mustInput;
    }


    public DataModelFieldDataTypeEnum getDataTypeEnum() {
        return dataTypeEnum;
    }

    public void setDataTypeEnum(DataModelFieldDataTypeEnum dataTypeEnum) {
        this.dataTypeEnum = dataTypeEnum;
    }
}
