// Stand-in for the EPBS base module's Recorder: a mutable holder usable from lambdas.
package kd.epm.epbs.common.util;

public class Recorder<T> {

    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
