/*
 * Functional interface for an action that takes no arguments and returns no result.
 */
package kd.epm.epdm.common.function;

/**
 * 无参数、无返回的动作
 */
@FunctionalInterface
public interface IRunnable {

    void run();
}
