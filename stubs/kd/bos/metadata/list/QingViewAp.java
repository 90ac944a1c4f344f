// Stand-in for the Cosmic platform's QingViewAp: the design of a list's light-analysis view.
package kd.bos.metadata.list;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class QingViewAp extends ControlAp<Control> {
}
