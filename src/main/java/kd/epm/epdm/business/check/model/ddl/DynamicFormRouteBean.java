/*
 * Form route holding only a form number and a table; it keeps the interface default for
 * getDataModelId, so it always reports 0L.
 */
package kd.epm.epdm.business.check.model.ddl;

public class DynamicFormRouteBean implements IFormRouteBean{

    public static final DynamicFormRouteBean EMPTYROUTE = new DynamicFormRouteBean("", "");
    private String table;
    private String formNum;

    public DynamicFormRouteBean(){

    }


    /**
     * Arguments come as form number and then table, unlike MainModelRouteBean, which takes the
     * table before the form number.
     */
    public DynamicFormRouteBean(String formNum, String table) {
        this.table = table;
        this.formNum = formNum;
    }

    @Override
    public String getTable() {
        return table;
    }

    @Override
    public String getFormNum() {
        return formNum;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setFormNum(String formNum) {
        this.formNum = formNum;
    }
}
