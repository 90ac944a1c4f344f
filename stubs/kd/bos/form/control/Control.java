// Stand-in for the Cosmic platform's Control: a keyed element of a form view.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    protected String key;
    private transient IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
