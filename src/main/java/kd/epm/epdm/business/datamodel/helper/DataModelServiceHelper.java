/*
 * Reads data-model records and their field definitions through the query service and reshapes them
 * for forms, catalog trees, table checks and integration callers. Field definitions come first
 * from the preset field entity and are nested into a parent/child JSON tree by each row's pid.
 * When that entity has no rows, they are parsed from the model's details_tag JSON instead. Many
 * methods first turn a model id into a main id through DataModelPresetHelper and then query the
 * datamodel form. The tree builder loads the catalog tree first, then hangs model nodes under its
 * leaf catalogs.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;
import kd.epm.epdm.common.service.EPDMDBCommonService;
import kd.epm.epdm.common.service.EPDMDBService;

import org.jetbrains.annotations.NotNull;

public class DataModelServiceHelper {

    /**
     * Ref-entity ids of the voucher, balance and cashflow preset models; initDataModelTree leaves
     * models with these ids out of the tree through a "not in" filter.
     */
    public static final Long[] CkFilterEntity = new Long[] {DataModelPresetEnum.T_EPM_VOUCHER.getRefEntityId(), DataModelPresetEnum.T_EPM_BALANCE.getRefEntityId(), DataModelPresetEnum.T_EPM_CASHFLOW.getRefEntityId()};

    /**
     * Long numbers of the preset catalogs; isModifyCatalogPreset answers from this set alone, so
     * its contents at call time decide the result.
     */
    public static Set<String> modifyCatalogPreset = Sets.newHashSet(CataLogPresetEnum.SOURCE.getLongNumber(),
            CataLogPresetEnum.TARGET.getLongNumber(), CataLogPresetEnum.COMMON.getLongNumber(),
            CataLogPresetEnum.EPM_THEME.getLongNumber());

    private static DataModelServiceHelper dataModelServiceHelper = null;

    /**
     * Creates the shared instance on the first call and returns that same stored instance on later
     * calls.
     */
    public static DataModelServiceHelper get(){
        if(dataModelServiceHelper==null){
            dataModelServiceHelper = new DataModelServiceHelper();
        }
        return dataModelServiceHelper;
    }
    
    /**
     * 查询数据模型，兼容iscx、epm
     *
     * @param pkId
     * @return
     */
    public DynamicObject queryDataModelCompatible(@NotNull Object pkId) {
        // Tries epdm_dm first and falls back to the datamodel form only when no row matches; the
        // two sources select different fields (catalog.number and details_tag versus catalog and
        // table), so only id, number and name are present in both results.
        QFilter qFilter = new QFilter ( "id", "=", pkId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne( "epdm_dm",
                "id,number,name,catalog.number,details_tag",
                new QFilter[]{qFilter});
        if (dynamicObject == null) {
            dynamicObject  = QueryServiceHelper.queryOne( EpdmDatamodelEnum.getFormId(),
                    "id,number,name,catalog,table",
                    new QFilter[]{qFilter});
            if (dynamicObject == null) {
                // Reached only when neither source has a row for the id.
                throw new KDBizException (ResManager.loadKDString("数据模型不存在。", "DataModelServiceHelper_1", "epm-epml-business", new Object[0]) );
            }
        }
        return dynamicObject;
    }

    /**
     * 查询数据模型
     *
     * @param pkId
     * @return
     */
    public DynamicObject queryDataModel(@NotNull Object pkId) {
        // Single-source lookup that also selects details_tag, which
        // getDataModelFields(DynamicObject) parses; a missing row always throws rather than
        // returning null.
        QFilter qFilter = new QFilter ( "id", "=", pkId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne( "epdm_dm",
                "id,number,name,catalog,catalog.number,remark,details_tag,type,modifytime",
                new QFilter[]{qFilter});
        if (dynamicObject == null) {
            throw new KDBizException (ResManager.loadKDString("数据模型不存在。", "DataModelServiceHelper_1", "epm-epml-business", new Object[0]) );
        }
        return dynamicObject;
    }
    /**
     * 根据Label映射关系，自动填充LABEL
     *
     * @param labelMapping
     * @param view
     * @param model
     * @param entryName
     * @param fieldName
     * @param labelName
     */
    public void autoFillDataModelLabel(Map<String, String> labelMapping, IFormView view, IDataModel model, String entryName, String fieldName, String labelName) {
        // 填充LABEL

        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
        // Rows whose field value has no entry in the mapping keep their current label; a duplicate
        // field value gets the same label on every row.
        for (DynamicObject dy : entryEntity) {
            String fieldValue = dy.getString(fieldName);
            if(labelMapping.containsKey(fieldValue)){
                dy.set(labelName,labelMapping.get(fieldValue));
            }
        }
        // Refreshes the entry grid once, after all rows are written, so the client shows the
        // labels set on the model.
        view.updateView(entryName);
    }

    /**
     * 获取数据模型字段与LABLE的映射关系Map
     *
     * @param pkId
     * @return
     */
    public Map<String, String> getLabelMappingById(@NotNull Object pkId) {
        // Built from the top-level rows of getDataModelFields only; child fields nested under
        // "fields" are not added, and a repeated field name keeps the last label seen.
        Map<String, String> labelMapping = new HashMap<>(16);
        JSONArray fieldArray = getDataModelFields(pkId);
        if(fieldArray==null || fieldArray.isEmpty()){
            return labelMapping;
        }
        for (Object fields : fieldArray) {
            JSONObject jsonObject = (JSONObject) fields;
            labelMapping.put(jsonObject.getString("field"),jsonObject.getString("label"));
        }
        return labelMapping;
    }

    /**
     * 根据数据模型获取数据模型字段
     *
     * @param pkId
     * @return
     */
    public JSONArray getDataModelFields(@NotNull Object pkId) {
        // A null order leaves row order to the query's default.
        return getDataModelFields(pkId, null);
    }

    /**
     * 根据数据模型获取数据模型字段
     *
     * @param pkId
     * @return
     */
    public JSONArray getDataModelFields(@NotNull Object pkId, String orderBys) {
        // Matches field rows whose mainmodel or datamodel points at the given id.
        QFilter qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", pkId)
                .or(new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", pkId));
        String select = EpdmDmPresetEnum.isprimary + "," + EpdmDmPresetEnum.field
                + "," + EpdmDmPresetEnum.required + "," + EpdmDmPresetEnum.datatype
                + "," + EpdmDmPresetEnum.content + "," + EpdmDmPresetEnum.id + "," + EpdmDmPresetEnum.pid;
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), select,
                new QFilter[]{qFilter}, orderBys);
        // 没有数据从老代码取
        if(null == dynamicObjects || dynamicObjects.isEmpty()){
            // Fallback path: queryDataModel throws when the model itself is missing, otherwise the
            // fields come from its details_tag JSON.
            DynamicObject dynamicObject = queryDataModel(pkId);
            return getDataModelFields(dynamicObject);
        }

        // 从字段分录中构造字段对象
        JSONArray rows = new JSONArray(dynamicObjects.size());
        // Insertion order keeps the query's order, which the nesting pass below reuses for both
        // top-level rows and each parent's children.
        Map<Long, JSONObject> map = new LinkedHashMap<>(dynamicObjects.size());
        dynamicObjects.forEach(dy -> {
            JSONObject r = new JSONObject();
            r.put("is_primary_key", EpdmDmPresetEnum.isprimary.getBoolean(dy));
            r.put("field", EpdmDmPresetEnum.field.getString(dy));
            // fullnumber keeps the unshortened field value so a child can strip its parent's
            // prefix even after the parent's own field has been shortened.
            r.put("fullnumber", EpdmDmPresetEnum.field.getString(dy));
            r.put("is_required", EpdmDmPresetEnum.required.getBoolean(dy));
            r.put("data_type", EpdmDmPresetEnum.datatype.getString(dy));
            r.put("label", EpdmDmPresetEnum.content.getString(dy));
            // id and pid are stored as strings; row.getLong("pid") below converts the value back
            // to a Long for the map lookup.
            r.put("id", EpdmDmPresetEnum.id.getLong(dy)+"");
            r.put("pid", EpdmDmPresetEnum.pid.getLong(dy)+"");
            map.put(EpdmDmPresetEnum.id.getLong(dy), r);
        });
        // 父子结构处理
        String pFullNumber, fieldNumber, _fieldNumber;
        // The map is complete before this pass, so a child finds its parent even when the parent
        // row comes later; example: parent fullnumber "a", child field "a.b" becomes "b", and
        // grandchild "a.b.c" becomes "c" under the child's fields array.
        for (Map.Entry<Long, JSONObject> entry : map.entrySet()) {
            JSONObject row = entry.getValue();
            Long pid = row.getLong("pid");
            JSONObject parentRow = map.get(pid);
            // A row whose pid matches no row in this result, such as a root with pid 0, becomes a
            // top-level entry.
            if (null != parentRow) {
                pFullNumber = parentRow.getString("fullnumber");
                fieldNumber = row.getString("field");
                _fieldNumber = fieldNumber.replace(pFullNumber + ".", "");
                // If stripping leaves nothing, e.g. a field of exactly "a." under parent "a", the
                // original value is kept so the name is never empty.
                if (!_fieldNumber.isEmpty()) {
                    row.put("field", _fieldNumber);
                }
                JSONArray _child_fields = parentRow.getJSONArray("fields");
                if (null == _child_fields) {
                    _child_fields = new JSONArray();
                    parentRow.put("fields", _child_fields);
                }
                _child_fields.add(row);
            } else {
                rows.add(row);
            }
        }
        return rows;
    }
    
    /**
     * 获取ISC模型字段（ISC提供接口使用）
     *
     * @param pkId
     * @return
     */
    public List<Map<String,Object>> getIscModelFields(@NotNull Object pkId) {
        // Always reads the details_tag JSON of the model, not the preset field entity, and returns
        // only top-level fields with keys renamed to the preset enum names.
        DynamicObject dynamicObject = queryDataModel(pkId);
        // 构造字段对象
        JSONArray fields = getDataModelFields(dynamicObject);
        List<Map<String,Object>> rows = new ArrayList<>(8);
        if(null == fields || fields.isEmpty()){
            return rows;
        }
        int size = fields.size();
        for(int i=0;i<size;i++) {
            JSONObject obj = fields.getJSONObject(i);
            Map<String,Object> r = new HashMap<>(obj.size());
            r.put(EpdmDmPresetEnum.isprimary.s(), obj.getBoolean("is_primary_key"));
            r.put(EpdmDmPresetEnum.field.s(), obj.getString("field"));
            r.put(EpdmDmPresetEnum.required.s(), obj.getBoolean("is_required"));
            r.put(EpdmDmPresetEnum.datatype.s(), obj.getString("data_type"));
            r.put(EpdmDmPresetEnum.content.s(), obj.getString("label"));
            rows.add(r);
        }
        return rows;
    }

    /**
     * 根据模型获取主键/唯一字段
     *
     * @param model
     * @return
     */
    public String getPrimaryKeyField(@NotNull DynamicObject model) {
    	// Preset models answer "fid" without reading any fields.
    	Long id = model.getLong ( "id" );
    	if (null != DataModelPresetEnum.getDataModelPreset ( id ))
    		return "fid";
        // The scan below stops at the first field for which D.x on is_primary_key holds; until
        // then it records fallbacks, and for each kind the last matching field wins.
        JSONArray fields = getDataModelFields((Object)model.get("id"));
        String primaryKey = null;
        if(null == fields || fields.isEmpty()){
            return primaryKey;
        }
        int size = fields.size();
        String number = null;
        String createTime = null;
        String fid = null;
        for(int i=0;i<size;i++) {
            if(D.x(fields.getJSONObject(i).get("is_primary_key"))) {
                primaryKey = fields.getJSONObject(i).getString("field");
                break;
            }
            // Lower-casing with Locale.ROOT makes the matching case-insensitive, while the values
            // stored below keep their original case.
            String field = (fields.getJSONObject(i).getString("field")).toLowerCase(Locale.ROOT);
            if (field.equals("fid")) {
                fid = fields.getJSONObject(i).getString("field");
            } else if (field.equals("fnumber")) {
                number = fields.getJSONObject(i).getString("field");
            } else if (field.contains("create") && (field.contains("date") || field.contains("time"))) {
                createTime = fields.getJSONObject(i).getString("field");
            }
        }
        // Fallback order is fid, then fnumber, then the create date/time field; e.g. fields
        // FNumber and FCreateTime with no primary flag give "FNumber", and null is returned when
        // none apply.
        if(primaryKey==null) {
            primaryKey = fid;
        }
        if(primaryKey==null) {
            primaryKey = number;
        }
        if(primaryKey==null) {
            primaryKey = createTime;
        }
        return primaryKey;
    }

    /**
     * 根据比对生成的数据模型获取数据模型字段
     *
     * @param dataModel
     * @return
     */
    public JSONArray getDataModelFields(DynamicObject dataModel) {
        // Optional wrapping parentheses are removed before parsing, e.g. "({...})" becomes
        // "{...}".
        String details = dataModel.getString("details_tag");
        if (details.startsWith("(") && details.endsWith(")")) {
            details = details.substring(1, details.length() - 1);
        }
        JSONObject jsonObject = JSONObject.parseObject(details);
        // A blank tag parses to null and gives an empty array; a parsed object without a "fields"
        // key gives null from getJSONArray.
        if (null == jsonObject) {
            return new JSONArray();
        }
        return jsonObject.getJSONArray("fields");
    }
    /**
     * 获取数据表的QF
     *
     * @return
     */
    public QFilter getDataTableFilter() {
        // Restricts a query to resources whose type is the DataTable number.
        return new QFilter("type", "=", ResourceTypeEnum.DataTable.getNumber());
    }

    /**
     * 获取魔方模型的QF
     *
     * @return
     */
    public QFilter getEPMFilter() {
        // Restricts a query to rows whose source_app is "epm".
        return new QFilter("source_app", "=", "epm");
    }

    /**
     * 批量查询数据模型，按ID映射
     *
     * @return
     */
    public Map<Long, DynamicObject> queryDataModel(Collection<Long> ids) {
        // Ids with no matching row are simply absent from the result map.
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection list = QueryServiceHelper.query("epdm_dm",
                "id,number,name,catalog,remark,details_tag,type",
                new QFilter[]{qFilter});
        // Collectors.toMap throws IllegalStateException if two rows share an id.
        return list.stream().collect ( Collectors.toMap ( e -> e.getLong ( "id" ), e -> e ));
    }

    /**
     * Reads bizext and appid of the datamodel row; bizext must split into exactly three comma
     * parts, e.g. "100,x,200" gives MDModel(appid, 100, 200) with the middle part unused; any
     * other shape or a missing row returns null.
     */
    public MDModel queryDataModelBizExt(@NotNull Object pkId) {
        DynamicObject dmModelDyn = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), String.join(",",EpdmDatamodelEnum.bizext.s(),EpdmDatamodelEnum.appid.s()),
                new QFilter(EpdmDatamodelEnum.id.s(), "=", pkId).toArray());
        String bizExt = null!=dmModelDyn?dmModelDyn.getString(EpdmDatamodelEnum.bizext.s()):null;
        if(StringUtils.isNotEmpty(bizExt)){
            String[] bizExts = bizExt.split(",");
            if(null!=bizExts && bizExts.length==3){
                return new MDModel(dmModelDyn.getString(EpdmDatamodelEnum.appid.s()),IDUtils.toLong(bizExts[0]),IDUtils.toLong(bizExts[2]));
            }
        }
        return null;
    }

    /**
     * 获取数据模型ids
     * @param appid
     * @param appModelId
     * @param type
     * @return
     */
    public Collection<Long> getDataModelIdByAppModel(ResourceTypeEnum type, String appid, Long appModelId){
        // Same lookup with the single type passed as a one-element varargs array.
        return getDataModelIdByAppModel(appid, appModelId,type);
    }

    /**
     * 获取数据模型ids
     * @param appid
     * @param appModelId
     * @param types
     * @return
     */
    public Collection<Long> getDataModelIdByAppModel(String appid, Long appModelId,ResourceTypeEnum... types){
        QFilter filter;
        // One type uses "=", several use "in" over their type numbers, with duplicates collapsed
        // by the set.
        if(types.length==1){
            filter = new QFilter(EpdmDatamodelEnum.type.s(),"=",types[0].getNumber());
        }else{
            Set<String> typeNumbers = new HashSet<>(types.length);
            for(ResourceTypeEnum type : types){
                typeNumbers.add(type.getNumber());
            }
            filter = new QFilter(EpdmDatamodelEnum.type.s(),"in",typeNumbers);
        }
        if(StringUtils.isNotEmpty(appid)){
            filter.and(EpdmDatamodelEnum.appid.s(),"=",appid);
        }
        if(IDUtils.isNotNull(appModelId)){
            // Prefix match on the first bizext part, the same part queryDataModelBizExt reads as
            // the app model id; e.g. 100 matches "100,x,200" but not "1000,x,200".
            filter.and(EpdmDatamodelEnum.bizext.s(), "like",appModelId+",%");
        }
        DynamicObjectCollection list = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(),EpdmDatamodelEnum.id.s(),filter.toArray());
        // The returned collection holds the ids mapped by getDataModelResMainIdMap, not the
        // datamodel ids matched by the query.
        Map<Long, Long> resMainIds = DataModelPresetHelper.getDataModelResMainIdMap(list.stream().map(e-> e.getLong(EpdmDatamodelEnum.id.s())).collect(Collectors.toList()));

        return resMainIds.values();
    }

    public QFilter getDataModelQfilterByAppModel(ResourceTypeEnum type, String appid, Long appModelId){
        Collection<Long> dataModelIds = getDataModelIdByAppModel(type,appid, appModelId);
        // An empty id collection yields an "in" filter over no ids.
        QFilter qFilter = new QFilter("id", "in", dataModelIds);
        return qFilter;
    }

    public List<FieldInfo> getDataModelFieldInfo(@NotNull Object pkId){
        // Any failure, including the not-found exception from the fallback path, returns an empty
        // list instead of propagating.
        try {
            JSONArray jsonArray = getDataModelFields(pkId);
            List<FieldInfo> fieldInfoList = new ArrayList<>(16);
            buildFieldInfo(null,jsonArray,fieldInfoList::add);
            return fieldInfoList;
        }catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Walks the nested field JSON depth-first, passing each parent to the consumer before its
     * children, and rebuilds full dotted numbers, e.g. parent "a" with child "b" gives "a.b"; a
     * null array produces nothing.
     */
    public void buildFieldInfo(String parentNumber,JSONArray jsonArray,Consumer<FieldInfo> fieldInfoConsumer){
        if(jsonArray!=null) {
            for (Object json : jsonArray) {
                JSONObject fieldJson = (JSONObject) json;
                FieldInfo fieldInfo = new FieldInfo();
                String number = fieldJson.getString("field");
                if (parentNumber != null) {
                    number = parentNumber + "." + number;
                }
                fieldInfo.setId(fieldJson.getLong("id"));
                fieldInfo.setNumber(number);
                fieldInfo.setName(fieldJson.getString("label"));
                fieldInfo.setType(fieldJson.getString("data_type"));
                fieldInfoConsumer.accept(fieldInfo);
                JSONArray childFields = fieldJson.getJSONArray("fields");
                if (childFields != null) {
                    buildFieldInfo(number,childFields,fieldInfoConsumer);
                }
            }
        }
    }

    /**
     * 初始化数据模型树
     * @param treeView
     * @param focusNodeId
     */
    public void initDataModelTree(TreeView treeView,String focusNodeId){
        // Builds the tree without permission filtering.
        initDataModelTree(treeView,focusNodeId,false);
    }

    /**
     * 初始化数据模型树
     * @param treeView
     * @param focusNodeId
     * @param needPerm  需要权限
     */
    public void initDataModelTree(TreeView treeView,String focusNodeId, boolean needPerm){
        // 聚焦节点。
        focusNodeId = (focusNodeId == null) ? treeView.getTreeState().getFocusNodeId() : focusNodeId;
        // 查询分类。
        QFilter qFilter = new QFilter ( "long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
        // Catalogs come from iscx_catalog under the EPM root long number, ordered by priority,
        // with the focus taken from the argument or else from the tree's current state.
        DynamicTreeContext context = new DynamicTreeContext( "iscx_catalog");
        context.setSelectFields("id,number,name,parent,type,long_number");
        context.setOrderby("priority");
        context.setqFilters(qFilter.toArray());
        context.setFocusTreeId(focusNodeId);
        AbstractTreeBuilder treeBuilder = DataModelTreeBuilderHelper.buildTree(context, treeView);
        TreeNode root = treeBuilder.getRoot ();
        // 查询模型并按照分类分组。
        QFilter dataModelFilter = new QFilter("source_app", "=", "epm").and("id", "not in",CkFilterEntity);
        if (needPerm) {
            QFilter filter = DataModelPermHelper.getDataModelListPermQFilter(null);
            if(filter!=null){
                dataModelFilter.and(filter);
            }
        }
        DynamicObjectCollection dataModels = QueryServiceHelper.query("epdm_dm",
                "id,number,name,catalog,type.number",
                new QFilter[]{dataModelFilter});

        Map<Long, List<DynamicObject>> dataModelMap = groupDataModelByCatalog(dataModels);
        // The id list lets addDataModelToTree resolve preset main-model names for every queried
        // model.
        List<Long> idList = dataModels.stream().map(dataModel -> dataModel.getLong("id")).collect(Collectors.toList());
        // 将模型添加至节点。
        addDataModelToTree(root, dataModelMap,idList);
        // Cached after models are attached, so the cached tree already contains the model nodes.
        DataModelTreeBuilderHelper.cacheNode(treeView, root);
    }

    /**
     * 将数据模型添加至树节点。
     *
     * @param root
     * @param dataModelMap
     * @param idList
     */
    private void addDataModelToTree(TreeNode root, Map<Long, List<DynamicObject>> dataModelMap,List<Long> idList) {
        // Breadth-first pass collects leaf catalogs only; models whose catalog has sub-catalogs,
        // or whose catalog is not in the tree, get no node.
        if (root == null) {
            return;
        }
        Queue<TreeNode> childrenNode = new LinkedList<>();
        // 先查找到所有叶子节点，以便于后续使用节点添加模型
        Queue<TreeNode> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            List<TreeNode> children = node.getChildren();
            // 叶子节点，以便于后续使用节点添加模型
            if (CollectionUtils.isEmpty(children)) {
                childrenNode.add(node);
            } else {
                for (TreeNode child : node.getChildren()) {
                    queue.add(child);
                }
            }
        }


        // 使用预置主模型名称
        Map<Long, Long> dataModelToMain = DataModelPresetHelper.getDataModelMainIdMap(idList);
        Map<Long, String> dataModelNames = DataModelPresetHelper.getDataModelNameMap(dataModelToMain);
        for (TreeNode node : childrenNode) {
            // Leaf node ids are strings, converted here to compare with the catalog ids used as
            // map keys.
            Long nodeId = D.l ( node.getId () );
            if (!dataModelMap.containsKey(nodeId)) {
                continue;
            }
            List<DynamicObject> dataModels = dataModelMap.get ( nodeId );
            for (DynamicObject dataModel : dataModels) {
                Long dataModelId = dataModel.getLong("id");
                String dataModelName = dataModel.getString("name");
                if (dataModelNames != null && dataModelNames.containsKey(dataModelId)) {
                    dataModelName = dataModelNames.get(dataModelId);
                }
                // Each model node is parented to its catalog node, uses the model id as node id,
                // its number as long number and type.number as type.
                TreeNode dataModelNode = new TreeNode(node.getId(), D.s ( dataModelId ), dataModelName);
                dataModelNode.setLongNumber(dataModel.getString ( "number" ));
                dataModelNode.setType(dataModel.getString ( "type.number" ));
                node.addChild(dataModelNode);
            }
        }
    }





    /**
     * 将数据模型按照分类分组。
     *
     * @param dataModels
     * @return
     */
    private Map<Long, List<DynamicObject>> groupDataModelByCatalog(DynamicObjectCollection dataModels) {
        // Keeps query order within each catalog's list; a model with no catalog is grouped under
        // the key its getLong returns.
        Map<Long, List<DynamicObject>> dataModelMap = new HashMap<> ( 16 );
        for (DynamicObject dataModel : dataModels) {
            Long catalog = dataModel.getLong ( "catalog" );
            if (dataModelMap.containsKey ( catalog )) {
                dataModelMap.get ( catalog ).add ( dataModel );
            } else {
                dataModelMap.put ( catalog, CollectionUtils.newArrayList ( dataModel ) );
            }
        }
        return dataModelMap;
    }

    /**
     * 判断预置分类是否修改
     * @param longNumber
     * @return
     */
    public boolean isModifyCatalogPreset(String longNumber){
        // Compares by exact long number against the preset set.
        return modifyCatalogPreset.contains(longNumber);
    }

    /**
     * Returns the catalog's priority, or 999 when the id is null or no catalog row matches.
     */
    public int getCatalogPriority(Long catalogId){
        DynamicObject catalog = null;
        if(IDUtils.isNotNull(catalogId)) {
            catalog = QueryServiceHelper.queryOne("iscx_catalog",
                    "id,name,priority",
                    new QFilter("id", "=", catalogId).toArray());
        }
        return null!=catalog?catalog.getInt("priority"):999;
    }

    /**
     * 校验分类重名
     * @param catalogId
     * @param parentId
     * @param name
     * @return
     */
    public boolean checkCatalogName(Long catalogId,Long parentId,String name){
        // Names must be unique among siblings under the same parent; when an existing catalog is
        // edited its own id is excluded, so keeping its name passes.
        QFilter filter = new QFilter("parent","=",parentId);
        filter.and("name","=",name);
        if(IDUtils.isNotNull(catalogId)) {
            filter.and("id","!=",catalogId);
        }
        // Returns true or throws; it never returns false.
        boolean exists = QueryServiceHelper.exists("iscx_catalog", filter.toArray());
        if(exists){
            throw new KDBizException (ResManager.loadKDString("已存在相同名称的目录", "DataModelServiceHelper_2", "epm-epml-business", new Object[0]) );
        }
        return true;
    }

    public String queryDataModelTableName(@NotNull Object pkId){
        String table = null;
        // pkId must be a Long for this cast; with no main id, or a null main id, the method
        // returns null without querying.
        Map<Long, Long> dmMainIds = DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList((Long) pkId));
        Long dmMainId = dmMainIds.get(pkId);
        if(IDUtils.isNotNull(dmMainId)) {
            DynamicObject dyn = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                    EpdmDatamodelEnum.table.s(),
                    new QFilter(EpdmDatamodelEnum.id.s(), "=", dmMainId).toArray());
            table = EpdmDatamodelEnum.table.getString(dyn);
        }
        return table;
    }

    public boolean checkTableExist(Long datamodelId){
        // Checks in order: the model's table-exist flag, the physical table, then each top-level
        // field column; every failure throws, so a normal return is always true.
        Map<Long, Boolean> dataModelTableExist = DataModelPresetHelper.getDataModelTableExistMap(Lists.newArrayList(datamodelId),null);
        Boolean tableExist = dataModelTableExist.get(datamodelId);
        if(null!=tableExist && tableExist){
            String tableName = queryDataModelTableName(datamodelId);
            EPDMDBCommonService dbService = EPDMDBService.get(datamodelId);
            if(!dbService.exitsTable(tableName)){
                throw new KDBizException(String.format (ResManager.loadKDString("数据模型表不存在“%s”。", "DataModelServiceHelper_4", "epm-epml-business", new Object[0]), tableName));
            }
            // The Long id selects the Object overload, so columns are checked against the preset
            // field entity (or details_tag fallback), top-level fields only.
            return checkTableColumnExist(datamodelId,getDataModelFields(datamodelId),tableName,dbService);
        }
        // Reached when the flag is absent or false for this model.
        throw new KDBizException(ResManager.loadKDString("数据模型未执行DDL。", "DataModelServiceHelper_3", "epm-epml-business", new Object[0]));
    }

    public boolean checkTableColumnExist(Long datamodelId,JSONArray presetFields,String tableName,EPDMDBCommonService dbService){
        // Reuses the given service, or looks one up by model id when none is passed.
        dbService = null!= dbService?dbService:EPDMDBService.get(datamodelId);
        Set<String> fields = presetFields.stream().map(e-> (String) ((JSONObject) e).get("field")).collect(Collectors.toSet());
        List<String> dbColumns = dbService.getColumnNames(tableName);
        // Comparison is case-insensitive, e.g. field "FAmount" matches column "famount"; when
        // several fields are missing, the set's iteration order decides which one is reported.
        List<String> tableColumnsLower = dbColumns.stream().map(String::toLowerCase).collect(Collectors.toList());
        String noExistField = fields.stream().filter(e->!tableColumnsLower.contains(e.toLowerCase())).findFirst().orElseGet(()->null);
        if(StringUtils.isNotEmpty(noExistField)){
            throw new KDBizException(String.format (ResManager.loadKDString("字段“%s”未执行DDL。", "DataModelServiceHelper_5", "epm-epml-business", new Object[0]), noExistField));
        }
        return true;
    }


    /**
     * Resolves the preset id to its main id and reads that model's bizext; returns null when the
     * map or the main id is missing.
     */
    public MDModel queryDataModelBizExtByPreModel(Long preModelId){
        MDModel mdModel = null;
        Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singleton(preModelId));
        if(dataModelMainIdMap!=null){
            Long dataModelMainId = dataModelMainIdMap.get(preModelId);
            if(dataModelMainId!=null){
                mdModel = queryDataModelBizExt(dataModelMainId);
            }
        }
        return mdModel;
    }

    /**
     * 判断是否实体模型
     * @param resModelId
     * @return
     */
    public boolean isEntityModel(Long resModelId){
        // False when the id has no main id; true only when the main datamodel row's type is the
        // DataEntity number.
        Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper.getDataModelMainIdMap(Sets.newHashSet(resModelId));
        Long mainId = dataModelMainIdMap.get(resModelId);
        if(mainId==null){
            return false;
        }
        QFilter qId = new QFilter("id","=",mainId);
        QFilter qType = new QFilter("type","=", ResourceTypeEnum.DataEntity.getNumber());
        return QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(),new QFilter[]{qId,qType});
    }
}
