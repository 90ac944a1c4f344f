// Stand-in for the Cosmic platform's BasedataFormAp: the root design of a base-data form, with its list form design.
package kd.bos.metadata.form;

public class BasedataFormAp extends BillFormAp {

    private FormMetadata listMeta;

    public FormMetadata getListMeta() {
        return listMeta;
    }

    public void setListMeta(FormMetadata listMeta) {
        this.listMeta = listMeta;
    }
}
