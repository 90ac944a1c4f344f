/*
 * One field key of the result view form; s() returns it and getFormId() the form identifier.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 查询结果列表（epdm_result_view）
 */
public enum EpdmResultViewEnum {
    id;

    private static final String FORM_ID = "epdm_result_view";

    public static String getFormId() {
        return FORM_ID;
    }

    public String s() {
        return name();
    }
}
