// Stand-in for the EPM base module's BizAdminTypeEnum: kinds of business administrator, with the value stored in admintype.
package kd.epm.epbs.common.enums;

public enum BizAdminTypeEnum {
    EPBS_APPTYPE("apptype");

    private final String value;

    BizAdminTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
