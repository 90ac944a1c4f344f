// Stand-in for the Cosmic platform's ToolbarAp: the design of a toolbar.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class ToolbarAp extends ContainerAp {
}
