/*
 * Holds one export column: the requested key, its header text, the db field it reads, the model
 * Field if there is one, and a type flag where "0" means summary and "1" means detail. The export
 * services build instances in getReportFields and read them back through the getters, while the
 * setters allow later changes.
 */
package kd.epm.epdm.business.check.export;

import kd.epm.epdm.business.check.model.ddl.Field;

/**
 * @Description 导出字段
 */
public class CheckField {

    // 字段编码
    private String fieldNumber;
    // 字段名称
    private String fieldName;
    // 字段
    private Field field;
    // 实体字段
    private String dbFiled;
    // 类型 0-汇总 1-明细
    private String type;

    /**
     * This form sets type to "0", so the column counts as a summary column.
     */
    public CheckField(String fieldNumber, String fieldName, String dbFiled, Field field) {
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.dbFiled = dbFiled;
        this.field = field;
        this.type = "0";
    }

    /**
     * The type is stored as given; the services here pass only "0" or "1". Field is null for
     * preset and unmatched columns.
     */
    public CheckField(String fieldNumber, String fieldName, String dbFiled, Field field, String type) {
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.dbFiled = dbFiled;
        this.field = field;
        this.type = type;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public String getDbFiled() {
        return dbFiled;
    }

    public void setDbFiled(String dbFiled) {
        this.dbFiled = dbFiled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
