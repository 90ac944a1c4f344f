/*
 * Turns model definitions from several sources into stored data model records (the
 * EpdmDatamodelEnum form) plus one preset row per field (the EpdmDmPresetEnum form). It also
 * creates, indexes, checks and drops the physical tables behind those records. The source-specific
 * builders (fillTableInfo, fillViewInfo, coverEntityFields and the createComCols overloads) all
 * produce the same map: header values plus a "details" list of column maps. saveModel turns that
 * map into a model object and uses buildPresetDyn to turn the column maps into preset rows;
 * buildPresetDyn reuses preset ids already stored under the model id. createTable loads the model
 * and its presets by id, so both must be saved first; it then saves the model, runs the DDL in a
 * separate new transaction and finally builds the primary key and indexes. Other methods handle
 * ClickHouse tables and links, rewrite EPDM numbers to DW, maintain the integration ACL table, and
 * update or delete models.
 */
package kd.epm.epdm.business.etl.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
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
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.elasticsearch.ESUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.form.FromField;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;

public class MainModelCreateServiceHelper {

    private static final Log log = LogFactory.getLog(MainModelCreateServiceHelper.class);
    /**
     * Key under which callers pass the resource main id in a parameter map. saveModel reads it as
     * a Long, writes it into each preset's datamodel column and uses it to find the earlier
     * presets it replaces.
     */
    public static final String ResMainId = "resMainId";
    /**
     * Key for the connection number in a parameter map. saveModel copies the value onto the model
     * only when it is not empty.
     */
    public static final String Databaselink = "databaselink";

    /**
     * 此DDL检查是否存在，基于表名
     */
    public static final String DDLCkByTable = "DDLCkByTable";


    /**
     * 来自iscx引入
     * @param iscxDataModelObject 集成云模型
     * @param tableExists 是否数据表已经存在
     * @param databaselink 数据连接
     * @param cutNumber 名字是否截掉部分 集成平台提供的是带@后缀这种格式的
     */
    public static void saveEpdmDataModelFromIscx(DynamicObject iscxDataModelObject, boolean tableExists,
            String databaselink, boolean cutNumber) {
        String iscxNumber = iscxDataModelObject.getString("number");
        // With cutNumber false the number keeps the @ suffix, while the table name below always
        // loses it. For example, "orders@db1" gives number "orders@db1" but table name "orders".
        String number = cutNumber ? replaceDbSuffix(iscxNumber) : iscxNumber;
        Object name = iscxDataModelObject.getString("name");
        //集成平台的表名与number是一样带@后缀
        String tableName = replaceDbSuffix(iscxNumber);
        Long catalog = iscxDataModelObject.getLong("catalog");
        String remark = iscxDataModelObject.getString("remark");
        //集成模型数据表的样式是固定的，所以遍历字段都是一样的
        JSONArray fieldArray = DataModelServiceHelper.get().getDataModelFields(iscxDataModelObject);
        // fillTableInfo sets the common header keys and turns each JSON field into a column map
        // under "details". The three puts that follow add the integration model id, the
        // table-exists flag and the connection, which saveModel needs to link and replace the
        // model.
        Map<String, Object> tableInfos = fillTableInfo(number, name, tableName, catalog, remark, fieldArray);
        tableInfos.put(ResMainId, iscxDataModelObject.getLong("id"));
        tableInfos.put(EpdmDatamodelEnum.tableexists.name(), tableExists);
        tableInfos.put(Databaselink, databaselink);
        // The table name gets a "t_" prefix inside saveModel, so "orders" is stored as "t_orders";
        // the returned model is not used here.
        saveModel(tableInfos);
    }

    /**
     * 集成平台提供的名字带@后缀
     * 名字要去掉这个尾缀
     */
    private static String replaceDbSuffix(String number) {
        // Only an @ after the first character is cut: "a@b" becomes "a", while "@b" is returned
        // unchanged because indexOf gives 0. A null number throws NullPointerException.
        if (number.indexOf("@") > 0) {
            return number.substring(0, number.indexOf("@"));
        }
        return number;
    }

    /**
     * 此方法是实体保存的
     */
    public static DynamicObject saveEntityModel(String number, Object name, Long resMainId, Long catalog, String remark,
            Map<String, Object> details) {
        Map<String, Object> entityInfo = new HashMap<>(16);
        // Entity models get a null table name, so saveModel skips both the "t_" prefix and the
        // 50-character check for them.
        fillCommonInfo(entityInfo, number, name,
                null, catalog, remark,
                ResourceTypeEnum.DataEntity.getNumber());
        // The nested field tree under "fields" is flattened with fresh ids and dotted names. A
        // missing "fields" entry gives an empty detail list and so a model with no presets. The
        // cast is unchecked.
        entityInfo.put("details", coverEntityFields(null, (List<Map<String, Object>>)details.get("fields")));
        entityInfo.put(ResMainId, resMainId);
        return saveModel(entityInfo);
    }

    /**
     * 将树形结构的字段展开为列表，为每个字段重新生成id，子节点记录父id并以“父字段.子字段”拼接字段名。
     * @param fields 树形结构的字段数据
     * @return
     */
    public static List<Map<String, Object>> coverEntityFields(Pair<Long, String> parentInfo,
            List<Map<String, Object>> fields) {
        // A null list ends the recursion for leaf fields and yields an empty result rather than
        // null.
        if (fields == null) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> _fields = new ArrayList<>(fields.size());
        for (Map<String, Object> field : fields) {
            Map<String, Object> _field = new HashMap<>(field.size());
            String fieldName = (String)field.get(EpdmDmPresetEnum.field.s());
            // A new global id is generated for every field, so ids in the input maps are never
            // carried over. Only the name, label text, primary and required flags and data type
            // are copied.
            Long id = GlobalIdUtil.genGlobalLongId();
            _field.put(EpdmDmPresetEnum.id.s(), id);
            if (parentInfo != null) {
                _field.put(EpdmDmPresetEnum.pid.s(), parentInfo.p1);
                // Names build up along the path: child "city" under parent "addr" becomes
                // "addr.city", and its own children then get "addr.city" as their prefix.
                fieldName = parentInfo.p2 + "." + fieldName;
            }
            _field.put(EpdmDmPresetEnum.field.s(), fieldName);
            // Every flattened field gets the SYS preset label, while the input label text goes
            // into content.
            _field.put(EpdmDmPresetEnum.label.s(), DataModelPresetLabelEnum.SYS.getValue());
            _field.put(EpdmDmPresetEnum.content.s(), field.get(EpdmDmPresetEnum.label.s()));
            _field.put(EpdmDmPresetEnum.isprimary.s(), field.get("is_primary_key"));
            _field.put(EpdmDmPresetEnum.required.s(), field.get("is_required"));
            _field.put(EpdmDmPresetEnum.datatype.s(), field.get("data_type"));

            List<Map<String, Object>> childFields = (List<Map<String, Object>>)field.get("fields");
            // The parent is added before its children, so the list is in depth-first pre-order and
            // each pid refers to an entry earlier in the list.
            _fields.add(_field);
            if (childFields != null) {
                List<Map<String, Object>> _childFields = coverEntityFields(new Pair<>(id, fieldName), childFields);
                _fields.addAll(_childFields);
            }
        }
        return _fields;
    }

