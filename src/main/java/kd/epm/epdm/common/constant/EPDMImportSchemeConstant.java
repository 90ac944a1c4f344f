/*
 * Lists the static expressions a field default may hold, and resolves a default's text to one of
 * them.
 */
package kd.epm.epdm.common.constant;

/**
 * 导入方案
 */
public class EPDMImportSchemeConstant {

    private EPDMImportSchemeConstant() {
    }

    /**
     * 字段默认值里的静态表达式
     */
    public enum StaticFxEnum {
        NOW("NOW()"),
        IMPORT_TIME("IMPORT_TIME()"),
        NEW_INT_ID("NEW_INT_ID()"),
        IMPORT_USER("IMPORT_USER()"),
        IMPORT_SCHEME("IMPORT_SCHEME()");

        private final String fx;

        StaticFxEnum(String fx) {
            this.fx = fx;
        }

        public String getFx() {
            return fx;
        }

        /**
         * 静态值对应的表达式；不是表达式时为空
         */
        public static StaticFxEnum getFx(String staticValue) {
            if (staticValue == null) {
                return null;
            }
            String value = staticValue.trim();
            for (StaticFxEnum e : values()) {
                // Matching ignores case and accepts either the expression or the constant name, so
                // " now() " and "Now" both resolve to NOW.
                if (e.fx.equalsIgnoreCase(value) || e.name().equalsIgnoreCase(value)) {
                    return e;
                }
            }
            // Text that matches no constant returns null, marking it as not an expression.
            return null;
        }
    }
}
