/*
 * Field keys of one form; s() returns a constant's name as the key.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 多维数据源（epdm_ds_multi）的字段
 */
public enum EpdmDsMultiEnum {
    id,
    modelnum,
    bizmodelnum;

    private static final String FORM_ID = "epdm_ds_multi";

    public static String getFormId() {
        return FORM_ID;
    }

    public String s() {
        return name();
    }

    /**
     * 所属表单
     */
    public String ID() {
        // Instance-level access to the same value that getFormId() returns.
        return FORM_ID;
    }
}
