// Stand-in for the Cosmic platform's ContainerAp: the design of a container control (layout of its children).
package kd.bos.metadata.form;

import kd.bos.form.container.Container;

public abstract class ContainerAp extends ControlAp<Container> {

    private String direction;
    private String alignItems;
    private boolean wrap = true;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }
}
