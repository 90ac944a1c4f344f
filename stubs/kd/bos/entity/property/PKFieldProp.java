// Stand-in for the Cosmic platform's PKFieldProp: the primary key field (id) of an entity or entry.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
    private boolean refId;

    public PKFieldProp() {
    }

    public PKFieldProp(String name, Class<?> propertyType) {
        super(name, propertyType, propertyType == Long.class ? 0L : null);
    }

    public boolean isRefId() {
        return refId;
    }
}
