// Stand-in for the EPM base module's EPMDBalanceConstant: codes of balance computation (business type, log status, row source).
package kd.epm.epbs.common.constant.epdm;

public class EPMDBalanceConstant {

    private EPMDBalanceConstant() {
    }

    /** What a balance computation does. */
    public enum ComputeBizType {
        COMMON("1"),
        CONVERT("2");

        private final String code;

        ComputeBizType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** Status of a computation log: A waiting, B running, C done, D failed, E stopped, F/G skipped by custom logic. */
    public enum ComputeStatus {
        A, B, C, D, E, F, G;

        public String getCode() {
            return name();
        }

        public static ComputeStatus getByCode(String code) {
            for (ComputeStatus s : values()) {
                if (s.name().equals(code)) {
                    return s;
                }
            }
            return null;
        }
    }

    /** Where a balance row comes from: A collected, C imported, D computed, F saved as by a computation plan. */
    public enum SourceType {
        A, C, D, F;

        public String getCode() {
            return name();
        }

        public static SourceType getByCode(String code) {
            for (SourceType s : values()) {
                if (s.name().equals(code)) {
                    return s;
                }
            }
            return null;
        }
    }
}