    public static DynamicObject saveModel(Map<String, Object> params) {
        DynamicObject dmObject = new DynamicObject(
            MetadataServiceHelper.getDataEntityType(EpdmDatamodelEnum.getFormId()));
        // Only keys that match a field declared by the model form are copied. Other keys, such as
        // "details" and resMainId, are read separately below.
        List<FromField> fields = EpdmDatamodelEnum.get().fields();
        for(FromField field : fields) {
            if(params.containsKey(field.getName())) {
                dmObject.set(field.getName(), params.get(field.getName()));
            }
        }

        //没有数据状态，默认自定义2
        if (!params.containsKey(EpdmDatamodelEnum.status.name())) {
            dmObject.set(EpdmDatamodelEnum.status.name(), "2");
        }
        String tableName = EpdmDatamodelEnum.table.getString(dmObject);
        if (!StringUtils.isEmpty(tableName)) {
            // The prefix check is case-sensitive only for "t_" and "T_". A name such as "orders"
            // becomes "t_orders", while "T_orders" is kept as is.
            if (!tableName.startsWith("t_") && !tableName.startsWith("T_")) {
                dmObject.set(EpdmDatamodelEnum.table.name(), "t_" + tableName);
            }
            // The check runs after prefixing, so a 49-character name fails once it becomes "t_"
            // plus 49, which is 51 characters.
            if (dmObject.getString(EpdmDatamodelEnum.table.name()).length() > 50) {
                String message = ResManager.loadKDString("数据表名%s不能超过50个字符。", "MainModelCreateServiceHelper_4", "epm-epml-business");
                throw new KDBizException(String.format(message, dmObject.getString(EpdmDatamodelEnum.table.name())));
            }
        }
        // A new model id is generated on every call, so saving the same source twice creates a new
        // model row. The previous model is removed only through the preset lookup inside the
        // transaction below.
        long modelId = ID.genLongId();
        dmObject.set("id", modelId);

        // The creator is taken from the current request context, not from params.
        dmObject.set(EpdmDatamodelEnum.creater.s(), RequestContext.get().getCurrUserId());

        String databaselink = (String)params.get(Databaselink);
        if (StringUtils.isNotEmpty(databaselink)) {
            dmObject.set(EpdmDatamodelEnum.databaselink.name(), databaselink);
        }

        //资源表主表
        Long resMainId = (Long)params.get(ResMainId);
        List<Map<String, Object>> details = (List<Map<String, Object>>)params.get("details");
        // Preset rows are built before the transaction and are keyed to the new model id through
        // mainmodel.
        DynamicObject[] dyFields = buildPresetDyn(modelId, resMainId, details);
        // The lookup, both deletes and both saves run in one TXUtils.required block, so the old
        // model and presets are replaced together with the new ones.
        TXUtils.required(tx -> {
            // 查询是否存在presets，如果存在，保留presets中原有的字段说明；
            // 再删掉preset表中引用该资源的数据及其引用的旧数据模型
            QFilter filterPreset = new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", resMainId);
            String selectPreset = "id,datamodel,mainmodel,field,content,required";
            DynamicObjectCollection presetColl = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), selectPreset, new QFilter[]{filterPreset});
            if (presetColl != null && !presetColl.isEmpty()) {
                // When several old presets share a field name, the first one returned wins.
                Map<String, DynamicObject> presetMap = presetColl.stream().collect(Collectors.toMap((dy) -> dy.getString("field"), (dy) -> dy, (v1, v2) -> v1));
                // This must run before the delete on the next line, because it copies content and
                // required from the old presets onto the new rows with matching field names.
                savePresetMsg(dyFields, presetMap);
                DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(), new QFilter[]{new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", resMainId)});
                // Only the model referenced by the first old preset is deleted, using its
                // mainmodel value as the old model id.
                DeleteServiceHelper.delete(EpdmDatamodelEnum.getFormId(), new QFilter[]{new QFilter(EpdmDatamodelEnum.id.name(), "=", presetColl.get(0).getLong("mainmodel"))});
            }

            //保存数据模型到datamodel表中，再往presets表中新增
            SaveServiceHelper.save(new DynamicObject[] {dmObject});
            SaveServiceHelper.save(dyFields);
        });

