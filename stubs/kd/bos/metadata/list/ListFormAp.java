// Stand-in for the Cosmic platform's ListFormAp: the root design of a list form.
package kd.bos.metadata.list;

import kd.bos.metadata.form.FormAp;

public class ListFormAp extends FormAp {
}
