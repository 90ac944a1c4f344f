// Stand-in for the Cosmic platform's LongProp: a long integer field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
    }

    public LongProp(String name) {
        super(name, Long.class, 0L);
    }
}