        return dmObject;
    }

    public static DynamicObject[] buildPresetDyn(Long modelId, Long resMainId, List<Map<String, Object>> details) {
        // Null details throws NullPointerException, while an empty list gives an empty array.
        DynamicObject[] dyFields = new DynamicObject[details.size()];
        List<FromField> fields = EpdmDmPresetEnum.get().fields();

        int i=0;
        //attention mapping old_id <--> new_id  内部映射 旧id与新id映射 而父id对应需要重新映射
        Map<String, Long> fieldIdMap = queryPresetFieldIdMap(modelId);
        // Maps an id from a detail map to the stored id that replaces it, so that pid values
        // pointing at the detail id can be rewritten afterwards.
        Map<Long, Long> idMap = new HashMap<>(16);
        for (Map<String, Object> detail : details) {
            DynamicObject fieldObject = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType(EpdmDmPresetEnum.getFormId()));
            for(FromField field : fields) {
                if(detail.containsKey(field.getName())) {
                    fieldObject.set(field.getName(), detail.get(field.getName()));
                }
            }

            fieldObject.set(EpdmDmPresetEnum.mainmodel.name(), modelId);
            fieldObject.set(EpdmDmPresetEnum.modeltype.name(), "epdm");

            // The datamodel column points at the resource main id when one is given, and otherwise
            // at the model itself.
            if (IDUtils.isNotNull(resMainId)) {
                fieldObject.set(EpdmDmPresetEnum.datamodel.name(), resMainId);
            }else {
                fieldObject.set(EpdmDmPresetEnum.datamodel.name(), modelId);
            }

            // dseq is 1-based and follows the order of details, so the third detail gets 3.
            fieldObject.set(EpdmDmPresetEnum.dseq.name(), i + 1);

            // For example, if the stored preset for field "amount" has id 500 and the detail map
            // carries id 900, the row gets id 500 and idMap records 900→500.
            Long dbId = fieldIdMap.get((String)detail.get(EpdmDmPresetEnum.field.s()));
            if (IDUtils.isNotNull(dbId)) {
                Long newId = IDUtils.toLong(detail.get(EpdmDmPresetEnum.id.s()));
                fieldObject.set(EpdmDmPresetEnum.id.name(), dbId);
                if (IDUtils.isNotNull(newId)) {
                    idMap.put(newId, dbId);
                }
            }
            dyFields[i++] = fieldObject;
        }
        // This second pass runs after all ids are known, because a parent may appear anywhere in
        // details. A row with pid 900 is rewritten to pid 500, and pids without a mapping stay as
        // given.
        for (DynamicObject obj : dyFields) {
            Long pid = obj.getLong(EpdmDmPresetEnum.pid.s());
            Long dbId = idMap.get(pid);
            if(dbId != null) {
                obj.set(EpdmDmPresetEnum.pid.name(), dbId);
            }
        }
        return dyFields;
    }

    /**
     * 对于已经存在preset表预置字段，不修改remark content required三个参数，其余字段正常修改。
     * @param dyFields
     * @param presetMap
     */
    private static void savePresetMsg(DynamicObject[] dyFields, Map<String, DynamicObject> presetMap) {
        //如果已经存在presets表中已经设置了remark content required三个参数，需要数据对应上之前设置的原值
        for (DynamicObject dy : dyFields) {
            // Old and new rows are matched only by field name; new fields without an old row keep
            // their own values.
            DynamicObject preset = presetMap.get(dy.getString("field"));
            //根据字段去找到相同字段的原值
            if (null != preset) {
                // remark is filled from the old content, since the preset query in saveModel
                // selects content and required but not remark.
                dy.set("remark", preset.getString("content"));
                dy.set("content", preset.getString("content"));
                dy.set("required", preset.get("required"));
            }
        }
    }


    /**
     * 创建数据表
     * @param modelId
     * @param linkNumber
     * @param dbRoute
     */
    public static void createTable(long modelId, String linkNumber, String dbRoute, Map<String,String> defValMap) {
        // Passes a null custom table, so the table name stored on the model is used.
        createTable(modelId, null, linkNumber, dbRoute, defValMap);
    }

    /*
     * 创建数据表
     * @param customTable 指定的表名
     */
    public static void createTable(long modelId, String customTable, String linkNumber, String dbRoute,
            Map<String, String> defValMap) {
        // Resolves the data source for the connection number and route; a null result aborts with
        // a message naming both.
        AbsDataSource ds = EpbsDataSourceFactory.getDataSource(linkNumber, dbRoute, true);
        if (null == ds) {
            String message = ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelCreateServiceHelper_1", "epm-epml-business");
            throw new KDBizException(String.format(message, linkNumber, dbRoute));
        }
        // A data source without a route falls back to the EPDM database route.
        if (ds.dbRoute() == null) {
            ds.setDbRoute(EPDMConstant.getDBRoute());
        }
        // When a caller has put an isDefaultNull value in ThreadCache on this thread, it is passed
        // to the data source before any DDL is generated.
        if (ThreadCache.get("isDefaultNull") != null) {
            ds.setDefaultNull(D.x(ThreadCache.get("isDefaultNull")));
        }
        // The model must already be stored, because its table name and number are read from this
        // loaded object.
        DynamicObject dmObject = BusinessDataServiceHelper.loadSingle(
            modelId,
            EpdmDatamodelEnum.getFormId());


        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId);
        String selectFields = EpdmDmPresetEnum.get().selectFields();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), selectFields,
            new QFilter[] {filter});
        // A model with no preset rows is refused, so a table is never created without columns; the
        // message shows the model number.
        if(dynamicObjects.isEmpty()) {
            String message = ResManager.loadKDString("模型[%s]未找到字段定义。", "MainModelCreateServiceHelper_2", "epm-epml-business");
            throw new KDBizException(String.format(message,
                EpdmDatamodelEnum.number.getString(dmObject)));
        }

        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        final String table;
        // A non-empty customTable overrides the table name stored on the model.
        if(StringUtils.isEmpty(customTable)) {
            table = dmObject.getString(EpdmDatamodelEnum.table.name());
        }else {
            table = customTable;
        }
        // An existing table aborts before anything is saved, so the model's flags stay unchanged.
        if (ddlWrapper.tableExists(ds, table)) {
            String message = ResManager.loadKDString("模型%s对应的数据表已经存在。", "MainModelCreateServiceHelper_3", "epm-epml-business");
            throw new KDBizException(String.format(message,
                EpdmDatamodelEnum.number.getString(dmObject)));
        }

        TXUtils.required(tx->{

            //这里标记如果不是根据表名字来检查是否存在的这种类型  则需要在创建表后标识为已经存在
            if (!(Boolean)ThreadCache.get(MainModelCreateServiceHelper.DDLCkByTable, () -> {
                return false;
            })) {
                dmObject.set(EpdmDatamodelEnum.tableexists.name(), true);
                dmObject.set(EpdmDatamodelEnum.databaselink.name(), linkNumber);
            }
            // The model is saved in the outer block, while the CREATE TABLE runs in a
            // TXUtils.requiresNew block of its own.
            SaveServiceHelper.save(new DynamicObject[] {dmObject});
            TXUtils.requiresNew(txNex->{
                ddlWrapper.createTable(ds, table, dynamicObjects, defValMap);
            });
        });
        // Keys and indexes are built after the table block returns. createIndex runs each step in
        // its own new transaction.
        createIndex(ddlWrapper, dynamicObjects, table, ds);
    }

    /**
     * 判定ClickHouse数据表存在
     * @param datamodelId 资源Id
     * @param linkNumber 链接
     * @return
     */
    public static boolean tableExistByClickHouse(long datamodelId, String linkNumber) {
        try {
            DataModelPresetEnum dataModelPreset = DataModelPresetEnum.getDataModelPreset(datamodelId);
            // Any id that is not a preset model, is not set up for ClickHouse, or whose check
            // throws is reported as existing (true). Only a completed table lookup can return
            // false.
            if (null == dataModelPreset) {
                return true;
            }
            if (!EPDMConstant.isClickHouseByPreset(datamodelId)) {
                return true;
            }
            DynamicObject datamode = BusinessDataServiceHelper.loadSingle(datamodelId, "epdm_dm");
            //获取表名
            String table = ((String) DataModelPresetHelper.getTableByDatamodel(datamode).p1).toLowerCase(Locale.ROOT);
            AbsDataSource ds = EPDMConstant.getClickHouseDs(linkNumber);
            DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
            return ddlWrapper.tableExists(ds, table);
        }catch (Exception e){
            log.error("tableExistByClickHouse error", e);
        }
        return true;
    }

    /**
     * 创建表
     * @param datamodelId
     * @param linkNumber
     */
    public static void createTableByClickHouse(long datamodelId, String linkNumber){
        DataModelPresetEnum dataModelPreset = DataModelPresetEnum.getDataModelPreset(datamodelId);
        // Ids that are not preset models are ignored without error.
        if (null == dataModelPreset) {
            return;
        }
        String fileFormat = "datamodel/epdm/dbschema/kd_1.5.001_epdm_ck_table_%s.sql";
        AbsDataSource ds = EPDMConstant.getClickHouseDs(linkNumber);
        // The script path is built by putting the preset enum constant name, in lower case, in
        // place of %s.
        String sql = ESUtils.getResourceFileAsString(String.format(fileFormat, dataModelPreset.name().toLowerCase(Locale.ROOT)));

        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        ddlWrapper.executeCreateNoPre(ds, sql);
        // The preset's model id is mapped to its main model id, and that record is the one that
        // stores the connection number.
        Map<Long, Long> dmMainIds = DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList(datamodelId));
        Long dmMainId = dmMainIds.get(datamodelId);
        //存入链接字段
        DynamicObject dmObject = BusinessDataServiceHelper.loadSingle(dmMainId, EpdmDatamodelEnum.getFormId());
        dmObject.set(EpdmDatamodelEnum.databaselink.s(), linkNumber);
        SaveServiceHelper.save(new DynamicObject[] {dmObject});
    }

    /**
     * 如果配置clickhouse，会把EPDM中的数据表、如果配置了自引用，则将EPDM替换为DW写入到clickhouse数据库中
     */
    public static void replaceEpdmToDwBySelfCk(){
        String dwRoute = EPDMConstant.getDWRoute();
        // Nothing happens unless the DW route is a ClickHouse source.
        if (EpbsDataSourceFactory.isClickhouse(dwRoute)) {
            // Collects the real numbers of every preset flagged as ClickHouse; these are the
            // numbers that get rewritten.
            Set<String> numbers = Arrays.stream(DataModelPresetEnum.values())
                    //刷clickhouse表，必须是clickhouse类型
                    .filter(DataModelPresetEnum::isClickhouse)
                    .map(DataModelPresetEnum::getNumberReal)
                    .collect(Collectors.toSet());
            //替换资源表的number
            DynamicObject[] resMainDyns = BusinessDataServiceHelper.load("epdm_dm", "id,number",
                    new QFilter("number", "in", numbers).toArray());
            replaceEpdmToDwBySelfCk(resMainDyns);
            //替换数据模型的number
            DynamicObject[] dmMainDyns = BusinessDataServiceHelper.load(EpdmDatamodelEnum.getFormId(), "id,number",
                    new QFilter("number", "in", numbers).toArray());
            replaceEpdmToDwBySelfCk(dmMainDyns);

            //保存
            SaveServiceHelper.save(resMainDyns);
            SaveServiceHelper.save(dmMainDyns);
        }
    }



    public static void replaceEpdmToDwBySelfCk(DynamicObject[] datamodelDyns){
        // Each number is rewritten in place by EPDMConstant.replaceEpdmToDw. Nothing is saved
        // here; callers save the array.
        for (DynamicObject e : datamodelDyns) {
            e.set("number", EPDMConstant.replaceEpdmToDw(e.getString("number")));
        }
    }

    /**
     * 创建集成也得数据库链接
     * @param linkNumber
     * @return
     */
    public static Optional<String> createDBLinkByClickHouse(String linkNumber) {
        try {
            String message = ResManager.loadKDString("请先到“EPM数据管理->连接配置”菜单中配置编码为%s，连接类型为“KD_ClickHouse”的连接。", "MainModelCreateServiceHelper_5", "epm-epml-business");
            // A message is returned both when the link was just inserted from the script and when
            // an existing link has no server_ip. An empty result means the link has an IP, or an
            // error occurred, which is only logged.
            DynamicObject link = EPDMConstant.getLink(linkNumber, false, true);
            if (null == link) {
                // A missing link is created by running the bundled script on the EIP route, after
                // which the user still has to complete the configuration.
                String fileFormat = "datamodel/epdm/preinsdata/kd_1.5.002_epdm_isc_database_link_20250110.sql";
                String sql = ESUtils.getResourceFileAsString(fileFormat);
                DB.execute(EPDMConstant.EIP_DB_ROUTE, sql);
                log.info("createDBLinkByClickHouse success:" + sql);
                return Optional.of(String.format(message, linkNumber));
            }else {
                String ip = link.getString("server_ip");
                if (StringUtils.isEmpty(ip)) {
                    return Optional.of(String.format(message, linkNumber));
                }
            }
        }catch (Exception e){
            log.error("createDBLinkByClickHouse error", e);
        }
        return Optional.empty();
    }

    public static boolean exists(String number){
        QFilter filter = new QFilter("number", "=",number);
        // Matches the number exactly against the data model form only.
        return QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(), new QFilter[]{filter});
    }

    public static DynamicObject getDataModel(String number) {
        QFilter filter = new QFilter("number", "=",number);
        // Only the id is queried first; the full object is then loaded by that id. The method
        // returns null when no model has this number.
        DynamicObject dy = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.id.s(), new QFilter[]{filter});
        if (null != dy && null != dy.get(EpdmDatamodelEnum.id.s())) {
            return BusinessDataServiceHelper.loadSingle(dy.get(EpdmDatamodelEnum.id.s()), EpdmDatamodelEnum.getFormId());
        }
        return null;
    }

    /**
     * 来自视图引入
     */
    public static Map<String, Object> fillViewInfo(String number, Object name, Long catalog, String remark, String sql, String sqlTag,
        DynamicObjectCollection entries) {
        // View models get a null table name and the view columns as details.
        Map<String, Object> viewInfos = new HashMap<>(16);
        fillCommonInfo(viewInfos, number, name,
                null, catalog, remark,
                ResourceTypeEnum.DataView.getNumber());
        viewInfos.put("details",  buildViewDetails(entries));
        return viewInfos;
    }

    private static List<Map<String, Object>> buildViewDetails(DynamicObjectCollection entries) {
        List<Map<String, Object>> details = new ArrayList<>(16);
        for (DynamicObject col : entries) {
            Map<String, Object> column = new HashMap<>(16);
            column.put("field", col.get("field"));
            // The column label fills showfields, remark and content, and every view column gets
            // preset label "1".
            column.put("showfields", col.get("label"));
            column.put("remark", col.get("label"));
            column.put("content", col.get("label"));
            column.put("datatype", col.get("data_type"));
            column.put("label", "1");
            // The boolean flags become "Y" or "N", the format the preset rows store.
            column.put("required", col.getBoolean("is_required") ? "Y" : "N");
            column.put("isprimary", col.getBoolean("is_primary_key") ? "Y" : "N");
            details.add(column);
        }
        return details;
    }

    /**
     * 来自表引入
     */
    public static Map<String, Object> fillTableInfo(String number, Object name, String tableName, Long catalog, String remark,
        DynamicObjectCollection entries) {
        // Same header as the JSON overload; only the conversion of the columns differs.
        Map<String, Object> tableInfos = new HashMap<>(16);
        fillCommonInfo(tableInfos, number, name,
                tableName, catalog, remark,
            ResourceTypeEnum.DataTable.getNumber());
        tableInfos.put("details", createComCols(entries));
        return tableInfos;
    }

    public static Map<String, Object> fillTableInfo(String number, Object name, String tableName, Long catalog, String remark,
        JSONArray jsonArray) {
        Map<String, Object> tableInfos = new HashMap<>(16);
        fillCommonInfo(tableInfos, number, name,
            tableName, catalog, remark,
            ResourceTypeEnum.DataTable.getNumber());
        tableInfos.put("details", createComCols(jsonArray));
        return tableInfos;
    }


    private static void fillCommonInfo(Map<String, Object> tableInfos, String number, Object name, String tableName, Long catalog, String remark, String type) {
        // biz and appid both get the EPDM app id. expire is Integer.MAX_VALUE, security 0, version
        // "V01" and status "2" for every model these builders create.
        String appNum = AppTypeEnum.EPDM.getAppId();
        tableInfos.put("number", number);
        tableInfos.put("name",  name);
        tableInfos.put("table", tableName);
        tableInfos.put("type", type);
        tableInfos.put("catalog", catalog);
        //默认应用EPDM域
        tableInfos.put("biz", appNum);
        tableInfos.put("remark", remark);
        tableInfos.put("appid", appNum);
        tableInfos.put("expire", Integer.MAX_VALUE);
        tableInfos.put("security", 0);
        tableInfos.put("version", "V01");
        //默认数据为自定义状态
        tableInfos.put("status", "2");
    }

    /**
     * 创建资源字段
     * @param isprimary 主键
     * @param label 取值2表示客户主键 3 其他
     * @return
     */
    public static Map<String, Object> createComCols(String field, String content, String datatype, boolean required,
        boolean isprimary, String label, String type, int datalen) {
        Map<String, Object> column = new HashMap<>(16);
        //单据系统字段是截取后的都是小写
        column.put("field", StringUtils.isEmpty(field) ? "" : field.trim().toLowerCase(Locale.ROOT));
        column.put("content", content);
        //数据库类型在system中表示是varchar
        if ("string".equalsIgnoreCase(datatype)) {
            datatype = "varchar";
        }
        column.put("datatype", datatype);
        column.put("label", label);
        column.put("showfields", content);
        column.put("required", required ? "Y" : "N");
        column.put("isprimary", isprimary ? "Y" : "N");
        column.put("type", type);
        column.put("remark", content);
        // datalen is stored only when the data type, after the conversion above, equals the
        // database type of BizModelErDataTypeEnum.STRING. For every other type the column map has
        // no datalen.
        if(BizModelErDataTypeEnum.STRING.getDbFieldDateTypeNumber().equals(datatype)){
            column.put("datalen", datalen);
        }
        return column;
    }

    public static List<Map<String, Object>> createComCols(Collection entries) {
        List<Map<String, Object>> details = new ArrayList<>(16);
        for (Object col : entries) {
            Map<String, Object> map;
            // DynamicObject entries are converted, and ispreset is copied only when the entity
            // type declares that property. Map entries are used as they are, and anything else,
            // including null, is skipped.
            if (col instanceof DynamicObject) {
                DynamicObject _col = (DynamicObject)col;
                map = createComCols(_col);
                if (_col.getDynamicObjectType().getProperties().containsKey(EpdmDmPresetEnum.ispreset.s())) {
                    map.put(EpdmDmPresetEnum.ispreset.s(), _col.get(EpdmDmPresetEnum.ispreset.s()));
                }
            } else if (col instanceof Map) {
                // The map is added as the same instance, not a copy, so later changes to details
                // also change the caller's map.
                map = (Map<String, Object>)col;
            } else {
                continue;
            }
            details.add(map);
        }
        return details;
    }

    /**
     * 从iscC转数据
     */
    public static List<Map<String, Object>> createComCols(JSONArray jsonArray) {
        List<Map<String, Object>> details = new ArrayList<>(16);
        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject)object;
            int defaultLength = 0;
            // The integration data type is first translated to an EPDM type before the length is
            // chosen.
            String dataType = DataModelFieldDataTypeEnum.iscxToEpdmType(jsonObject.getString("data_type"));
            // Only varchar gets a default length of 200. Others pass 0, which createComCols stores
            // only if the type matches the STRING database type.
            if ("varchar".equals(dataType)) {
                defaultLength = 200;
            }
            // A missing is_required or is_primary_key counts as false, and every column gets label
            // "3" and type "Other".
            details.add(createComCols(jsonObject.getString("field"), jsonObject.getString("label"), dataType,
                jsonObject.getBoolean("is_required")== null? false:jsonObject.getBoolean("is_required"),
                jsonObject.getBoolean("is_primary_key") == null ? false :jsonObject.getBoolean("is_primary_key"), "3", "Other",
                defaultLength));
        }
        return details;
    }

    public static Map<String, Object> createComCols(DynamicObject col) {
        // Reads each preset column by its enum key and passes it through the same field-name and
        // type normalization as the other overloads.
        return createComCols(col.getString(EpdmDmPresetEnum.field.s()), col.getString(EpdmDmPresetEnum.content.s()), col.getString(EpdmDmPresetEnum.datatype.s()),
            col.getBoolean(EpdmDmPresetEnum.required.s()), col.getBoolean(EpdmDmPresetEnum.isprimary.s()), col.getString(EpdmDmPresetEnum.label.s()),
            col.getString(EpdmDmPresetEnum.type.s()), col.getInt(EpdmDmPresetEnum.datalen.s()));
    }

    /**
     * 增量同步实体数据
     */
    public static void iscReverse (boolean isAdd, String tableName, Object name, DynamicObject catalog, String remark, Collection<DynamicObject> entries, Long customResId, boolean tableexists, String sourceAppKey, Long mainId) {
        // Defaults the resource type to the data table type name.
        iscReverse(isAdd, tableName, name, catalog, ResourceTypeEnum.DataTable.getName(), remark, entries, customResId, tableexists, sourceAppKey, mainId);
    }
    public static void iscReverse (boolean isAdd, String tableName, Object name, DynamicObject catalog, String resType,
            String remark, Collection<DynamicObject> entries, Long customResId, boolean tableexists, String sourceAppKey, Long mainId) {
        // Passes a null link, which makes the number get the route suffix.
        iscReverse(isAdd, tableName, name, catalog, resType, remark, entries, customResId, tableexists, sourceAppKey, mainId, null);
    }
    public static void iscReverse (boolean isAdd, String tableName, Object name, DynamicObject catalog, String resType,
        String remark, Collection<DynamicObject> entries, Long customResId, boolean tableexists, String sourceAppKey, Long mainId, DynamicObject databaselink) {
        String iscnumber = tableName;
        //区分集成平台创建的模型与本地的  添加的后缀是数据库链接的route
        if (null == databaselink) {
            iscnumber = tableName + getTableNameSuffix();
        }else {
            if ("self".equalsIgnoreCase(databaselink.getString("database_type"))) {
                iscnumber = tableName + getTableNameSuffix();
            }
        }
        // For updates, the stored resource number replaces the computed one, so an existing model
        // keeps its number even if the route changed.
        if (!isAdd && IDUtils.isNotNull(mainId)) {
            //查询资源表number
            DynamicObject datamode = QueryServiceHelper.queryOne("epdm_dm",
                    "number", new QFilter("id", "=", mainId).toArray());
            if (null != datamode) {
                iscnumber = datamode.getString("number");
            }
        }

        String number = iscnumber;
        String type = ResourceTypeEnum.get(resType).getNumber();
        Map<String, Object> params = new HashMap<>(1);
        params.put("source_app", sourceAppKey);
        // The details are collected for every path, even though only the create and update branch
        // uses them.
        Map<String, Object> details = ResEditorUtil.collectResourceDetails(null, number, D.s(name), entries);
        //当从外部引入表时候，由于表字段和isc平台模型字段有差异，需要使用函数会更新isc模型
        if (tableexists) {
            if (databaselink == null) {
                //集成云引入
                databaselink = EPDMConstant.getSelfLink(false);
            }
            // Falls back to 0 when the self-link lookup also returns null.
            Long dbLink = null != databaselink ? databaselink.getLong("id") : 0L;
            // catalog must not be null here, because its id is read directly.
            List<Map<String, Object>> res = IscxService.buildTableModel(dbLink, Collections.singletonList(number), catalog.getLong("id"));
            // A null or empty result, an empty first map, or a first map without a usable id
            // counts as failure and aborts with an exception.
            if (CollectionUtils.isEmpty(res) || MapUtils.isEmpty(res.get(0)) || IDUtils.isNull(IDUtils.toLong(res.get(0).get("id")))) {
                log.error("iscReverse error:" + res);
                String message = ResManager.loadKDString("保存失败：更新集成云模型失败。", "DatamodelMainTableFromPlugin_9", "epm-epml-formplugin");
                throw new KDBizException(message);
            }
            //更新资源表目录
            ResEditorUtil.updateResource(mainId, catalog);
        }else {
            TXUtils.requiresNew(tx->{
                if (isAdd) {
                    params.put("customResId", customResId);
                    // name must actually be a Map<String,String> here; the cast is unchecked.
                    ResEditorUtil.createResourceWithParam(type, number, (Map<String, String>)name, remark, catalog, details, params);
                }else {
                    //存在同一名字 更新
                    ResEditorUtil.updateResource(mainId, number, (Map<String, String>)name, remark, catalog, details);
                }
            });
        }
        //无论如何 更新集成云配置
        updateIscAclTable(iscnumber);
        // Only updates re-sync the integration metadata.
        if (!isAdd) {
            IscxService.syncIscMetaData(iscnumber);
        }
    }

    /**
     * 更新集成云的t_isc_table_acl
     * @param iscnumber 模型编码
     */
    public static void updateIscAclTable(String iscnumber) {
        String iscAclTable = "t_isc_table_acl";
        //iscnumber全部大写
        iscnumber = iscnumber.toUpperCase();
        // Does nothing when the ACL table does not exist on the ISCB route.
        if (!DB.exitsTable(EPDMConstant.ISCB_ROUTE, iscAclTable)) {
            return;
        }
        String sqlCount = "select count(*) as c1 from " + iscAclTable + " where ftable_name = ?";
        // Takes C1 from the first row, or 0 when the query returns no rows.
        int count = DB.query(EPDMConstant.ISCB_ROUTE, sqlCount, new Object[]{iscnumber}, rs -> {
            while (rs.next()){
                if (rs.getInt("C1") > -1) {
                    return rs.getInt("C1");
                }
            }
            return 0;
        });
        // An existing row stops the insert, so repeated calls with the same name add no further
        // rows.
        if (count > 0) {
            return;
        }
        List<String> fieldList = Lists.newArrayList("fid", "ftable_name", "foperations", "fbiz_domain", "fcreated_time");
        int size = fieldList.size();
        StringBuilder fieldsInx = new StringBuilder();
        StringBuilder fields = new StringBuilder();
        // Builds matching column and placeholder lists; for the five fields this gives
        // "fid,ftable_name,foperations,fbiz_domain,fcreated_time" and "?,?,?,?,?".
        for (int i = 0; i < size; i++) {
            String commaCont = i == size - 1 ? "": ",";
            fieldsInx.append("?").append(commaCont);
            fields.append(fieldList.get(i)).append(commaCont);
        }
        String insertSql = "insert into " + iscAclTable + "(" + fields + ") values(" + fieldsInx + ")";
        // The value order must match fieldList: a new id, the table name, the granted operations,
        // the domain "epm" and the current time.
        Object[] valueObject = new Object[]{ID.genLongId(), iscnumber, "SELECT,INSERT,UPDATE,DELETE", "epm", new Date()};
        try {
            // The insert runs in its own new transaction, and the cache reset follows only if the
            // insert succeeds. A failure in either step is only logged.
            TXUtils.requiresNew(tx -> {
                DB.execute(EPDMConstant.ISCB_ROUTE, insertSql, valueObject);
            });
            //清除缓存
            DispatchServiceHelper.invokeBizService("isc", "iscb",
                    "IscHubService", "resetAppParamCache");
        }catch (Exception ex){
            log.error("updateIscAclTable error: ", ex);
        }
    }

    /**
     * 获取表名以@route模式
     * @return
     */
    public static String getTableNameSuffix() {
        // Uses the current DB route key, so route key "r1" gives "@r1"; iscReverse appends this to
        // table names.
        return "@" + EPDMConstant.getDBRoute().getRouteKey();
    }

    /**
     * 删除数据模型
     * 资源表结构
     */
    public static void deleteDataModel(Collection<Long> resMainIds) {
        // A null or empty id collection returns at once without any query.
        if(CollectionUtils.isEmpty(resMainIds)){
            return;
        }
        // Resource ids are mapped to their main model ids. Presets and models are deleted by those
        // ids and the resource models last, all in one TXUtils.required block.
        Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(resMainIds);
        TXUtils.required(tx->{
            //先删除预置字段
            DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(), new QFilter(EpdmDmPresetEnum.mainmodel.s(), "in", idMap.values()).toArray());
            //再删除数据模型
            DeleteServiceHelper.delete(EpdmDatamodelEnum.getFormId(), new QFilter(EpdmDatamodelEnum.id.s(), "in", idMap.values()).toArray());
            //再删除资源模型
            ResEditorUtil.deleteTableModel(resMainIds);
        });
    }

    public static void updateDmPresetDataModelId(Long mainModelId, Long resMainId) {
        String select = EpdmDmPresetEnum.id + "," + EpdmDmPresetEnum.datamodel + "," + EpdmDmPresetEnum.mainmodel;
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", mainModelId);
        // Loads every preset of the model, points each one's datamodel at resMainId and saves
        // them. The model record itself is not changed.
        DynamicObject[] dys = BusinessDataServiceHelper.load(EpdmDmPresetEnum.getFormId(), select, new QFilter[] {filter});
        for (DynamicObject e : dys) {
            e.set(EpdmDmPresetEnum.datamodel.name(), resMainId);
        }
        SaveServiceHelper.save(dys);
    }

    /**
     * 重名更新模型名字
     * @param mainModelId
     * @param name 名字名字支持多语言
     * @param catalog
     */
    public static void updateModel(Long mainModelId, Object name, Long catalog){
        // Only the name, which may be multilingual, and the catalog id change. Presets are left
        // untouched.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(mainModelId,
                EpdmDatamodelEnum.getFormId());
        dyn.set(EpdmDatamodelEnum.name.s(), name);
        dyn.set(EpdmDatamodelEnum.catalog.s(), catalog);
        SaveServiceHelper.save(new DynamicObject[]{dyn});
    }

    /**
     * 重名更新字段
     * @param mainModelId
     * @param name 名字名字支持多语言
     * @param table
     * @param catalog
     * @param remark
     * @param entries
     */
    public static void updateModel(Long mainModelId, Object name, String table, DynamicObject catalog, String remark, Collection entries, Long resMainId) {
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(mainModelId,
            EpdmDatamodelEnum.getFormId());
        dyn.set(EpdmDatamodelEnum.name.s(), name);
        // table may be null, as updateEntityModel passes null here.
        dyn.set(EpdmDatamodelEnum.table.s(), table);
        // catalog must not be null, because its primary key is read directly.
        dyn.set(EpdmDatamodelEnum.catalog.s(), catalog.getPkValue());
        dyn.set(EpdmDatamodelEnum.remark.s(), remark);
        if(CollectionUtils.isNotEmpty(entries)){
            // Rows are built before the delete, so fields whose names already have stored presets
            // keep those ids. All old presets of the model are then deleted and the new rows
            // saved, and the header is saved last. No TXUtils block wraps these steps.
            DynamicObject[] dyFields = buildPresetDyn(mainModelId, resMainId, createComCols(entries));
            DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(), new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", mainModelId)});
            SaveServiceHelper.save(dyFields);
        }
        SaveServiceHelper.save(new DynamicObject[]{dyn});
    }

    public static void updateEntityModel(Long mainModelId, Object name, DynamicObject catalog, String remark,
            Map<String, Object> details, Long resMainId) {
        // The entity field tree is flattened with fresh ids and dotted names before the shared
        // update path; the table name is passed as null.
        List<Map<String, Object>> fields = coverEntityFields(null, (List<Map<String, Object>>)details.get("fields"));
        updateModel(mainModelId, name,null, catalog, remark, fields, resMainId);
    }

    public static void updateView(Long mainModelId, Long resMainId, Object name, DynamicObject catalog, String remark,
            DynamicObjectCollection entries) {
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(mainModelId,
            EpdmDatamodelEnum.getFormId());
        dyn.set(EpdmDatamodelEnum.name.s(), name);
        dyn.set(EpdmDatamodelEnum.catalog.s(), catalog.getPkValue());
        dyn.set(EpdmDatamodelEnum.remark.s(), remark);
        // Same replace pattern as updateModel, using view column maps; the table name of a view
        // model is left unchanged.
        if(CollectionUtils.isNotEmpty(entries)){
            DynamicObject[] dyFields = buildPresetDyn(mainModelId, resMainId, buildViewDetails(entries));
            DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(), new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", mainModelId)});
            SaveServiceHelper.save(dyFields);
        }
        SaveServiceHelper.save(new DynamicObject[]{dyn});
    }

    /**
     * 为第一个主键字段创建主键，并按索引名（或唯一标识）分组创建索引
     */
    public static void createIndex(DDLWrapper ddlWrapper, DynamicObjectCollection dynamicObjects, String table, AbsDataSource ds) {
        // Stops at the first field flagged isprimary, so only that one column is passed to
        // createPk, in its own new transaction.
        TXUtils.requiresNew(tx->{
            for (DynamicObject dy : dynamicObjects) {
                if (EpdmDmPresetEnum.isprimary.getBoolean(dy)) {
                    ddlWrapper.createPk(ds, table, EpdmDmPresetEnum.field.getString(dy));
                    break;
                }
            }
        });

        //未指定索引名的唯一字段归入默认的PK组
        Map<String, List<DynamicObject>> idxFields = new HashMap<>(8);
        String defPkKey = "PK";
        idxFields.put(defPkKey, new ArrayList<>());
        // Example: fields a and b with idxname "ix1", plus c with no idxname but unique, give
        // groups ix1=[a,b] and PK=[c]. A field with no idxname that is not unique joins no group.
        for (DynamicObject dy : dynamicObjects) {
            String key = EpdmDmPresetEnum.idxname.getString(dy);
            if (StringUtils.isEmpty(key)) {
                if (EpdmDmPresetEnum.isunique.getBoolean(dy)) {
                    idxFields.get(defPkKey).add(dy);
                }
                continue;
            }
            if (!idxFields.containsKey(key)) {
                idxFields.put(key, new ArrayList<>());
            }
            idxFields.get(key).add(dy);
        }

        // The PK entry is always present, so groups without fields, including an unused PK group,
        // are skipped inside.
        if (!idxFields.isEmpty()) {
            TXUtils.requiresNew(tx->{
                //创建索引
                idxFields.forEach((name,fields)->{
                    if(null != fields && !fields.isEmpty()) {
                        // The last argument to createIndex is false only for the "PK" group and
                        // true for every named group.
                        String createSql = ddlWrapper.createIndex(ds, table, fields, name, !defPkKey.equals(name));
                        log.info("Exec Success:" + createSql);
                    }
                });
            });
        }
    }

    public static Map<String, Long> queryPresetFieldIdMap(Long modelId) {
        DynamicObjectCollection list = QueryServiceHelper.query(
                EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.id.s() + "," + EpdmDmPresetEnum.field.s(),
                new QFilter[] {new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", modelId)});
        // Duplicate field names keep the first id returned, and a model with no presets gives an
        // empty map.
        return list.stream().collect(
            Collectors.toMap((e) ->e.getString(EpdmDmPresetEnum.field.s()),
                    (e) -> e.getLong(EpdmDmPresetEnum.id.s()), (k1, k2)->k1));
    }

    /**
     * datamodel里面tableexist是true选择连接，选择数据模型，点击保存修复datamodel_id和mainmodel_id
     */
    public static void updateDmPresetDataByCk(DynamicObject mainModeDyn, Long resMainId, String linkNumber){
        Long mainModelId = EpdmDatamodelEnum.id.getLong(mainModeDyn);
        //如果已有preset做判断，如果已经存在则更新，不存在就增加
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", mainModelId);
        DynamicObject[] dys = BusinessDataServiceHelper.load(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[] {filter});
        // The first preset's datamodel reference decides the outcome. With no presets or no
        // reference, sameResMainId is true and nothing is saved.
        DynamicObject datamodelDyn = ArrayUtils.isNotEmpty(dys) ? dys[0].getDynamicObject(EpdmDmPresetEnum.datamodel.name()) : null;
        boolean sameResMainId =  null != datamodelDyn ? Objects.equals(resMainId, datamodelDyn.getPkValue()) : true;
        List<DynamicObject> newDyns = new ArrayList<>(null != dys ? dys.length : 0);
        // When the presets point at a different resource, each one is cloned and the clone's
        // datamodel_id and mainmodel_id are both set to resMainId. The loaded originals are not
        // modified.
        if(!sameResMainId) {
            DynamicObject newDyn = null;
            CloneUtils cloneUtil = new CloneUtils(true, true);
            for (DynamicObject e : dys) {
                newDyn = (DynamicObject)cloneUtil.clone(e.getDataEntityType(), e);
                newDyn.set("datamodel_id", resMainId);
                newDyn.set("mainmodel_id", resMainId);
                newDyns.add(newDyn);
            }
        }
        //更新资源主表
        if(CollectionUtils.isNotEmpty(newDyns)) {
            //复制数据模型
            //1、此时本地没有则新建并取数据表名字作为数据模型的number
            //2、如果数据模型number存在则绑定链接加数据模型拼接
            if(!QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(), resMainId)) {

                CloneUtils cloneUtil = new CloneUtils(true, true);
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(mainModelId,
                    EpdmDatamodelEnum.getFormId());
                DynamicObject newMainModelDyn = (DynamicObject)cloneUtil.clone(dyn.getDataEntityType(), dyn);
                StringJoiner numberJoner = new StringJoiner("_");
                numberJoner.add(newMainModelDyn.getString(EpdmDatamodelEnum.table.s())).add(linkNumber);
                boolean existNumber = QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(),
                    new QFilter(EpdmDatamodelEnum.number.s(), "=", numberJoner.toString()).toArray());
                String number = existNumber ? numberJoner.add(ID.genStringId()).toString() : numberJoner.toString();
                newMainModelDyn.set(EpdmDatamodelEnum.id.s(), resMainId);
                newMainModelDyn.set(EpdmDatamodelEnum.number.s(), number);
                newMainModelDyn.set(EpdmDatamodelEnum.type.s(), ResourceTypeEnum.DataEntity.getNumber());
                newMainModelDyn.set(EpdmDatamodelEnum.tableexists.name(), true);
                newMainModelDyn.set(EpdmDatamodelEnum.databaselink.s(), linkNumber);
                newMainModelDyn.set(EpdmDatamodelEnum.creater.s(), RequestContext.get().getCurrUserId());
                newMainModelDyn.set(EpdmDatamodelEnum.modifier.s(), RequestContext.get().getCurrUserId());
                newMainModelDyn.set(EpdmDatamodelEnum.createtime.s(), new Date());
                newMainModelDyn.set(EpdmDatamodelEnum.modifytime.s(), new Date());
                SaveServiceHelper.save(new DynamicObject[]{newMainModelDyn});
            }
            // The cloned presets are saved after the model they now reference.
            SaveServiceHelper.save(newDyns.toArray(new DynamicObject[newDyns.size()]));
        }
    }

    /**
     * 在指定的库和数据表上创建索引
     *
     * @param linkNumber
     * @param dbRoute
     * @param cols
     * @return
     */
    public static String createIndexOnly(long modelId, String linkNumber, String dbRoute, List<String> cols){
        // A null or empty column list is refused before any lookup.
        if(cols == null || cols.isEmpty()) {
            throw new KDBizException(
                ResManager.loadKDString("字段参数不能为空。", "MainModelFieldServiceHelper_1", "epm-epml-business"));
        }

        QFilter filter = new QFilter(EpdmDatamodelEnum.id.s(), "=", modelId);
        DynamicObject dmObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
            EpdmDatamodelEnum.get().selectFields(), new QFilter[] {filter});

        if(dmObject == null) {
            throw new KDBizException(
                ResManager.loadKDString("数据模型不存在。",
                    "DataModelServiceHelper_1", "epm-epml-business"));
        }
        String table = EpdmDatamodelEnum.table.getString(dmObject);
        // Only the part before the last @ is kept, so "t_orders@r1" becomes "t_orders"; an @ at
        // index 0 is kept.
        int pos = table.lastIndexOf("@");
        if(pos > 0) {
            table = table.substring(0, pos);
        }
        AbsDataSource ds = EpbsDataSourceFactory.getDataSource(linkNumber, dbRoute, true);

        if (null == ds) {
            String message = ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelFieldServiceHelper_4", "epm-epml-business");
            throw new KDBizException(String.format(message, linkNumber, dbRoute));
        }

        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        if (!ddlWrapper.tableExists(ds, table)) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("数据表%s不存在或者已经被删除。", "MainModelFieldServiceHelper_5",
                    "epm-epml-business"), table));
        }

        //检查字段存定义
        List<String> columns = DbMetaDataUtils.columnList(ds, table);
        filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId);
        DynamicObjectCollection fieldObjects = QueryServiceHelper.query(
                EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[] {filter});
        Map<String, DynamicObject> fieldMap = new HashMap<>(fieldObjects.size());
        // If two presets share a field name, the later one overwrites the earlier one in the map.
        for(DynamicObject dy : fieldObjects) {
            fieldMap.put(EpdmDmPresetEnum.field.getString(dy), dy);
        }
        List<DynamicObject> fields = new ArrayList<>(cols.size());
        StringBuilder name = new StringBuilder();
        // The index name is the table name without its first two characters, then "_", then the
        // second character of each column. Table "t_orders" with columns "fid" and "fname" gives
        // "orders_in", and a one-character column throws StringIndexOutOfBoundsException.
        name.append(table.substring(2));
        name.append("_");
        for(String col : cols) {
            if(!QFilterUtil.contains(columns, col)) {
                String message = ResManager.loadKDString("字段“%1$s”在数据表“%2$s”中不存在。", "MainModelCreateServiceHelper_6", "epm-epml-business");
                throw new KDBizException(String.format(message, col, table));
            }
            if (fieldMap.containsKey(col)) {
                fields.add(fieldMap.get(col));
                name.append(col.charAt(1));
            } else {
                String message = ResManager.loadKDString("字段“%1$s”在数据表“%2$s”中不存在。", "MainModelCreateServiceHelper_6", "epm-epml-business");
                throw new KDBizException(String.format(message, col, table));
            }
        }

        String finalTable = table;
        TXUtils.requiresNew(tx->{
            // Built in a new transaction with true as the last argument, the same value
            // createIndex passes for named groups.
            String createSql = ddlWrapper.createIndex(ds, finalTable, fields, name.toString(), true);
            log.info("Exec Success:" + createSql);
        });

        // Returns the generated index name so callers can refer to it.
        return name.toString();
    }


    /**
     * The lookups match createTable: the data source must resolve, and customTable overrides the
     * model table.
     */
    public static int hasData(long modelId, String customTable, String linkNumber, String dbRoute) {
        AbsDataSource ds = EpbsDataSourceFactory.getDataSource(linkNumber, dbRoute, true);
        if (null == ds) {
            String message = ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelCreateServiceHelper_1", "epm-epml-business");
            throw new KDBizException(String.format(message, linkNumber, dbRoute));
        }
        if (ds.dbRoute() == null) {
            ds.setDbRoute(EPDMConstant.getDBRoute());
        }
        DynamicObject dmObject = BusinessDataServiceHelper.loadSingle(
            modelId,
            EpdmDatamodelEnum.getFormId());

        final String table;
        if(StringUtils.isEmpty(customTable)) {
            table = dmObject.getString(EpdmDatamodelEnum.table.name());
        }else {
            table = customTable;
        }

        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        // Returns 0 when the table does not exist. Otherwise it returns whatever
        // DbQueryUtils.isEmpty yields, read in a new transaction.
        if(!ddlWrapper.tableExists(ds, table)) {
            return 0;
        }
        return TXUtils.requiresNewFunc(tx->{
            return DbQueryUtils.isEmpty(ds, table, null);
        });
    }

    public static void dropTable(String table, String linkNumber, String dbRoute) {
        AbsDataSource ds = EpbsDataSourceFactory.getDataSource(linkNumber, dbRoute, true);
        if (null == ds) {
            String message = ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelCreateServiceHelper_1", "epm-epml-business");
            throw new KDBizException(String.format(message, linkNumber, dbRoute));
        }
        if (ds.dbRoute() == null) {
            ds.setDbRoute(EPDMConstant.getDBRoute());
        }
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        // The existence check and the drop each run in their own new transaction, so a missing
        // table is a no-op rather than an error.
        boolean exists = TXUtils.requiresNewFunc(tx -> {
            return ddlWrapper.tableExists(ds, table);
        });
        if(exists) {
            TXUtils.requiresNew(tx->{
                ddlWrapper.dropTable(ds, table);
            });
        }
    }

    /**
     * 仅保存数据模型的预置字段。
     */
    public static void saveDmPreset(DynamicObject dmObject, Map<String, Object> params) {
        // Unlike saveModel, no resource id is passed, so each preset's datamodel points at the
        // model itself. Stored ids are reused for matching field names. The model object is not
        // saved, and all its presets are replaced in one TXUtils.required block.
        long modelId = EpdmDatamodelEnum.id.getLong(dmObject);
        List<Map<String, Object>> details = (List<Map<String, Object>>) params.get("details");
        DynamicObject[] dyFields = buildPresetDyn(modelId, null, details);
        TXUtils.required(tx -> {
            DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(), new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId)});
            SaveServiceHelper.save(dyFields);
        });

    }
}
