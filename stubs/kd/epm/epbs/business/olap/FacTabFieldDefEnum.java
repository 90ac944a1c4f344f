// Stand-in for the EPBS fact table field definitions of a multidimensional model (the measure column).
package kd.epm.epbs.business.olap;

public enum FacTabFieldDefEnum {
    FIELD_MONEY("fmoney");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
