/*
 * Serializable settings that describe how a number is displayed: decimal places (default 2),
 * decimal symbol (default "."), separator symbol (default ","), two flags for thousand and
 * ten-thousand grouping, and optional unit, negative-display, prefix and suffix strings. The class
 * only stores these values. sameSymbol lets a caller find out when the decimal and separator
 * symbols are the same.
 */
package kd.epm.epdm.business.quota.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * 数字格式
 *
 */
public class NumericFormat implements Serializable {
    /**
     * 小数位数.默认两位小数
     */
    private int decimalplaces = 2;
    /**
     * 小数点符号
     */
    private String decimalsymbol = ".";
    /**
     * 千分位分隔符号
     */
    private boolean separatorThousand;
    /**
     * 万位分隔符号
     */
    private boolean separatorTenthousand;
    /**
     * 千分号分隔符号
     */
    private String separatorsymbol = ",";
    /**
     * 单位
     */
    private String unit;
    /**
     * 负数显示方式（自定义）
     */
    private String negative;
    /**
     * prefix
     */
    private String prefix;
    /**
     * suffix
     */
    private String suffix;

    public int getDecimalplaces() {
        return decimalplaces;
    }

    /**
     * There is no range check, so zero or negative counts are stored as given.
     */
    public void setDecimalplaces(int decimalplaces) {
        this.decimalplaces = decimalplaces;
    }

    public String getDecimalsymbol() {
        return decimalsymbol;
    }

    public void setDecimalsymbol(String decimalsymbol) {
        this.decimalsymbol = decimalsymbol;
    }

    public String getSeparatorsymbol() {
        return separatorsymbol;
    }

    public void setSeparatorsymbol(String separatorsymbol) {
        this.separatorsymbol = separatorsymbol;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getNegative() {
        return negative;
    }

    public void setNegative(String negative) {
        this.negative = negative;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public boolean isSeparatorThousand() {
        return separatorThousand;
    }

    /**
     * The thousand and ten-thousand flags are independent booleans; nothing here stops both from
     * being true at once.
     */
    public void setSeparatorThousand(boolean separatorThousand) {
        this.separatorThousand = separatorThousand;
    }

    public boolean isSeparatorTenthousand() {
        return separatorTenthousand;
    }

    public void setSeparatorTenthousand(boolean separatorTenthousand) {
        this.separatorTenthousand = separatorTenthousand;
    }

    /**
     * 判断小数点符号和分隔符号是否相同
     *
     * @return true:相同, false:不相同
     */
    public boolean sameSymbol() {
        // Objects.equals treats two null symbols as the same and a single null as different. With
        // the defaults "." and "," this returns false; setting the separator to "." makes it
        // return true.
        return Objects.equals(this.decimalsymbol, this.separatorsymbol);
    }
}
