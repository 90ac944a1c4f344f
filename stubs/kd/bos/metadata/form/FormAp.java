// Stand-in for the Cosmic platform's FormAp: the root design of a form.
package kd.bos.metadata.form;

public class FormAp extends ContainerAp {

    private String language;
    private String pkId;
    private String f7ListFormId;

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    /** The list form used as the F7 picker of this form's entity. */
    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }
}
