// Stand-in for the Cosmic platform's EntityMetadata: an entity design, its main entity and fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {

    private List<EntityItem> items = new ArrayList<>();
    private final Map<String, EntityItem> index = new HashMap<>();

    public List<EntityItem> getItems() {
        return items;
    }

    /** Indexes the items by id (and key). */
    public void createIndex(boolean rebuild) {
        if (rebuild) {
            index.clear();
        }
        for (EntityItem item : items) {
            if (item.getId() != null) {
                index.put(item.getId(), item);
            }
            if (item.getKey() != null) {
                index.putIfAbsent(item.getKey(), item);
            }
        }
    }

    public EntityItem getItemById(String id) {
        if (index.isEmpty()) {
            createIndex(true);
        }
        return index.get(id);
    }
}
