/*
 * Abstract range value that Jackson reads and writes polymorphically, with a type-name property
 * that picks FieldRange or MemberRange. getShowStr builds display text and is excluded from JSON
 * through showStr.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * 清数范围中的一个取值：字段条件或维度成员
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = FieldRange.class, name = "FieldRange"),
        @JsonSubTypes.Type(value = MemberRange.class, name = "MemberRange")
})
@JsonIgnoreProperties({"showStr"})
public abstract class Range {

    // 比较方式，如 =、in、like
    private String compare;
    private String value;

    public String getCompare() {
        return compare;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 展示文本
     */
    public String getShowStr() {
        if (value == null) {
            return "";
        }
        // Example: compare "=" with value "10" gives "= 10"; a null or empty compare gives just
        // "10".
        return compare == null || compare.isEmpty() ? value : compare + " " + value;
    }
}
