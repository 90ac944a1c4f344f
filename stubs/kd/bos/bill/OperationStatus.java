// Stand-in for the Cosmic platform's OperationStatus: the status a form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
