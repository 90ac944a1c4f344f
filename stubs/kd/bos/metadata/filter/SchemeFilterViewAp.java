// Stand-in for the Cosmic platform's SchemeFilterViewAp: the design of the filter scheme view of a list's filter panel.
package kd.bos.metadata.filter;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class SchemeFilterViewAp extends ControlAp<Control> {
}
