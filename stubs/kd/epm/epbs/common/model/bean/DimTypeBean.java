// Stand-in for the EPM base module's dimension type of a dimension: its stored number and preset type.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class DimTypeBean {

    private final String number;

    public DimTypeBean(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public DimTypeEnum getDimTypeEnum() {
        return DimTypeEnum.getByNumber(number);
    }
}
