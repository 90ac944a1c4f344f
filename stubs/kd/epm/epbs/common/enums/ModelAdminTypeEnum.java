// Stand-in for the EPM base module's ModelAdminTypeEnum: kinds of model administrator, with the value stored in epbs_model_admin.type.
package kd.epm.epbs.common.enums;

public enum ModelAdminTypeEnum {
    MANAGER("1");

    private final String type;

    ModelAdminTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
