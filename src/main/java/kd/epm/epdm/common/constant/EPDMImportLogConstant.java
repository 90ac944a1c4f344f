/*
 * Constants for the import log. They give the result field name for each target database, and
 * enums that map import modes and progress states to the one-character codes stored in the log.
 */
package kd.epm.epdm.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 导入日志（epdm_importlog）
 */
public class EPDMImportLogConstant {

    /** 每个目标库一个结果字段，按导入目标库的序号取 */
    public static final List<String> RESULTS = Collections.unmodifiableList(Arrays.asList("result", "resultck"));

    private EPDMImportLogConstant() {
    }

    /**
     * 导入方式
     */
    public enum ImportTypeEnum {
        OVERRIDE("1"),
        OVERRIDE_NEW("2"),
        NEW_ADD("3");

        /**
         * The stored code; getNumber returns it for writing to a log record or matching against
         * one.
         */
        private final String number;

        ImportTypeEnum(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * 导入进度
     */
    public enum ProcessEnum {
        RUNNING("1"),
        SUCCESS("2"),
        PARTIAL_SUCCESS("3"),
        FAIL("4");

        /**
         * The stored progress code, from 1 to 4 in declaration order.
         */
        private final String number;

        ProcessEnum(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
