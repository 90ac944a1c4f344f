// Stand-in for the EPM base module's EpdmDatamodelEnum: the fields of EPDM's main data model form (epdm_dm).
package kd.epm.epbs.common.enums.form;

public enum EpdmDatamodelEnum implements IFormFieldEnum {
    id, number, name, type, table, tableexists, status, catalog, appid, bizext, databaselink,
    creater, createtime, modifier, modifytime, remark;

    private static final FormFields FIELDS = new FormFields(getFormId(), values());

    public static String getFormId() {
        return "epdm_dm";
    }

    public static FormFields get() {
        return FIELDS;
    }
}
