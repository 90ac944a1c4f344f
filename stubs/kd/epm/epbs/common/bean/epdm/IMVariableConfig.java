// Stand-in for the EPM base module's IMVariableConfig: a variable of an integrated-model storage scheme (stored as JSON in epdm_undm_task.varcfg): v_period / v_year shift the current month / year by an offset, others list member numbers.
package kd.epm.epbs.common.bean.epdm;

import java.util.ArrayList;
import java.util.List;

public class IMVariableConfig {

    private String number;
    private String name;
    private boolean enabled;
    private Value value = new Value();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    /** The value of a variable: an offset (period and year variables) or member numbers of a data type. */
    public static class Value {

        private int offset;
        private String dataType;
        private List<String> memberNumbers = new ArrayList<>();

        public int getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public String getDataType() {
            return dataType;
        }

        public void setDataType(String dataType) {
            this.dataType = dataType;
        }

        public List<String> getMemberNumbers() {
            return memberNumbers;
        }

        public void setMemberNumbers(List<String> memberNumbers) {
            this.memberNumbers = memberNumbers;
        }
    }
}
