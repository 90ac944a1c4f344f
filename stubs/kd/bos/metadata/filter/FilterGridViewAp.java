// Stand-in for the Cosmic platform's FilterGridViewAp: the design of the common filter grid of a list's filter panel.
package kd.bos.metadata.filter;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FilterGridViewAp extends ControlAp<Control> {
}
