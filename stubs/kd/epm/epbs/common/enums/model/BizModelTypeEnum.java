// Stand-in for the EPM base module's BizModelTypeEnum: kinds of business model (emr_bizmodel.type).
package kd.epm.epbs.common.enums.model;

public enum BizModelTypeEnum {
    MUITL("1"),
    RELATION("2"),
    UNION("3");

    private final String value;

    BizModelTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
