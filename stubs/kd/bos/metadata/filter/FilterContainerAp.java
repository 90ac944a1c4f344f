// Stand-in for the Cosmic platform's FilterContainerAp: the design of a list's filter panel.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FilterContainerAp extends ContainerAp {

    private boolean defCollapse;

    public boolean isDefCollapse() {
        return defCollapse;
    }

    public void setDefCollapse(boolean defCollapse) {
        this.defCollapse = defCollapse;
    }
}
