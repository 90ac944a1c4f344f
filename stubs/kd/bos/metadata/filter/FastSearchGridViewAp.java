// Stand-in for the Cosmic platform's FastSearchGridViewAp: the design of the fast search bar of a list's filter panel.
package kd.bos.metadata.filter;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FastSearchGridViewAp extends ControlAp<Control> {
}
