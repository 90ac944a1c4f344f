/*
 * Converts values to long leniently, returning 0 instead of failing, and divides with the result
 * rounded up for page counts.
 */
package kd.epm.epdm.common.util;

import java.math.BigDecimal;

/**
 * 长整数转换与计算
 */
public class LongUtil {

    private LongUtil() {
    }

    /**
     * 转为长整数；空值、空串或无法识别时为 0
     */
    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            // Plain integer text parses directly; decimal or exponent text such as "12.9" or "1e3"
            // goes through BigDecimal and is truncated to 12 or 1000.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(text).longValue();
            } catch (NumberFormatException ignore) {
                return 0L;
            }
        }
    }

    /**
     * 向上取整的除法，如总数按页大小分页的页数
     */
    public static int iCeil(long dividend, long divisor) {
        if (divisor == 0L) {
            return 0;
        }
        // e.g. 2,500 rows at 1000 per page gives (2500 + 999) / 1000 = 3; a zero divisor returns
        // 0.
        return (int) ((dividend + divisor - 1) / divisor);
    }
}
