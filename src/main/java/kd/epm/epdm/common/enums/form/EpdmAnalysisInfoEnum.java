/*
 * Holds the single field key of one form; s() yields the key text and getFormId() the form
 * identifier.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 查询方案信息页（epdm_analysis_info）的字段
 */
public enum EpdmAnalysisInfoEnum {
    number;

    private static final String FORM_ID = "epdm_analysis_info";

    public static String getFormId() {
        return FORM_ID;
    }

    public String s() {
        return name();
    }
}
