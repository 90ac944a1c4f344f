/*
 * Serializable holder of eight string fields describing one filter condition: field, comparison,
 * left and right bracket, value, value type, link and isVar. It has no logic beyond its
 * constructors and accessors, so callers decide how the strings are combined into a filter. The
 * no-argument constructor with setters serves callers that fill fields one at a time. The two
 * argument constructors differ only in whether isVar is given.
 */
package kd.epm.epdm.business.vo;

import java.io.Serializable;

public class FilterEntityKey implements Serializable {
    private String field;
    private String compare ;
    private String leftBracket;
    private String value ;
    private String valueType ;
    private String rightBracket;
    /**
     * link starts as an empty string, and only the no-argument constructor keeps that default;
     * both argument constructors overwrite it, even with null.
     */
    private String link ="";
    /**
     * isVar stays null when the seven-argument constructor is used.
     */
    private String isVar;

    public FilterEntityKey() {
    }

    public FilterEntityKey(String field, String compare, String leftBracket, String value, String valueType, String rightBracket, String link, String isVar) {
        this.field = field;
        this.compare = compare;
        this.leftBracket = leftBracket;
        this.value = value;
        this.valueType = valueType;
        this.rightBracket = rightBracket;
        this.link = link;
        this.isVar = isVar;
    }

    /**
     * Same as the eight-argument constructor except that isVar is not set.
     */
    public FilterEntityKey(String field, String compare, String leftBracket, String value, String valueType, String rightBracket, String link) {
        this.field = field;
        this.compare = compare;
        this.leftBracket = leftBracket;
        this.value = value;
        this.valueType = valueType;
        this.rightBracket = rightBracket;
        this.link = link;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getCompare() {
        return compare;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getIsVar() {
        return isVar;
    }

    public void setIsVar(String isVar) {
        this.isVar = isVar;
    }
}
