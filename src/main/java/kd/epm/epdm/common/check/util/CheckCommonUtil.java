/*
 * Null-tolerant BigDecimal helpers for reconciliation amounts. Every sum, difference and
 * comparison treats null as zero through nvl, and convertToBigDecimal turns any value into an
 * amount, falling back to zero.
 */
package kd.epm.epdm.common.check.util;

import java.math.BigDecimal;

/**
 * 对账金额计算：空值按零处理
 */
public class CheckCommonUtil {

    private CheckCommonUtil() {
    }

    public static boolean isZeroBigDecimal(BigDecimal value) {
        // signum is used rather than equals, so 0.00 counts as zero even though its scale differs
        // from BigDecimal.ZERO.
        return value == null || value.signum() == 0;
    }

    public static boolean isGreaterThanZero(BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return nvl(a).add(nvl(b));
    }

    public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        return nvl(a).subtract(nvl(b));
    }

    /**
     * compareTo ignores scale, so 1.0 and 1.00 compare as equal, and null compares as zero.
     */
    public static int compareBigDecimal(BigDecimal a, BigDecimal b) {
        return nvl(a).compareTo(nvl(b));
    }

    /**
     * 转为金额；空值、空串及无法识别的文本为零
     */
    public static BigDecimal convertToBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString keeps the printed decimal, so a Double 0.1 becomes 0.1 rather
            // than its full binary expansion.
            return new BigDecimal(value.toString());
        }
        // Commas are stripped as thousand separators, so " 1,234.50 " parses to 1234.50.
        String text = value.toString().trim().replace(",", "");
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
