/*
 * Accumulates DimParamter entries in order and renders them as one comma-separated string of their
 * plain forms; for example, two entries shown as "A" and "B" give "A,B".
 */
package kd.epm.epdm.business.check.model.f7;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epdm.business.di.util.CollectionUtil;

public class RefFieldF7Result {

    List<DimParamter> paramters;

    public List<DimParamter> getParamters() {

        // The list is created on first access, so getParamters never returns null. addDimParamter
        // drops null entries.
        if (paramters == null) {
            paramters = new ArrayList<>(16);
        }
        return paramters;
    }

    public void addDimParamter(DimParamter dimParamter) {
        if (dimParamter != null) {
            this.getParamters().add(dimParamter);
        }
    }

    public boolean isEmpty() {
        return CollectionUtil.isEmpty(paramters);
    }

    public String toPlantString() {
        return String.join(",", this.getParamters().stream().map(DimParamter::toPlantString).toArray(String[]::new));
    }
}
