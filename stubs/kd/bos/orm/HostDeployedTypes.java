// Stand-in helper of the host (no platform counterpart): gives an entity type the fields, column aliases and table of the form deployed under its number (MetadataDao), and those of the template it inherits.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;

/**
 * On the platform an entity type is compiled from the entity design: its table, primary key column, fields
 * (a field's column is its FieldName) and the fields of the design it extends. Here a type is made from what
 * is seen in the store; when an entity design is deployed under the type's number (and whenever it is deployed
 * again), its design is laid over the type: head fields, fields of entries (fields whose parent is not the main
 * entity), and the inherited template's properties where the design has no field of that key.
 */
final class HostDeployedTypes {
    /** The design (and template chain) each type was last built from. */
    private static final Map<DynamicObjectType, String> APPLIED = Collections.synchronizedMap(new WeakHashMap<>());

    private HostDeployedTypes() {
    }

    static void apply(MainEntityType type) {
        EntityMetadata meta = design(type.getName());
        if (meta == null) {
            return;
        }
        String stamp = stamp(meta, 0);
        synchronized (HostDeployedTypes.class) {
            if (stamp.equals(APPLIED.get(type))) {
                return;
            }
            APPLIED.put(type, stamp);
            build(type, meta);
        }
    }

    private static EntityMetadata design(String number) {
        Object meta = MetadataDao.readMeta(MetadataDao.getIdByNumber(number, MetaCategory.Entity), MetaCategory.Entity);
        return meta instanceof EntityMetadata ? (EntityMetadata) meta : null;
    }

    private static String template(EntityMetadata meta) {
        String number = meta.getParentId() == null ? null : MetadataDao.getNumberById(meta.getParentId());
        return number == null || number.equals(meta.getKey()) ? null : number;
    }

    private static String stamp(EntityMetadata meta, int depth) {
        // The stamp changes only when the design object, its modify time or its item count
        // changes, so a field edited in place with the same time and count does not rebuild the
        // type.
        String s = System.identityHashCode(meta) + ":" + meta.getModifyDate().getTime() + ":" + meta.getItems().size();
        String parent = template(meta);
        // The template chain is followed at most ten designs deep (depths 0 to 9), and a deeper
        // template is left out of the stamp.
        EntityMetadata parentMeta = parent == null || depth > 8 ? null : design(parent);
        return parentMeta == null ? s : s + "/" + stamp(parentMeta, depth + 1);
    }

    private static void build(MainEntityType type, EntityMetadata meta) {
        BaseEntity root = null;
        for (EntityItem item : meta.getItems()) {
            if (item instanceof BaseEntity) {
                root = (BaseEntity) item;
                break;
            }
        }
        if (root != null) {
            if (root.getTableName() != null && !root.getTableName().isEmpty()) {
                type.setAlias(root.getTableName());
            }
            // A pkType of 0 gives a String key and any other value gives a Long key.
            PKFieldProp pk = new PKFieldProp(DynamicObjectType.PK, root.getPkType() == 0 ? String.class : Long.class);
            pk.setAlias(root.getPkFieldName());
            type.registerProperty(pk);
        }
        Set<String> own = meta.getItems().stream().filter(i -> i instanceof Field && i.getKey() != null)
                .map(EntityItem::getKey).collect(Collectors.toCollection(HashSet::new));
        String parent = template(meta);
        if (parent != null) {
            for (IDataEntityProperty p : HostStore.type(parent).getProperties()) {
                // The design's own fields win over the template's, and the template's key and
                // entries are never copied.
                if (!own.contains(p.getName()) && !(p instanceof PKFieldProp) && !(p instanceof DynamicCollectionProperty)) {
                    type.registerProperty(copy(p));
                }
            }
        }
        for (EntityItem item : meta.getItems()) {
            if (!(item instanceof Field) || item.getKey() == null) {
                continue;
            }
            Field field = (Field) item;
            DynamicProperty p = property(field);
            if (field.getFieldName() != null) {
                p.setAlias(field.getFieldName());
            }
            if (field.getName() != null) {
                p.setDisplayName(field.getName());
            }
            String parentId = field.getParentId();
            if (parentId == null || root != null && parentId.equals(root.getId())) {
                type.registerProperty(p);
            } else {
                EntityItem entry = meta.getItemById(parentId);
                entryType(type, entry != null && entry.getKey() != null ? entry.getKey() : parentId).registerProperty(p);
            }
        }
    }

    private static DynamicObjectType entryType(DynamicObjectType type, String entryKey) {
        DynamicProperty p = type.getProperty(entryKey);
        if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() != null) {
            return ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        EntityType item = new EntityType(entryKey);
        type.registerCollectionProperty(new EntryProp(entryKey, item));
        return item;
    }

    /** The property of a field design, by the field's kind. */
    private static DynamicProperty property(Field field) {
        String key = field.getKey();
        if (field instanceof BasedataField) {
            BasedataProp p = new BasedataProp(key);
            p.setBaseEntityId(((BasedataField) field).getBaseEntityId());
            return p;
        }
        if (field instanceof ComboField) {
            ComboProp p = new ComboProp(key);
            if (((ComboField) field).getItems() != null) {
                p.setComboItems(((ComboField) field).getItems().stream()
                        .map(i -> new ValueMapItem(i.getImageKey(), i.getValue(), i.getCaption())).collect(Collectors.toList()));
            }
            return p;
        }
        if (field instanceof BigIntField) {
            return new LongProp(key);
        }
        Class<?> javaType = field instanceof DecimalField ? BigDecimal.class : field instanceof IntegerField ? Integer.class
                : field instanceof DateTimeField ? Date.class : field instanceof CheckBoxField ? Boolean.class : String.class;
        return new FieldProp(key, javaType);
    }

    /** A copy of a template's property for the type that extends it (same kind, column and caption). */
    private static DynamicProperty copy(IDataEntityProperty p) {
        DynamicProperty c;
        if (p instanceof BasedataProp) {
            c = new BasedataProp(p.getName());
            ((BasedataProp) c).setBaseEntityId(((BasedataProp) p).getBaseEntityId());
        } else if (p instanceof ComboProp) {
            c = new ComboProp(p.getName());
            ((ComboProp) c).setComboItems(((ComboProp) p).getComboItems());
        } else if (p instanceof LongProp) {
            c = new LongProp(p.getName());
        } else {
            c = new FieldProp(p.getName(), p.getPropertyType());
        }
        c.setAlias(p.getAlias());
        LocaleString caption = p.getDisplayName();
        if (caption != null) {
            c.setDisplayName(caption);
        }
        return c;
    }
}
