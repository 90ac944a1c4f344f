/*
 * Reports whether SQL and filter debug output is on; the system property wins, and the environment
 * variable is read only when the property is unset.
 */
package kd.epm.epdm.common.util;

/**
 * 调试日志开关：系统属性或环境变量 epdm.debug.printsql 为 true 时输出 SQL 与过滤条件
 */
public class DebugLogUtil {

    private static final String PRINT_SQL = "epdm.debug.printsql";

    private DebugLogUtil() {
    }

    public static boolean isPrintSQL() {
        String value = System.getProperty(PRINT_SQL);
        if (value == null) {
            // Environment names use underscores and capitals, e.g. epdm.debug.printsql becomes
            // EPDM_DEBUG_PRINTSQL; any value other than "true" (in any case) reads as off.
            value = System.getenv(PRINT_SQL.replace('.', '_').toUpperCase());
        }
        return Boolean.parseBoolean(value);
    }
}
