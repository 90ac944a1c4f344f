// Stand-in for the EPM base module's ResourceTypeEnum: kinds of data model resources (table, view, entity, multidimensional structure, combination), with their stored number, display name and edit form.
package kd.epm.epbs.common.enums.epdm;

public enum ResourceTypeEnum {
    DataTable("DataModel.Table", "数据表", "iscx_res_data_table"),
    DataView("DataModel.View", "数据视图", "iscx_res_data_view"),
    DataEntity("DataModel.Entity", "数据实体", "iscx_res_data_entity"),
    DataStruct("DataModel.Struct", "多维模型", "iscx_res_data_struct"),
    DataComb("DataModel.Comb", "组合模型", "epdm_dm_comb");

    private final String number;
    private final String name;
    private final String editFormId;

    ResourceTypeEnum(String number, String name, String editFormId) {
        this.number = number;
        this.name = name;
        this.editFormId = editFormId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getEditFormId() {
        return editFormId;
    }

    /** The kind of a stored number, a name, or a constant name; null when unknown. */
    public static ResourceTypeEnum get(String type) {
        if (type == null) {
            return null;
        }
        for (ResourceTypeEnum e : values()) {
            if (e.number.equalsIgnoreCase(type) || e.name.equals(type) || e.name().equalsIgnoreCase(type)) {
                return e;
            }
        }
        return null;
    }
}
