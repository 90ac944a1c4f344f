// Stand-in for the Cosmic platform's BillShowParameter: parameter for opening a bill form on one record.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
