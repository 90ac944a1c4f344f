// Stand-in for the Cosmic platform's FormMetadata: a form design, its control designs and its entity.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {

    private List<ControlAp<?>> items = new ArrayList<>();
    private final Map<String, ControlAp<?>> index = new HashMap<>();
    private String entityId;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The form's root design: its first FormAp. */
    public FormAp getRootAp() {
        for (ControlAp<?> item : items) {
            if (item instanceof FormAp) {
                return (FormAp) item;
            }
        }
        return null;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** Indexes the control designs by id (and key). */
    public void createIndex(boolean rebuild) {
        if (rebuild) {
            index.clear();
        }
        for (ControlAp<?> item : items) {
            if (item.getId() != null) {
                index.put(item.getId(), item);
            }
            if (item.getKey() != null) {
                index.putIfAbsent(item.getKey(), item);
            }
        }
    }
}
