// Stand-in for the EPM base module's EpdmDmPresetEnum: the fields of a data model's field definitions (epdm_dm_preset).
package kd.epm.epbs.common.enums.form;

public enum EpdmDmPresetEnum implements IFormFieldEnum {
    id, pid, datamodel, mainmodel, modeltype, field, content, datatype, datalen, label, type,
    required, isprimary, isunique, idxname, ispreset, status, dseq, showfields, remark;

    private static final FormFields FIELDS = new FormFields(getFormId(), values());

    public static String getFormId() {
        return "epdm_dm_preset";
    }

    public static FormFields get() {
        return FIELDS;
    }
}
