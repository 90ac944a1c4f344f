// Stand-in for the EPM base module's CustomizedFormBuilder: creates or loads a generated form design and its entity design, adds fields and operations, and deploys both to the metadata store (MetadataDao).
package kd.epm.epbs.common.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.epm.epbs.common.util.Pair;

public class CustomizedFormBuilder {

    /** Operations of deployed forms, by form number. */
    private static final Map<String, List<Operation>> OPERATIONS = new ConcurrentHashMap<>();

    private String formNumber;
    private String formName;
    private String bizAppNum;
    private String parentFormId;
    private String bizUnitNum;
    private String formModelType;
    private String tableName;
    /** The database route the entity's table is on. */
    private String dbRoute;
    private FormMetadata formMeta;
    private EntityMetadata entityMeta;
    private final List<Operation> operations = new ArrayList<>();

    /** The deployed design of a form; a form that was never deployed gives a builder without designs. */
    public static CustomizedFormBuilder loadFormModelMeta(String formNumber) {
        CustomizedFormBuilder builder = new CustomizedFormBuilder();
        builder.formNumber = formNumber;
        builder.formMeta = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(formNumber, MetaCategory.Form), MetaCategory.Form);
        builder.entityMeta = (EntityMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(formNumber, MetaCategory.Entity), MetaCategory.Entity);
        if (builder.formMeta != null) {
            LocaleString name = builder.formMeta.getName();
            builder.formName = name == null ? null : name.getLocaleValue();
            builder.bizAppNum = builder.formMeta.getBizappId();
            builder.parentFormId = builder.formMeta.getParentId();
            builder.formModelType = builder.formMeta.getModelType();
            builder.bizUnitNum = builder.formMeta.getBizunitId();
        }
        BaseEntity root = builder.rootEntity();
        builder.tableName = root == null ? null : root.getTableName();
        builder.operations.addAll(OPERATIONS.getOrDefault(formNumber, new ArrayList<>()));
        return builder;
    }

    /** Removes a generated form and its entity from the metadata store. */
    public static void deleteCustomizedForm(String formNumber) {
        MetadataDao.delete(MetadataDao.getIdByNumber(formNumber, MetaCategory.Form), MetaCategory.Form);
        MetadataDao.delete(MetadataDao.getIdByNumber(formNumber, MetaCategory.Entity), MetaCategory.Entity);
        OPERATIONS.remove(formNumber);
    }

    /** Starts the designs of a new base-data form (root design, main entity on the table with primary key fid). */
    public void createNewMetadata() {
        if (formNumber == null || formNumber.isEmpty()) {
            throw new KDBizException("表单编码不能为空。");
        }
        formMeta = new FormMetadata();
        formMeta.setId(newId());
        formMeta.setKey(formNumber);
        BasedataFormAp rootAp = new BasedataFormAp();
        rootAp.setId(newId());
        rootAp.setKey(formNumber);
        rootAp.setName(new LocaleString(formName));
        formMeta.getItems().add(rootAp);

        entityMeta = new EntityMetadata();
        entityMeta.setId(newId());
        entityMeta.setKey(formNumber);
        BaseEntity root = new BaseEntity();
        root.setId(newId());
        root.setKey(formNumber);
        root.setName(new LocaleString(formName));
        root.setPkFieldName("fid");
        root.setPkType(1);
        entityMeta.getItems().add(root);
        applyHeader();
    }

    /** Adds a field to the entity and its editor to the form, under the parent control; null when the key exists. */
    public Pair<FieldAp, Field> addEntityField(Class<? extends Field> fieldType, String parentKey, String key, String name,
                                               String fieldName, String refEntity) {
        BaseEntity root = rootEntity();
        return addField(fieldType, parentKey, root == null ? null : root.getId(), key, name, fieldName, refEntity);
    }

    /** Adds a field to an entry of the entity (the entry named by entryKey) and its editor; null when the key exists. */
    public Pair<FieldAp, Field> addEntryEntityField(Class<? extends Field> fieldType, String entryKey, String key, String name,
                                                    String fieldName, String refEntity) {
        return addField(fieldType, entryKey, entryKey, key, name, fieldName, refEntity);
    }

    private Pair<FieldAp, Field> addField(Class<? extends Field> fieldType, String parentKey, String entityParentId, String key,
                                          String name, String fieldName, String refEntity) {
        requireDesigns();
        if (entityMeta.getItems().stream().anyMatch(item -> key.equalsIgnoreCase(item.getKey()))) {
            return null;
        }
        Field field;
        try {
            field = fieldType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("不支持的字段类型：" + fieldType.getName());
        }
        field.setId(newId());
        field.setKey(key);
        field.setName(new LocaleString(name));
        field.setFieldName(fieldName);
        field.setParentId(entityParentId);
        if (field instanceof BasedataField) {
            ((BasedataField) field).setBaseEntityId(refEntity);
        }
        entityMeta.getItems().add(field);

        FieldAp ap = new FieldAp();
        ap.setId(newId());
        ap.setKey(key);
        ap.setName(new LocaleString(name));
        FormAp rootAp = formMeta.getRootAp();
        ap.setParentId(parentKey != null ? parentKey : rootAp == null ? null : rootAp.getKey());
        ap.setFieldId(field.getId());
        ap.setField(field);
        formMeta.getItems().add(ap);
        return Pair.onePair(ap, field);
    }

    /** Adds an operation of a type (e.g. "donothing") under a key. */
    public Operation addOperation(String operationType, String key, Object parameter) {
        Operation op = new Operation();
        op.setId(newId());
        op.setKey(key);
        op.setOperationType(operationType);
        op.setParameter(parameter);
        operations.removeIf(o -> key.equals(o.getKey()));
        operations.add(op);
        return op;
    }

    /** The list column designs of the form's list; null when the form has no list design. */
    public List<ControlAp<?>> getListColumnAp() {
        FormAp rootAp = formMeta == null ? null : formMeta.getRootAp();
        if (!(rootAp instanceof BasedataFormAp) || ((BasedataFormAp) rootAp).getListMeta() == null) {
            return null;
        }
        return ((BasedataFormAp) rootAp).getListMeta().getItems().stream()
                .filter(item -> item instanceof ListColumnAp).collect(Collectors.toList());
    }

    /** Saves both designs (entity first) to the metadata store. */
    public void deployMetadata() {
        requireDesigns();
        applyHeader();
        Date now = new Date();
        entityMeta.setModifyDate(now);
        entityMeta.createIndex(true);
        MetadataDao.save(entityMeta);
        formMeta.setEntityId(entityMeta.getId());
        formMeta.setModifyDate(now);
        formMeta.createIndex(true);
        MetadataDao.save(formMeta);
        OPERATIONS.put(formNumber, new ArrayList<>(operations));
    }

    private void applyHeader() {
        for (AbstractMetadata meta : new AbstractMetadata[]{formMeta, entityMeta}) {
            meta.setKey(formNumber);
            meta.setName(new LocaleString(formName));
            meta.setBizappId(bizAppNum);
            meta.setBizunitId(bizUnitNum);
            meta.setParentId(parentFormId);
            meta.setModelType(formModelType);
        }
        BaseEntity root = rootEntity();
        if (root != null) {
            root.setTableName(tableName);
        }
    }

    private BaseEntity rootEntity() {
        if (entityMeta == null) {
            return null;
        }
        for (EntityItem item : entityMeta.getItems()) {
            if (item instanceof BaseEntity) {
                return (BaseEntity) item;
            }
        }
        return null;
    }

    private void requireDesigns() {
        if (formMeta == null || entityMeta == null) {
            throw new KDBizException(String.format("表单“%s”的元数据不存在。", formNumber));
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public FormMetadata getFormMeta() {
        return formMeta;
    }

    public EntityMetadata getEntityMeta() {
        return entityMeta;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setBizAppNum(String bizAppNum) {
        this.bizAppNum = bizAppNum;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public void setBizUnitNum(String bizUnitNum) {
        this.bizUnitNum = bizUnitNum;
    }

    public void setFormModelType(String formModelType) {
        this.formModelType = formModelType;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }
}
