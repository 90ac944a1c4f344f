// Stand-in for the EPM base module's EPMDVoucherDescConstant: codes of vouchers (bill status and source).
package kd.epm.epbs.common.constant.epdm;

public class EPMDVoucherDescConstant {

    private EPMDVoucherDescConstant() {
    }

    /** Bill status of a voucher, with its name and the action that leads to it. */
    public enum BillStatus {
        A("A", "暂存", "暂存"),
        B("B", "已提交", "提交"),
        C("C", "已审核", "审核");

        private final String code;
        private final String des;
        private final String action;

        BillStatus(String code, String des, String action) {
            this.code = code;
            this.des = des;
            this.action = action;
        }

        public String getCode() {
            return code;
        }

        public String getDes() {
            return des;
        }

        public String getAction() {
            return action;
        }
    }

    /** Where a voucher comes from: A collected, B entered by hand, C imported. */
    public enum SourcesType {
        A, B, C;

        public String getCode() {
            return name();
        }
    }
}
