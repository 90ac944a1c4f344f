// Stand-in for the Cosmic platform's CustomControl: a custom front-end component fed the data set on it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private Object data;

    public void setData(Object data) {
        // Only stored here; the platform's CustomControl passes the data on to the front-end
        // component.
        this.data = data;
    }
}
