/*
 * Lists the reference kinds of preset fields, each with the entity its values come from where that
 * entity is fixed.
 */
package kd.epm.epdm.common.enums;

/**
 * 预置字段的关联类型，以枚举名保存
 */
public enum DataModelRefTypeEnum {
    /**
     * Entityobject and other have no fixed entity, so getEntity returns null for them.
     */
    Entityobject(null),
    Assistantdata("bos_assistantdata_detail"),
    Enum("epdm_datamodelenumf7"),
    Datamodel("epdm_dm"),
    other(null);

    private final String entity;

    DataModelRefTypeEnum(String entity) {
        this.entity = entity;
    }

    /**
     * 关联值所在的实体
     */
    public String getEntity() {
        return entity;
    }

    public static DataModelRefTypeEnum getEnumByName(String name) {
        if (name == null) {
            return null;
        }
        for (DataModelRefTypeEnum e : values()) {
            // Names match ignoring case and surrounding spaces, so " enum " gives Enum; unknown or
            // null names give null.
            if (e.name().equalsIgnoreCase(name.trim())) {
                return e;
            }
        }
        return null;
    }
}
