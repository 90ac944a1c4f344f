/*
 * Field keys of the query task form as constants; s() returns each name as the key, and
 * getFormId() returns the form identifier.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 数据查询任务（epdm_query_task，表 t_epdm_query_task）的字段
 */
public enum EpdmDataQueryTaskEnum {
    id,
    number,
    status,
    action,
    app,
    params,
    createtime;

    private static final String FORM_ID = "epdm_query_task";

    public static String getFormId() {
        return FORM_ID;
    }

    public String s() {
        return name();
    }
}
