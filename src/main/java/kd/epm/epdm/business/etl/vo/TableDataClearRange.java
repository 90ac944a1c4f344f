/*
 * Plain holder for one clear-range condition on a data table: the field, its display name, data
 * type, comparison type and value, all as strings, plus an id. It has only accessors and does no
 * validation, so any checking of compareType or value against dataType happens wherever these
 * objects are read.
 */
package kd.epm.epdm.business.etl.vo;

/**
 * 数据表的清数范围条件：字段、比较方式与值
 */
public class TableDataClearRange {

    /**
     * Boxed Long, so the id is null until it is set.
     */
    private Long id;
    private String field;
    private String name;
    private String dataType;
    private String compareType;
    private String value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
