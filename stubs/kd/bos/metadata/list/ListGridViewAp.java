// Stand-in for the Cosmic platform's ListGridViewAp: the design of a list's grid view holding its columns.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListGridViewAp extends ContainerAp {
}
