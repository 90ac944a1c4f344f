// Stand-in for the EPM base module's IOperationTypeInfo: an operation written to the operation log (its key and its display name).
package kd.epm.epbs.common.bean;

public interface IOperationTypeInfo<T> {

    /** The operation key, e.g. "save". */
    String getType();

    /** The display name of the operation. */
    T getName();
}
