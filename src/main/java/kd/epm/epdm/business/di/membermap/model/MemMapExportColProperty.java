/*
 * Describes one column used in member mapping import and export: the property or dimension number,
 * header name, field type, dimension id, whether it holds member names or numeric values, and a
 * sequence. The four constructors chain into each other, each adding fields to the two-argument
 * form, so any field left out keeps its default: 0 for ints, false for booleans, null for dimId.
 */
package kd.epm.epdm.business.di.membermap.model;

/**
 * 成员映射导入导出的列属性：0 普通属性列，1 目标维度列，2 源维度列
 */
public class MemMapExportColProperty {

    // 属性或维度编码
    private String number;
    // 列头名称
    private String name;
    /**
     * Per the class comment, 0 is a plain property column, 1 a target dimension column and 2 a
     * source dimension column; the two- and three-argument constructors leave it at 0, a plain
     * property column.
     */
    private int fieldType;
    /**
     * Null unless given through the five- or six-argument constructor or the setter.
     */
    private Long dimId;
    // 成员名称列
    private boolean nameCol;
    // 数值列
    private boolean num;
    /**
     * Stays 0 unless the six-argument constructor or setSeq sets it.
     */
    private int seq;

    public MemMapExportColProperty(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public MemMapExportColProperty(String number, String name, boolean num) {
        this(number, name);
        this.num = num;
    }

    public MemMapExportColProperty(String number, String name, int fieldType, Long dimId, boolean nameCol) {
        this(number, name);
        this.fieldType = fieldType;
        this.dimId = dimId;
        this.nameCol = nameCol;
    }

    public MemMapExportColProperty(String number, String name, int fieldType, Long dimId, boolean nameCol, int seq) {
        this(number, name, fieldType, dimId, nameCol);
        this.seq = seq;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public boolean isNameCol() {
        return nameCol;
    }

    public void setNameCol(boolean nameCol) {
        this.nameCol = nameCol;
    }

    public boolean isNum() {
        return num;
    }

    public void setNum(boolean num) {
        this.num = num;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

}
