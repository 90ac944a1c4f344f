// Stand-in for the Cosmic platform's form data model: an IDataModel over one in-memory data entity and its entry rows.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {

    private final DynamicObject dataEntity;
    /** The entry whose rows were last created, for fields the entry rows do not carry yet. */
    private String lastEntryKey;

    public FormDataModel(String entityName) {
        this(BusinessDataServiceHelper.newDynamicObject(entityName));
    }

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(dataEntity.getDynamicObjectType().getName());
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperties().get(key);
        if (property == null) {
            DynamicObjectCollection entry = findEntryOf(key);
            property = entry == null ? null : entry.getDynamicObjectType().getProperties().get(key);
        }
        return property;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObjectCollection entry = findRowEntryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        return rowIndex >= 0 && rowIndex < entry.size() ? entry.get(rowIndex).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        // In this stub this only stores the value and no change events fire, whereas the
        // platform's model notifies form plugins of a property change.
        dataEntity.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObjectCollection entry = findRowEntryOf(key);
        if (entry == null) {
            dataEntity.set(key, value);
        } else if (rowIndex >= 0 && rowIndex < entry.size()) {
            entry.get(rowIndex).set(key, value);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < entry.size() ? entry.get(rowIndex) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        lastEntryKey = entryKey;
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        // In this stub the new row is bare: no new-row events fire and no field defaults are
        // filled in, as the platform's model does when it creates an entry row.
        entry.addNew();
        return entry.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[Math.max(rowCount, 0)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        lastEntryKey = entryKey;
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        DynamicObject row = entry.addNew();
        if (rowIndex < 0 || rowIndex >= entry.size() - 1) {
            return entry.size() - 1;
        }
        entry.remove(entry.size() - 1);
        entry.add(rowIndex, row);
        return rowIndex;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** The entry of a field addressed with a row index: the entry carrying it, else the entry last given rows. */
    private DynamicObjectCollection findRowEntryOf(String key) {
        DynamicObjectCollection entry = findEntryOf(key);
        if (entry == null && lastEntryKey != null
                && !dataEntity.getDynamicObjectType().getProperties().containsKey(key)) {
            entry = getEntryEntity(lastEntryKey);
        }
        return entry;
    }

    /** The entry collection whose rows carry the given field, or null for a header field. */
    private DynamicObjectCollection findEntryOf(String key) {
        if (dataEntity.getDynamicObjectType().getProperties().containsKey(key)) {
            return null;
        }
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(property.getName());
                if (entry != null && entry.getDynamicObjectType().getProperties().containsKey(key)) {
                    return entry;
                }
            }
        }
        return null;
    }
}
