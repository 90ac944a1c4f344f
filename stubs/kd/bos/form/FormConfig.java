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

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
