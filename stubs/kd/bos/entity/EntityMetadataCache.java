// Stand-in for the Cosmic platform's EntityMetadataCache: the entity types, by entity name, from the host's store.
package kd.bos.entity;

import kd.bos.orm.HostStore;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return HostStore.type(entityName);
    }
}
