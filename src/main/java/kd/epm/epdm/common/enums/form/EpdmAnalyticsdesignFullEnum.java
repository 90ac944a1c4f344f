/*
 * Constants give the field and entry keys of the designer form; s() returns the constant name, so
 * a rename changes the key used.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 查询设计器（epdm_analyticsdesign_full）的字段与分录
 */
public enum EpdmAnalyticsdesignFullEnum {
    model,
    fields,
    filters,
    groups,
    orders;

    private static final String FORM_ID = "epdm_analyticsdesign_full";

    public static String getFormId() {
        return FORM_ID;
    }

    public String s() {
        return name();
    }
}
