// Stand-in for the Cosmic platform's MetadataDao: saves and reads form and entity metadata in memory, by id and by number.
package kd.bos.metadata.dao;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

    private static final Map<MetaCategory, Map<String, AbstractMetadata>> BY_ID = new ConcurrentHashMap<>();
    private static final Map<MetaCategory, Map<String, String>> ID_BY_NUMBER = new ConcurrentHashMap<>();

    private static Map<String, AbstractMetadata> byId(MetaCategory category) {
        return BY_ID.computeIfAbsent(category, c -> new ConcurrentHashMap<>());
    }

    private static Map<String, String> idByNumber(MetaCategory category) {
        return ID_BY_NUMBER.computeIfAbsent(category, c -> new ConcurrentHashMap<>());
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number == null ? null : idByNumber(category).get(number);
    }

    public static String getNumberById(String id) {
        for (MetaCategory category : MetaCategory.values()) {
            AbstractMetadata meta = id == null ? null : byId(category).get(id);
            if (meta != null) {
                return meta.getKey();
            }
        }
        return null;
    }

    /** Whether a metadata with this number exists. */
    public static boolean checkNumber(String number) {
        if (number == null) {
            return false;
        }
        for (MetaCategory category : MetaCategory.values()) {
            if (idByNumber(category).containsKey(number)) {
                return true;
            }
        }
        return false;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return id == null ? null : byId(category).get(id);
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    /** Saves (or replaces) a metadata under its id and number, stamping its modify date; an id is given if it has none. */
    public static void save(AbstractMetadata meta) {
        meta.setModifyDate(new Date());
        MetaCategory category = meta instanceof EntityMetadata ? MetaCategory.Entity : MetaCategory.Form;
        if (meta.getId() == null || meta.getId().isEmpty()) {
            meta.setId(UUID.randomUUID().toString().replace("-", ""));
        }
        AbstractMetadata old = byId(category).put(meta.getId(), meta);
        if (old != null && old.getKey() != null && !old.getKey().equals(meta.getKey())) {
            idByNumber(category).remove(old.getKey());
        }
        if (meta.getKey() != null) {
            idByNumber(category).put(meta.getKey(), meta.getId());
        }
    }

    public static void delete(String id, MetaCategory category) {
        AbstractMetadata old = id == null ? null : byId(category).remove(id);
        if (old != null && old.getKey() != null) {
            idByNumber(category).remove(old.getKey());
        }
    }

    /** Host: forgets all metadata. */
    public static void clear() {
        BY_ID.clear();
        ID_BY_NUMBER.clear();
    }
}
