// Stand-in for the Cosmic platform's kd.bos.dataentity.Consumer: a one-argument callback.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
