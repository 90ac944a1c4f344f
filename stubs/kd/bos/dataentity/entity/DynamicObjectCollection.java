// Stand-in for the Cosmic platform's DynamicObjectCollection: a list of DynamicObjects of one type (entry rows, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType type;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, List<DynamicObject> items) {
        this(type, parent);
        if (items != null) {
            addAll(items);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null && !isEmpty()) {
            return get(0).getDynamicObjectType();
        }
        return type;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject o : this) {
            if (o != null) {
                o.setParent(parent);
            }
        }
    }

    public DynamicObject addNew() {
        DynamicObject o = new DynamicObject(type != null ? type : new DynamicObjectType("entry"));
        o.setParent(parent);
        add(o);
        // entry rows are numbered; a collection of main entities (query results, bulk rows) has no seq
        if (!(o.getDynamicObjectType() instanceof kd.bos.entity.MainEntityType)) {
            o.set("seq", size());
        }
        return o;
    }

    @Override
    public boolean add(DynamicObject o) {
        if (o != null && parent != null && o.getParent() == null) {
            o.setParent(parent);
        }
        return super.add(o);
    }
}
