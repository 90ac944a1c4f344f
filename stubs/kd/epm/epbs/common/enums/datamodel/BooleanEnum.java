// Stand-in for the EPM base module's BooleanEnum: yes/no as shown in import templates and stored as "1"/"0".
package kd.epm.epbs.common.enums.datamodel;

public enum BooleanEnum {
    TRUE("1", "是"),
    FALSE("0", "否");

    private final String value;
    private final String name;

    BooleanEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
