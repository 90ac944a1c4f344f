/*
 * Each constant is a field key of the export log form; s() returns the constant's name unchanged,
 * so renaming a constant changes the key it yields.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 查询导出日志（epdm_analysis_log，表 t_epdm_analysis_log）的字段
 */
public enum EpdmAnalysisLogEnum {
    id,
    analysis,
    anumber,
    aname,
    session,
    isexport,
    exportstatus,
    resfile,
    errlog,
    creatorid;

    private static final String FORM_ID = "epdm_analysis_log";

    public static String getFormId() {
        return FORM_ID;
    }

    public String s() {
        return name();
    }
}
