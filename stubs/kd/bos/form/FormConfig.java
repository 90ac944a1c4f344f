// Stand-in for the Cosmic platform's FormConfig: runtime configuration of a form (its entity and F7 list form).
package kd.bos.form;

public class FormConfig {

    private String formId;
    private String entityTypeId;
    private String f7ListFormId;

    public FormConfig() {
    }

    public FormConfig(String formId, String entityTypeId, String f7ListFormId) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
        this.f7ListFormId = f7ListFormId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }
}
