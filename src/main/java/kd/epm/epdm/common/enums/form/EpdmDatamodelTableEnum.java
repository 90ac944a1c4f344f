/*
 * Single entry key of the data model table form; s() returns it, and getFormId() returns the form
 * identifier.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 数据模型表编辑页（epdm_datamodel_table）的字段与分录
 */
public enum EpdmDatamodelTableEnum {
    fields;

    private static final String FORM_ID = "epdm_datamodel_table";

    public static String getFormId() {
        return FORM_ID;
    }

    public String s() {
        return name();
    }
}
