/*
 * Constants name the fields and controls of one form; s() returns a constant's name as its key and
 * getFormId() returns the form identifier.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 查询设计器函数编辑页（epdm_analysis_func）的字段与控件
 */
public enum EpdmAnalysisFuncEnum {
    field,
    script,
    returntype,
    fieldstreeviewap,
    funcstreeviewap;

    private static final String FORM_ID = "epdm_analysis_func";

    public static String getFormId() {
        return FORM_ID;
    }

    public String s() {
        return name();
    }
}
