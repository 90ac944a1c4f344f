/*
 * Null-safe emptiness checks for any CharSequence; text made only of whitespace counts as not
 * empty.
 */
package kd.epm.epdm.business.di.util;

/**
 * 数据集成用的字符串判空工具
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }
}
