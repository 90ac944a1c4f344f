/*
 * Turns numeric query values into display values using a NumericFormat: the value is divided by
 * the format's unit and rounded HALF_UP to its decimal places. get makes a new helper for each
 * format. getUnitValue reads the unit as a positive number or as a Chinese unit name from
 * UNIT_NAMES and falls back to 1. Non-numeric values pass through unchanged.
 */
package kd.epm.epdm.business.quota.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epdm.business.quota.model.NumericFormat;

/**
 * 按数值格式处理查询结果：换算单位并保留小数位
 */
public class NumericHelper {

    /**
     * Maps Chinese unit names to their multipliers; filled once in the static block and not
     * changed afterwards.
     */
    private static final Map<String, BigDecimal> UNIT_NAMES = new HashMap<>(16);

    static {
        UNIT_NAMES.put("个", BigDecimal.ONE);
        UNIT_NAMES.put("元", BigDecimal.ONE);
        UNIT_NAMES.put("十", BigDecimal.TEN);
        UNIT_NAMES.put("百", new BigDecimal("100"));
        UNIT_NAMES.put("千", new BigDecimal("1000"));
        UNIT_NAMES.put("万", new BigDecimal("10000"));
        UNIT_NAMES.put("十万", new BigDecimal("100000"));
        UNIT_NAMES.put("百万", new BigDecimal("1000000"));
        UNIT_NAMES.put("千万", new BigDecimal("10000000"));
        UNIT_NAMES.put("亿", new BigDecimal("100000000"));
    }

    private final NumericFormat numericFormat;

    private NumericHelper(NumericFormat numericFormat) {
        this.numericFormat = numericFormat;
    }

    public static NumericHelper get(NumericFormat numericFormat) {
        return new NumericHelper(numericFormat);
    }

    /**
     * 数值按单位换算并保留小数位，非数值原样返回
     */
    public Object dealUnit(Object value) {
        // With no format or a null value, the input is returned as is.
        if (numericFormat == null || value == null) {
            return value;
        }
        BigDecimal number;
        if (value instanceof BigDecimal) {
            number = (BigDecimal) value;
        } else if (value instanceof Number) {
            // Going through toString keeps a Double such as 0.1 as 0.1 rather than its exact
            // binary expansion.
            number = new BigDecimal(value.toString());
        } else {
            return value;
        }
        BigDecimal unit = getUnitValue();
        // A unit of 1 skips the division, and the value is only rounded.
        if (unit.compareTo(BigDecimal.ONE) != 0) {
            // Ten extra digits keep the quotient exact enough before the final rounding. For
            // example, 123456 with unit 万 and 2 places becomes 12.3456 and then 12.35. Negative
            // decimal places are clamped to 0.
            number = number.divide(unit, Math.max(numericFormat.getDecimalplaces(), 0) + 10, RoundingMode.HALF_UP);
        }
        return number.setScale(Math.max(numericFormat.getDecimalplaces(), 0), RoundingMode.HALF_UP);
    }

    /**
     * 单位换算值：单位为数值时直接取值，否则按单位名称（千、万、百万、亿...）
     */
    private BigDecimal getUnitValue() {
        String unit = numericFormat.getUnit();
        if (unit == null || unit.trim().isEmpty()) {
            return BigDecimal.ONE;
        }
        unit = unit.trim();
        try {
            BigDecimal value = new BigDecimal(unit);
            // A numeric unit must be positive; "1000" gives 1000, while "0" or "-5" falls back to
            // 1, which avoids division by zero.
            return value.signum() > 0 ? value : BigDecimal.ONE;
        } catch (NumberFormatException e) {
            // An unknown unit name gives 1, so the value is only rounded.
            return UNIT_NAMES.getOrDefault(unit, BigDecimal.ONE);
        }
    }
}
