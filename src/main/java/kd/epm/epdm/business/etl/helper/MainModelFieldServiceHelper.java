/*
 * Keeps a data model's field definitions, stored as preset records, in step with the database
 * table built from them. Field lookups first match the model through the mainmodel property and
 * fall back to the datamodel property. When a field is deleted or changed and the model's table
 * already exists, dropTable drops the table only if it holds no rows. The field records are then
 * deleted or saved, and MainModelCreateServiceHelper.createTable rebuilds the table, each step in
 * its own new transaction. The add methods write field records and add columns through DDLWrapper,
 * and getTableFields and getInvalidFields compare stored field names with the live column list.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.form.FromField;
import kd.epm.epbs.common.enums.form.dbe.EpdmBizDefinedTablesEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

/**
 * Stateless helper made of static methods; the only shared values are the logger and the
 * comparison list below.
 */
public class MainModelFieldServiceHelper {

    private final static Log log = LogFactory.getLog(MainModelFieldServiceHelper.class);

    /**
     * Properties that noChanged compares, in this order; the comparison stops at the first one
     * that differs.
     */
    private final static EpdmDmPresetEnum[] judgeList = new EpdmDmPresetEnum[]{
            EpdmDmPresetEnum.field,
            EpdmDmPresetEnum.datatype,
            EpdmDmPresetEnum.datalen
    };

