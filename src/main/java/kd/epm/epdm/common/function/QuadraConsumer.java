/*
 * Four-argument action with no result, usable as a lambda target.
 */
package kd.epm.epdm.common.function;

/**
 * 接收四个参数的动作
 */
@FunctionalInterface
public interface QuadraConsumer<A, B, C, D> {

    void accept(A a, B b, C c, D d);
}
