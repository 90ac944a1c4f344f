/*
 * Mutable generic pair whose two values, of types S and T, can be read and replaced after
 * construction; either may be null.
 */
package kd.epm.epdm.business.di.membermap.model;

/**
 * 可修改的二元组
 */
public class MutTuple<S, T> {

    private S s;
    private T t;

    public MutTuple(S s, T t) {
        this.s = s;
        this.t = t;
    }

    public S getS() {
        return s;
    }

    public void setS(S s) {
        this.s = s;
    }

    public T getT() {
        return t;
    }

    public void setT(T t) {
        this.t = t;
    }
}
