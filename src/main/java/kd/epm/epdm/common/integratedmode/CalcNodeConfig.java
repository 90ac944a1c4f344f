/*
 * Holds the list of calculated fields for a calculation node.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 计算节点
 */
public class CalcNodeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<CalcField> calcFields = new ArrayList<>(0);

    public List<CalcField> getCalcFields() {
        return calcFields;
    }

    public void setCalcFields(List<CalcField> calcFields) {
        // A null argument is replaced by an empty list, so the list held stays non-null through
        // this setter.
        this.calcFields = calcFields == null ? new ArrayList<>(0) : calcFields;
    }
}
