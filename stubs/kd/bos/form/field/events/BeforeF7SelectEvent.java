// Stand-in for the Cosmic platform's BeforeF7SelectEvent: raised before an F7 picker opens; a listener may cancel it.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