    /**
     * Builds one map per preset record of the model. Records are looked up by mainmodel = modelId,
     * and by datamodel = modelId only when that returns nothing. With no records at all,
     * compatible = true delegates to DataModelServiceHelper.getIscModelFields, otherwise an empty
     * list comes back. An empty or null cols gives every mapped property. Otherwise only names
     * known to mapFields are kept, so cols ["field", "x"] with "x" unmapped yields rows holding
     * just "field".
     */
    public static List<Map<String, Object>> queryDetails(long modelId, boolean compatible, List<String> cols) {
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                EpdmDmPresetEnum.get().selectFields(),
                new QFilter[]{filter});
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            filter = new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", modelId);
            dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                    EpdmDmPresetEnum.get().selectFields(),
                    new QFilter[]{filter});
        }
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            if (compatible) {
                return DataModelServiceHelper.get().getIscModelFields(modelId);
            } else {
                return new ArrayList<>(8);
            }
        }
        Map<String, FromField> mapFields = EpdmDmPresetEnum.get().mapFields();
        List<Map<String, Object>> rows = new ArrayList<>(8);
        for (DynamicObject dy : dynamicObjects) {
            Map<String, Object> row = new HashMap<>(8);
            // The fresh map built above is replaced by the full property map of the record.
            if (null == cols || cols.isEmpty()) {
                row = EpdmDmPresetEnum.get().getMap(dy);
            } else {
                for (String col : cols) {
                    if (mapFields.containsKey(col)) {
                        row.put(col, dy.get(col));
                    }
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Soft delete: matching records get status "-1" and are saved, not removed. It uses the same
     * mainmodel-then-datamodel fallback as queryDetails. The input set is returned unchanged
     * whether or not anything matched.
     */
    public static Set<String> delete(long modelId, Set<String> fields) {
        QFilter filter = new QFilter(EpdmDmPresetEnum.field.name(), "in", fields);
        filter.and(new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(EpdmDmPresetEnum.getFormId(),
                EpdmDmPresetEnum.get().selectFields(),
                new QFilter[]{filter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            filter = new QFilter(EpdmDmPresetEnum.field.name(), "in", fields);
            filter.and(new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", modelId));
            dynamicObjects = BusinessDataServiceHelper.load(EpdmDmPresetEnum.getFormId(),
                    EpdmDmPresetEnum.get().selectFields(),
                    new QFilter[]{filter});
        }
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set(EpdmDmPresetEnum.status.name(), "-1");
            }
            SaveServiceHelper.save(dynamicObjects);
        }
        return fields;
    }

    /**
     * 删除字段
     */
    public static Set<String> delete(long modelId, String linkNumber, String dbRoute, Set<String> fields) {
        // 先判断表是否已经创建了
        QFilter filter = new QFilter(EpdmDatamodelEnum.id.s(), "=", modelId);
        // Reads the model only to learn its table name, which decides whether any DDL is needed.
        DynamicObject dmObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                EpdmDatamodelEnum.get().selectFields(),
                new QFilter[]{filter});
        if (null == dmObject) {
            throw new KDBizException(ResManager.loadKDString("数据模型不存在。", "DataModelServiceHelper_1", "epm-epml-business", new Object[0]));
        }
        String table = EpdmDatamodelEnum.table.getString(dmObject);
        // An empty table name means no table was ever created, so only the field records are
        // hard-deleted.
        if (StringUtils.isEmpty(table)) { // 数据表未创建
            deleteFields(modelId, fields);
        } else {
            // Drops the suffix after the last "@" so the name matches the physical table; for
            // example, "t_sales@r1" becomes "t_sales". Because pos must be above 0, a name that
            // starts with "@" is left as it is.
            int pos = table.lastIndexOf("@");
            if (pos > 0) {
                table = table.substring(0, pos);
            }
            AbsDataSource ds = EpbsDataSourceFactory.getDataSource(linkNumber, dbRoute, true);
            if (null == ds) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelFieldServiceHelper_4", "epm-epml-business", new Object[0]), linkNumber, dbRoute));
            }
            DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
            // A name may be recorded while the table is absent from the data source; then, as
            // above, only the records are removed.
            if (!ddlWrapper.tableExists(ds, table)) { // 数据表未创建
                deleteFields(modelId, fields);
            } else { // 数据表已创建
                // 表中无数据时删除表，删除字段后重建表
                try {
                    // The order matters. dropTable throws before anything changes if the table has
                    // rows. Only after the drop are the records deleted, and the table is then
                    // recreated from the remaining fields. Each step runs in its own new
                    // transaction, so a failure in createTable leaves the table dropped and the
                    // records deleted. Any exception is reported as the generic rebuild message,
                    // and the original cause goes only to the log.
                    dropTable(ddlWrapper, ds, table);
                    deleteFields(modelId, fields);
                    TXUtils.requiresNew(tx -> MainModelCreateServiceHelper.createTable(modelId, linkNumber, dbRoute, null));
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new KDBizException(ResManager.loadKDString("重建数据表字段失败。",
                            "MainModelFieldServiceHelper_9",
                            "epm-epml-business",
                            new Object[0]));
                }
            }
        }
        return fields;
    }

    /**
     * Runs in a new transaction. It throws if the column list cannot be read or if the table holds
     * at least one row; only an empty table reaches dropTable.
     */
    private static void dropTable(DDLWrapper ddlWrapper, AbsDataSource ds, String table) {
        TXUtils.requiresNew(tx -> {
            // 先判断表中是否有数据
            List<String> columnList = DbMetaDataUtils.columnList(ds, table);
            if (CollectionUtils.isEmpty(columnList)) {
                throw new KDBizException(String.format(ResManager.loadKDString("获取数据表“%s”字段列表失败。", "MainModelFieldServiceHelper_7",
                        "epm-epml-business",
                        new Object[0]), table));
            }
            // The probe selects only the first column, with the always-true condition 1=? bound to
            // 1 as a parameter. The caller only cares whether any row comes back.
            String selectSQl = DbQueryUtils.buildSelectSQl(ds, table,
                    columnList.get(0),
                    "WHERE 1=?",
                    "",
                    "", 1, 1, "");
            List<Map<String, Object>> rows = DbQueryUtils.select(ds, selectSQl, new Object[]{1});
            if (CollectionUtils.isNotEmpty(rows)) {
                throw new KDBizException(ResManager.loadKDString("模型中已经存在业务数据，请联系数据库管理员清空数据后再进行字段删除操作。",
                        "MainModelFieldServiceHelper_8",
                        "epm-epml-business",
                        new Object[0]));
            }
            // 再删除表
            ddlWrapper.dropTable(ds, table);
        });
    }

    /**
     * 修改字段
     */
    public static List<Map<String, Object>> modify(long modelId, String linkNumber,
                                                   String dbRoute, boolean rebuild,
                                                   List<Map<String, Object>> fieldList) {
        // An empty or null list is rejected before the model is read, so nothing is queried or
        // saved.
        if (null == fieldList || fieldList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("字段参数不能为空。", "MainModelFieldServiceHelper_1", "epm-epml-business", new Object[0]));
        }
        // 先判断表是否已经创建了
        QFilter filter = new QFilter(EpdmDatamodelEnum.id.s(), "=", modelId);
        DynamicObject dmObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                EpdmDatamodelEnum.get().selectFields(),
                new QFilter[]{filter});
        if (null == dmObject) {
            throw new KDBizException(ResManager.loadKDString("数据模型不存在。", "DataModelServiceHelper_1", "epm-epml-business", new Object[0]));
        }
        String table = EpdmDatamodelEnum.table.getString(dmObject);
        // Declared outside the loop, so a row without a field entry reuses the name from the
        // previous row. On the first row it stays null and triggers the empty-name error.
        String field = null;

        List<DynamicObject> updateList = new ArrayList<>(fieldList.size());
        List<Map<String, Object>> updatedFields = new ArrayList<>(fieldList.size());
        // 比较字段是否变更
        boolean notChange = true;
        for (Map<String, Object> row : fieldList) {
            if (null != row.get(EpdmDmPresetEnum.field.name())) {
                field = (String) row.get(EpdmDmPresetEnum.field.name());
            }
            if (StringUtils.isEmpty(field)) {
                throw new KDBizException(ResManager.loadKDString("字段名称不能为空。", "MainModelFieldServiceHelper_2", "epm-epml-business", new Object[0]));
            }
            // 如果字段不存在，先不处理了
            filter = new QFilter(EpdmDmPresetEnum.field.name(), "=", field);
            filter.and(new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId));
            // Matches by mainmodel only, with no datamodel fallback. Rows whose field is not found
            // are skipped and are absent from the returned list.
            DynamicObject fieldDy = QueryServiceHelper.queryOne(EpdmDmPresetEnum.getFormId(), "id,field", new QFilter[]{filter});
            if (null == fieldDy) {
                continue;
            }
            // The query above gives a read-only row, so the record is loaded again as an editable
            // object before properties are written.
            DynamicObject fieldObject = BusinessDataServiceHelper.loadSingle(fieldDy.get("id"), EpdmDmPresetEnum.getFormId());
            String srcType = EpdmDmPresetEnum.datatype.getString(fieldObject);
            String tarType = D.s(row.get(EpdmDmPresetEnum.datatype.s()));
            // 如果不重建表,且数据类型有变更，不允许更新表字段
            if (!rebuild && null != table && !srcType.equalsIgnoreCase(tarType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("字段%s变更了数据类型，系统暂时不支持变更字段数据类型。"
                        , "MainModelFieldServiceHelper_10"
                        , "epm-epml-business"
                        , new Object[0])
                        , field));
            }
            // 比较数据类型和长度是否变更
            if (rebuild && notChange) {
                notChange = noChanged(fieldObject, row);
            }
            // 将传入的属性值写入字段对象
            AtomicBoolean changed = new AtomicBoolean(false);
            // Copies each key the record has as a property, except id in any case, and ignores the
            // rest. A row counts as updated when at least one key was copied, even if every value
            // equals the stored one.
            row.forEach((k, v) -> {
                if (!"id".equalsIgnoreCase(k) && fieldObject.containsProperty(k)) {
                    fieldObject.set((String) k, v);
                    changed.set(true);
                }
            });
            if (changed.get()) {
                updateList.add(fieldObject);
                updatedFields.add(row);
            }
        }
        // Nothing structural changed, so a table rebuild would be pointless.
        if (notChange) {
            rebuild = false;
        }
        if (!updateList.isEmpty()) {
            // The same suffix stripping and existence check as in delete, applied only when a
            // rebuild is still wanted.
            if (rebuild && null != table) {
                int pos = table.lastIndexOf("@");
                if (pos > 0) {
                    table = table.substring(0, pos);
                }
                AbsDataSource ds = EpbsDataSourceFactory.getDataSource(linkNumber, dbRoute, true);
                if (null == ds) {
                    throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。"
                            , "MainModelFieldServiceHelper_4"
                            , "epm-epml-business"
                            , new Object[0])
                            , linkNumber, dbRoute));
                }
                DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
                if (!ddlWrapper.tableExists(ds, table)) { // 数据表未创建
                    // 直接更新字段
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                } else { // 数据表已创建
                    // 表中无数据时删除表，保存字段后重建表
                    try {
                        // Drop first, so a table with data aborts before anything is saved. Then
                        // the new definitions are saved, and then the table is recreated from
                        // them, each step in a separate new transaction.
                        dropTable(ddlWrapper, ds, table);
                        TXUtils.requiresNew(tx -> SaveServiceHelper.save(updateList.toArray(new DynamicObject[0])));
                        TXUtils.requiresNew(tx -> MainModelCreateServiceHelper.createTable(modelId, linkNumber, dbRoute, null));
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        throw new KDBizException(ResManager.loadKDString("重建数据表字段失败。",
                                "MainModelFieldServiceHelper_9",
                                "epm-epml-business",
                                new Object[0]));
                    }
                }
            } else {
                // 直接更新字段
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
        }
        return updatedFields;
    }

    /**
     * 新增字段
     */
    public static DynamicObject[] add(long modelId, String linkNumber,
                                      String dbRoute, List<Map<String, Object>> paramsList, boolean savePreset) {
        if (null == paramsList || paramsList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("字段参数不能为空。", "MainModelFieldServiceHelper_1", "epm-epml-business", new Object[0]));
        }
        // Collects default values keyed by field name from rows with a non-empty defvalue; they
        // feed both createTable and addField.
        Map<String,String> defValMap=new HashMap<>(8);
        for(Map<String, Object> row:paramsList){
            String defValue=D.s(row.get("defvalue"));
            if(StringUtils.isNotEmpty(defValue)){
                defValMap.put((String)row.get("field"),defValue);
            }
        }
        // Shared across iterations, so a row lacking a field entry reuses the previous row's name,
        // as in modify.
        String field = null;

        DynamicObject[] objects = new DynamicObject[paramsList.size()];
        int idx = 0;
        for (Map<String, Object> params : paramsList) {
            if (null != params.get(EpdmDmPresetEnum.field.name())) {
                field = (String) params.get(EpdmDmPresetEnum.field.name());
            }
            if (StringUtils.isEmpty(field)) {
                throw new KDBizException(ResManager.loadKDString("字段名称不能为空。", "MainModelFieldServiceHelper_2", "epm-epml-business", new Object[0]));
            }
            QFilter filter = new QFilter(EpdmDmPresetEnum.field.name(), "=", field);
            filter.and(new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId));
            boolean exist = QueryServiceHelper.exists(EpdmDmPresetEnum.getFormId(),
                    new QFilter[]{filter});
            // A duplicate name is refused only when records are to be saved. With savePreset
            // false, an existing field still goes on to the DDL step.
            if (exist && savePreset) {
                throw new KDBizException(String.format(ResManager.loadKDString("字段名称%s已经存在。", "MainModelFieldServiceHelper_3", "epm-epml-business", new Object[0]), field));
            }
            DynamicObject fieldObject = EpdmDmPresetEnum.get().mapToDy(params);
            fieldObject.set(EpdmDmPresetEnum.mainmodel.name(), modelId);
            fieldObject.set(EpdmDmPresetEnum.modeltype.name(), "epdm");
            // An explicit resMainId sets datamodel. Otherwise the first stored preset of the model
            // with a datamodel value supplies it, and with none found datamodel stays unset. The
            // presets are queried again for every row.
            Long resMainId = (Long) params.get("resMainId");
            if (IDUtils.isNotNull(resMainId)) {
                fieldObject.set(EpdmDmPresetEnum.datamodel.name(), resMainId);
            } else {
                DynamicObjectCollection fields = DataModelPresetHelper.queryPreset(modelId);
                DynamicObject fd = fields.stream().filter(e -> IDUtils.isNotNull(e.getLong(EpdmDmPresetEnum.datamodel.name()))).findFirst().orElseGet(() -> null);
                if (null != fd) {
                    fieldObject.set(EpdmDmPresetEnum.datamodel.name(), fd.getLong(EpdmDmPresetEnum.datamodel.name()));
                }
            }
            objects[idx++] = fieldObject;
        }

        // The data source is resolved only after all rows pass validation, so bad field input
        // fails without opening a connection.
        AbsDataSource ds = EpbsDataSourceFactory.getDataSource(linkNumber, dbRoute, true);
        if (null == ds) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelFieldServiceHelper_4", "epm-epml-business", new Object[0]), linkNumber, dbRoute));
        }
        DynamicObject dmObject = BusinessDataServiceHelper.loadSingle(modelId, EpdmDatamodelEnum.getFormId());
        String type = EpdmDatamodelEnum.type.getString(dmObject);
        // 查询当前模型的字段
        String selectFields = EpdmDmPresetEnum.get().selectFields();
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId);
        // The existing fields are read before the new records are saved. A table created below is
        // therefore built from the stored fields, and the loop then adds each new column.
        DynamicObjectCollection fieldObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), selectFields, new QFilter[]{filter});
        // DDL runs only for DataTable models. The route comes from EPDMConstant, and a
        // null-default flag left in ThreadCache overrides the data source's setting.
        if (ResourceTypeEnum.get(type) == ResourceTypeEnum.DataTable) {
            ds.setDbRoute(EPDMConstant.getDBRoute());
            if(ThreadCache.get("isDefaultNull")!=null){
                ds.setDefaultNull(D.x(ThreadCache.get("isDefaultNull")));
            }
            DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
            // The outer transaction saves the records and then updates the model's databaselink.
            // Table creation and column adds run in their own new transaction nested inside it.
            TXUtils.required(tx -> {
                if (savePreset) {
                    SaveServiceHelper.save(objects);
                }
                TXUtils.requiresNew(txSub -> {
                    String table = EpdmDatamodelEnum.table.getString(dmObject);
                    if (!ddlWrapper.tableExists(ds, table)) {
                        ddlWrapper.createTable(ds, table, fieldObjects, defValMap);
                    }
                    for (DynamicObject fieldObject : objects) {
                        ddlWrapper.addField(ds, table, fieldObject,defValMap.get(EpdmDmPresetEnum.field.getString(fieldObject)));
                    }
                });
                dmObject.set("databaselink", linkNumber);
                SaveServiceHelper.update(dmObject);
            });
        } else {
            TXUtils.required(tx -> {
                if (savePreset) {
                    SaveServiceHelper.save(objects);
                }
            });
        }
        return objects;
    }

    /**
     * 新增字段
     */
    public static DynamicObject add(String table, String linkNumber, String dbRoute, String biz,
                                    Map<String, Object> params, boolean isDefaultNull) {
        // Adds one column to an arbitrary table, outside any data model. It checks, in order, the
        // field name, the data source, that the table exists and that the column is absent.
        if (null == params || params.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("字段参数不能为空。", "MainModelFieldServiceHelper_1", "epm-epml-business", new Object[0]));
        }
        String field = null;
        if (null != params.get(EpdmDmPresetEnum.field.name())) {
            field = (String) params.get(EpdmDmPresetEnum.field.name());
        }
        if (StringUtils.isEmpty(field)) {
            throw new KDBizException(ResManager.loadKDString("字段名称不能为空。", "MainModelFieldServiceHelper_2", "epm-epml-business", new Object[0]));
        }
        AbsDataSource ds = EpbsDataSourceFactory.getDataSource(linkNumber, dbRoute, true);
        if (null == ds) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelFieldServiceHelper_4", "epm-epml-business", new Object[0]), linkNumber, dbRoute));
        }
        ds.setDefaultNull(isDefaultNull);
        ds.setDbRoute(EPDMConstant.getDBRoute());
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        if (!ddlWrapper.tableExists(ds, table)) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据表%s不存在或者已经被删除。", "MainModelFieldServiceHelper_5", "epm-epml-business", new Object[0]), table));
        }
        boolean isExistField = DbMetaDataUtils.columnExists(ds, table, field);
        if (isExistField) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段名称%s已经存在。", "MainModelFieldServiceHelper_3", "epm-epml-business", new Object[0]), field));
        }
        // Counts every row, since no condition is passed. Tables above 1,000,000 rows are refused
        // except on ClickHouse: 1,000,001 rows fails, while exactly 1,000,000 passes.
        int count = DbQueryUtils.count(ds, DbQueryUtils.buildCountSQl(ds, table, "count(1)", null, null), null);
        if (count > 1000000 && ds.getType() != DBTypeEnum.KD_CLICKHOUSE) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据表%s记录过大，请联系系统运维进行字段修改操作。"
                    , "MainModelFieldServiceHelper_6", "epm-epml-business", new Object[0]), table));
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(EpdmBizDefinedTablesEnum.getFormId());
        DynamicObject fieldObject = EpdmDmPresetEnum.get().mapToDy(params);
        // The column is added in a new transaction that returns the generated SQL. The outer
        // transaction then stores that SQL with the table, biz and remark in a biz-defined-tables
        // record. The returned field object itself is never saved as a preset.
        TXUtils.required(tx -> {
            String createSql = TXUtils.requiresNewFunc(txSub -> {
                return ddlWrapper.addField(ds, table, fieldObject, null);
            });
            object.set(EpdmBizDefinedTablesEnum.sql.s(), createSql);
            object.set(EpdmBizDefinedTablesEnum.table.s(), table);
            object.set(EpdmBizDefinedTablesEnum.biz.s(), biz);
            object.set(EpdmBizDefinedTablesEnum.remark.s(), D.s(params.get("remark")));
            SaveServiceHelper.save(new DynamicObject[]{object});
        });
        return fieldObject;
    }

    /**
     * Hard delete in one new transaction. Unlike the soft delete, it removes matches by mainmodel
     * and by datamodel both, not as a fallback.
     */
    private static void deleteFields(long modelId, Set<String> fields) {
        TXUtils.requiresNew(tx -> {
            QFilter filter = new QFilter(EpdmDmPresetEnum.field.name(), "in", fields);
            filter.and(new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId));
            DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(), new QFilter[]{filter});
            filter = new QFilter(EpdmDmPresetEnum.field.name(), "in", fields);
            filter.and(new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", modelId));
            DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(), new QFilter[]{filter});
        });
    }

    /**
     * 获取数据表中字段信息
     */
    public static Map<String, FieldInfo> getTableFields(long modelId, String linkNumber, String dbRoute) {
        // Returns the live columns keyed by lower-case name (Locale.ROOT), so lookups ignore case.
        // Every exception, including the ones thrown here for a missing data source or model, is
        // logged and swallowed, and the map comes back empty.
        Map<String, FieldInfo> rs = new HashMap<>(8);
        try {
            AbsDataSource ds = EpbsDataSourceFactory.getDataSource(linkNumber, dbRoute, true);
            if (null == ds) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelCreateServiceHelper_1", "epm-epml-business", new Object[0]),
                        linkNumber, dbRoute));
            }
            // A route that is already set on the data source is kept; only a missing one gets the
            // EPDM default.
            if (ds.dbRoute() == null) {
                ds.setDbRoute(EPDMConstant.getDBRoute());
            }
            // The id is first mapped to its main model id. If no model has that id, the given
            // modelId is tried directly.
            Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(modelId));
            QFilter filter = new QFilter(EpdmDatamodelEnum.id.s(), "=", dataModelMainIdMap.get(modelId));
            DynamicObject dmObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                    EpdmDatamodelEnum.table.s(),
                    new QFilter[]{filter});
            if (null == dmObject) {
                filter = new QFilter(EpdmDatamodelEnum.id.s(), "=", modelId);
                dmObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                        EpdmDatamodelEnum.table.s(),
                        new QFilter[]{filter});
            }
            if (dmObject == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("不存在ID为%1$s的数据模型。"
                        , "DataModelCURDServiceHelper_7", "epm-epml-business", new Object[0])
                        , modelId));
            }
            String table = dmObject.getString(EpdmDatamodelEnum.table.s());
            List<FieldInfo> infoList = DbMetaDataUtils.fieldInfoList(ds, table);
            if (CollectionUtils.isNotEmpty(infoList)) {
                infoList.forEach(v -> rs.put(v.getFieldName().toLowerCase(Locale.ROOT), v));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return rs;
    }

    /**
     * 获取无效字段名称
     */
    public static List<String> getInvalidFields(long modelId, String linkNumber, String dbRoute) {
        // An empty column map, whether from a missing table, no columns or a swallowed error,
        // returns an empty list rather than flagging every field.
        List<String> rs = new ArrayList<>(4);
        Map<String, FieldInfo> tableFields = getTableFields(modelId, linkNumber, dbRoute);
        if (tableFields.isEmpty()) {
            return rs;
        }
        // With compatible = true, models without preset records are checked against the fields
        // from getIscModelFields.
        List<Map<String, Object>> details = queryDetails(modelId, true, null);
        for (Map<String, Object> row : details) {
            String field = String.valueOf(row.get(EpdmDmPresetEnum.field.s()));
            if (!tableFields.containsKey(field.toLowerCase(Locale.ROOT))) {
                rs.add(field);
            }
        }
        return rs;
    }

    // 返回true无变化，返回false表示有变化
    public static boolean noChanged(DynamicObject fieldObject, Map<String, Object> row) {
        // Compares the stored field, datatype and datalen with the row's values as strings,
        // ignoring case. A row without datalen is treated as "0", so stored length "0" against a
        // missing length counts as unchanged. The first difference returns false.
        boolean notChange = true;
        for (EpdmDmPresetEnum presetEnum : judgeList) {
            String src = presetEnum.getString(fieldObject);
            String tar = D.s(row.get(presetEnum.s()));
            if (EpdmDmPresetEnum.datalen == presetEnum && null == tar) {
                tar = "0";
            }
            if (!src.equalsIgnoreCase(tar)) {
                notChange = false;
                break;
            }
        }
        return notChange;
    }


}
