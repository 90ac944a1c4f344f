// Stand-in for the Cosmic platform's BillFormAp: the root design of a bill form.
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {
}
