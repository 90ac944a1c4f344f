// Stand-in for the EPM base module's ModelUserTypeEnum: a model administrator is a user or a user group (epbs_model_admin.usertype).
package kd.epm.epbs.common.enums;

public enum ModelUserTypeEnum {
    USER("user"),
    USERGROUP("usergroup");

    private final String type;

    ModelUserTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
