/*
 * Holds one referenced member as an optional id, a number and a formatted display name, and turns
 * it into plain text that prefers the display name. MultiDimF7Result keeps these per dimension,
 * and RefFieldF7Result keeps them in a list and joins their plain strings.
 */
package kd.epm.epdm.business.check.model.f7;

import java.io.Serializable;

import kd.epm.epbs.common.util.StringUtils;

public class DimParamter implements Serializable {

    private final static long serialVersionUID = 1L;
    private Object refId;
    private String refNumber;
    private String showname;//展示名称--格式化后的数据

    public DimParamter() {
    }

    public DimParamter(String refNumber, String showname) {
        // This form leaves refId null. There is no setter for refId, so the id can only be given
        // through the three-argument constructor.
        this(null, refNumber, showname);
    }

    public DimParamter(Object refId, String refNumber, String showname) {
        this.refId = refId;
        this.refNumber = refNumber;
        this.showname = showname;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public String getShowname() {
        return showname;
    }

    public void setShowname(String showname) {
        this.showname = showname;
    }

    public String toPlantString() {
        // refId plays no part in the text. Only showname, or refNumber when showname is empty, is
        // returned.
        return StringUtils.isEmpty(showname) ? refNumber : showname;
    }

    public Object getRefId() {
        return refId;
    }
}
