/*
 * Saves a data-integration scheme as a whole: the import mode and its clear-data settings, the
 * scheme header, the base-attribute rows, the dimension mappings and the member-mapping rows, all
 * inside one required transaction. saveConfig runs the steps in a fixed order because each one
 * feeds the next: the import-mode id goes into the scheme, the scheme id goes into every child,
 * and the base-attribute ids become the source dimensions of the dimension mappings. Every step
 * returns a Pair whose first value is an error result or null and whose second is the id just
 * created. Any error result or exception marks the transaction for rollback. Before saving,
 * expired schemes, their tables and unreferenced import modes are purged, and older schemes with
 * the same model and number are set inactive.
 */
package kd.epm.epdm.business.di.service;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.bo.DIBaseAttrBO;
import kd.epm.epdm.business.di.bo.DIDimMappingBO;
import kd.epm.epdm.business.di.bo.DIDimMappingSrcBO;
import kd.epm.epdm.business.di.bo.DIDimMappingTarBO;
import kd.epm.epdm.business.di.bo.DIDimMappingTarDefBO;
import kd.epm.epdm.business.di.bo.DIImportModelBO;
import kd.epm.epdm.business.di.bo.DIImportModelOtherBO;
import kd.epm.epdm.business.di.bo.DIMembMappingBO;
import kd.epm.epdm.business.di.bo.DIMembMappingValueBO;
import kd.epm.epdm.business.di.bo.DIResult;
import kd.epm.epdm.business.di.bo.DISchemeBO;
import kd.epm.epdm.business.di.bo.DISchemeParamBO;
import kd.epm.epdm.business.di.enums.DIDataSrcTypeEnum;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.enums.IntegrateProductEnum;
import kd.epm.epdm.business.di.enums.MapScopeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

public class DISaveConfigService {
    /**
     * Shared by every instance, so it logs for every call to this service.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DISaveConfigService.class);

    /**
     * Prefixes for failure messages, each followed by the name of the missing parameter or the
     * failing source dimension number.
     */
    private String tips1_params = "params is null:";
    private String tips2_srcdim = "srcdim is error:";
    private String tips3_srcdim = "basefield is error:";
    /**
     * Year and period dimension numbers of the scheme's application. saveConfig sets them and
     * saveMembMapping reads them, so both calls share this instance's state. They stay empty when
     * the scheme has no app.
     */
    private String yearDim = "";
    private String periodDim = "";

    /**
     * Each save step must run after the ones it depends on, and the first failure ends the call
     * with that step's result. The member-mapping result is returned even on success, because it
     * carries the scheme id and any target members that could not be found.
     */
    public DIResult saveConfig(DISchemeBO scheme) {
        // Joins the caller's transaction or opens a new one. Every save and delete below,
        // including deleteConfig, is undone together when rollback is marked.
        TXHandle tx = TX.required();
        try{
            if(StringUtils.isNotEmpty(scheme.getApp())) {
                // Takes only the first dimension of each type that the lookup returns. The lookup
                // must return at least one, or get(0) throws and the catch block turns that into a
                // failed result.
                this.yearDim = DIIntegrationUtil.getDimenNumberByType(scheme.getModel(),scheme.getBusModel(),scheme.getApp(),DimTypeEnum.Year).get(0);
                this.periodDim = DIIntegrationUtil.getDimenNumberByType(scheme.getModel(),scheme.getBusModel(),scheme.getApp(),DimTypeEnum.Period).get(0);
            }
            // The cleanup runs before the new records exist, so the status reset inside it cannot
            // touch the scheme saved below.
            deleteConfig(scheme);
            Pair<DIResult, Long> importModelRes =  saveImportModel(scheme.getImportModel());
            if (importModelRes.p1 != null) {
                tx.markRollback();
                return importModelRes.p1;
            }
            // Must run before saveScheme, which persists the single-metric and text fields set
            // here, and before saveDimMapping, which must only see the list with measure mappings
            // removed.
            updateMoneyField(scheme);
            Pair<DIResult, Long> schemeRes =  saveScheme(scheme, importModelRes.p2);
            if (schemeRes.p1 != null) {
                tx.markRollback();
                return schemeRes.p1;
            }
            Pair<DIResult, Long> baseAtrrPair =  saveBaseAttr(scheme.getBaseAttrList(), schemeRes.p2);
            if (baseAtrrPair.p1 != null) {
                tx.markRollback();
                return baseAtrrPair.p1;
            }
            // Reads back the base-attribute rows just saved to get their generated ids by number.
            // saveDimMapping needs these ids to link source dimensions.
            Map<String, Long> baseAttrMap = getBaseAttr(schemeRes.p2);
            Pair<DIResult, Long> dimMappingPair =  saveDimMapping(scheme.getDimMappingList(), schemeRes.p2,baseAttrMap);
            if (dimMappingPair.p1 != null) {
                tx.markRollback();
                return dimMappingPair.p1;
            }
            Pair<DIResult, Long> membMappingPair =  saveMembMapping(scheme, schemeRes.p2);
            // This step is the only one that returns a result on success. Its result is checked
            // with isSuccess instead of null.
            if (membMappingPair.p1 != null && membMappingPair.p1.isSuccess() == false) {
                tx.markRollback();
                return membMappingPair.p1;
            }
            return membMappingPair.p1;
        }catch (Throwable ex){
            // Catches Throwable so that any failure, including an empty dimension list at get(0),
            // ends in a rollback and a generic failed result instead of an exception.
            tx.markRollback();
            log.error("saveConfig is error", ex);
            return new DIResult(false, DIResult.OP_FAIL,"saveConfig is error" );
        } finally {
            tx.close();
        }

    }

    /**
     * Measure-type mappings are not stored as dimension mappings. Their source columns are moved
     * onto the scheme instead. Each source column's database type in the extension table decides
     * which scheme field it fills. The scheme's mapping list is replaced with only the non-measure
     * mappings.
     */
    protected void updateMoneyField(DISchemeBO scheme) {
        List<DIDimMappingBO> dimMappingList = scheme.getDimMappingList();
        String extendstable = scheme.getExtendstable();
        String database = scheme.getDatabase();
        DBRoute dbRoute = DBRoute.of(database);
        //获取扩展表字段属性
        List<FieldInfo> fieldInfo = DIIntegrationUtil.getFieldInfo(dbRoute,extendstable);
        // Keys and types are lower-cased. toMap throws if two column names differ only in case.
        Map<String, String> fieldType = fieldInfo.stream().collect(Collectors.toMap(field -> field.getFieldName().toLowerCase(), field -> field.getDataType().toLowerCase()));
        List<DIDimMappingBO> res = new ArrayList<>(16);
        for (DIDimMappingBO dimMappingBO : dimMappingList) {
            // Compares the BO's mapped type with the measure code. A mapping with a null type
            // throws here.
            if(dimMappingBO.getMappedtype().equals(DimMappTypeEnum.MEASURE.getCode())){
                List<DIDimMappingSrcBO> srcList = dimMappingBO.getSrcList();
                updateMoneyFieldByType(scheme, srcList, fieldType);
            }else{
                res.add(dimMappingBO);
            }
        }
        scheme.setDimMappingList(res);
    }

    /**
     * Looks at no more than the first two source columns. A column whose type contains "char"
     * (char, varchar, nvarchar) becomes the text field and any other type becomes the single
     * metric. Example: sources amt (decimal) and memo (varchar) set singlemetric=amt and
     * textfield=memo. If both are numeric, the second overwrites the first.
     */
    private void updateMoneyFieldByType(DISchemeBO scheme, List<DIDimMappingSrcBO> srcList, Map<String, String> fieldType) {
        String metric = srcList.get(0).getSrcdimensionnum();
        // The source number is looked up as given, while the map keys are lower-case. A column is
        // only found when its number is already lower-case, and a miss throws on toLowerCase.
        String type = fieldType.get(metric).toLowerCase();
        if(type.contains("char")){
            scheme.setTextfield(metric);
        }else{
            scheme.setSinglemetric(metric);
        }
        if(srcList.size() > 1){
            metric = srcList.get(1).getSrcdimensionnum();
            type = fieldType.get(metric).toLowerCase();
            if(type.contains("char")){
                scheme.setTextfield(metric);
            }else{
                scheme.setSinglemetric(metric);
            }
        }
    }

    /**
     * Purges expired data before a save. The retention period in days comes from the global
     * parameter DITraceDataRetentiontime and falls back to 15 when the parameter is empty or not
     * positive. Inactive schemes created before the cutoff are deleted together with all of their
     * child records and route tables. Import modes older than the cutoff that no scheme references
     * are deleted with their clear-data configs.
     */
    private void deleteConfig(DISchemeBO scheme) {
        String configSize = ParamSettingServiceHelper.getString(0L, "DITraceDataRetentiontime");
        int time = 15;
        // A non-numeric parameter makes parseInt throw. saveConfig's catch block turns that into a
        // failed save.
        if(StringUtils.isNotEmpty(configSize) && Integer.parseInt(configSize) > 0){
            time = Integer.parseInt(configSize);
        }
        // Despite its name, yesterday is the cutoff date: with retention 30 and today at day D it
        // is D-30, and only records created strictly before it are purged.
        LocalDate today = LocalDate.now();
        LocalDate yesterday = today.minusDays(time);
        // The scheme's own database route, used below only to drop the tables recorded in the
        // table routes.
        DBRoute dbRoute = new DBRoute(scheme.getDatabase());
        QFilter timeQf = new QFilter("createtime", "<", yesterday);
        QFilter statusQf = new QFilter("status", "=", "0");
        // Status "0" marks a scheme that a newer save with the same model and number has replaced.
        // Active schemes are never purged here, however old they are.
        DynamicObjectCollection oldscheme = QueryServiceHelper.query("epdm_discheme", "id", new QFilter[] {timeQf, statusQf});
        if(oldscheme != null && oldscheme.size() > 0){
            List<Long> ids = oldscheme.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            QFilter idQf = new QFilter("id", "in", ids);
            // Child records are found through their scheme column using the same id list, so the
            // header and its children go in one pass.
            DeleteServiceHelper.delete("epdm_discheme", new QFilter[] {idQf});
            QFilter schemeQf = new QFilter("scheme", "in", ids);
            DeleteServiceHelper.delete("epdm_dibaseentlist", new QFilter[] {schemeQf});
            DeleteServiceHelper.delete("epdm_didimmap", new QFilter[] {schemeQf});
            DeleteServiceHelper.delete("epdm_digroupmap", new QFilter[] {schemeQf});
            DeleteServiceHelper.delete("epdm_dischemeexecuterec", new QFilter[] {schemeQf});
            DeleteServiceHelper.delete("epdm_dischemeexecutelog", new QFilter[] {schemeQf});
            DeleteServiceHelper.delete("epdm_dimappingtrace", new QFilter[] {schemeQf});
            //删表
            DynamicObjectCollection tableroutes = QueryServiceHelper.query("epdm_ditableroute", "id, comptable", new QFilter[] {schemeQf});
            if(tableroutes != null && tableroutes.size() > 0){
                List<String> tables = tableroutes.stream().map(obj -> obj.getString("comptable")).collect(Collectors.toList());
                // Drops the tables in a new, separate transaction. Table drops are not undone by a
                // rollback of the outer save. If one drop fails, its error is logged and rethrown,
                // which aborts the whole save.
                TXHandle tx = TX.requiresNew();
                try{
                    for (String table : tables) {
                        DIIntegrationUtil.dropTable(dbRoute, table);
                    }
                } catch (Throwable ex){
                    tx.markRollback();
                    log.error("saveConfig is error", ex);
                    throw ex;
                } finally {
                    tx.close();
                }
            }
            // The route rows are deleted only after their tables have been dropped, because the
            // table names are read from these rows.
            DeleteServiceHelper.delete("epdm_ditableroute", new QFilter[] {schemeQf});
            DeleteServiceHelper.delete("epdm_didatatracefrom", new QFilter[] {schemeQf});
            DeleteServiceHelper.delete("epdm_dibatchstatus", new QFilter[] {schemeQf});
        }

        //同模型同编码的旧方案状态置为0
        String sql = "update t_epdm_discheme set fstatus = '0' where fmodelid = ? and fnumber = ?;";
        // Deactivates every earlier scheme with the same model and number, so that after this save
        // the new scheme with status "1" is the only active one. Those older schemes become
        // eligible for purging once they pass the cutoff.
        DB.execute(new DBRoute("epm.epdm"), sql, new Object[] {scheme.getModel(), scheme.getNumber()});

        //清理过期且未被方案引用的导入模式及其清空配置
        QFilter dateQf = new QFilter("createdate", "<", yesterday);
        // Import modes use their own createdate column, compared with the same cutoff.
        DynamicObjectCollection old = QueryServiceHelper.query("epdm_diimportmode", "id", new QFilter[] {dateQf});
        if(old != null && old.size() > 0){
            Set<Long> ids = old.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
            QFilter importmodeidQf = new QFilter("importmodeid", "in", ids);
            DynamicObjectCollection bandingscheme = QueryServiceHelper.query("epdm_discheme", "importmodeid", new QFilter[] {importmodeidQf});
            Set<Long> bandingids = bandingscheme.stream().map(obj -> obj.getLong("importmodeid")).collect(Collectors.toSet());
            // Import modes still referenced by any scheme are kept, whatever their age. Only
            // unreferenced ones are deleted.
            ids.removeAll(bandingids);
            // The set can become empty after removing referenced ids. The guard avoids an empty
            // "in" filter.
            if(ids.size() > 0){
                QFilter idQf = new QFilter("id", "in", ids);
                DeleteServiceHelper.delete("epdm_diimportmode", new QFilter[] {idQf});
                QFilter importmodeQf = new QFilter("importmode", "in", ids);
                DeleteServiceHelper.delete("epdm_dicleardataconfig", new QFilter[] {importmodeQf});
            }
        }
    }

    /**
     * 保存成员映射信息
     *
     * @param scheme
     * @param schemeId
     * @return
     */
    public Pair<DIResult, Long> saveMembMapping(DISchemeBO scheme, Long schemeId) {
        // Takes member-mapping rows keyed by dimension-mapping number, with keys like
        // "Entity,Account-SrcA,SrcB" (targets, then sources). Each row is validated and turned
        // into an epdm_digroupmap record. Rows are saved per mapping only after every row of that
        // mapping has passed. The first structural error returns a failed result at once, and
        // saveConfig then rolls back what earlier mappings wrote. Target members that cannot be
        // resolved do not fail the call. They are collected in the result's errorTarNum, and their
        // rows are skipped.
        Map<String,List<DIMembMappingBO>> membMappingMap = scheme.getMembMappingMap();
        if (null == membMappingMap) {
            DIResult res = new DIResult(false, DIResult.OP_FAIL, tips1_params + "membMappingMap");
            return Pair.onePair(res, schemeId);
        }

        // The success message is the scheme id as text. errorTarNum is the result's own map, so
        // entries added below reach the caller.
        DIResult res = new DIResult(true, DIResult.OP_SUCCESS, schemeId + "");
        Map<String,List<String>> errorTarNum = res.getErrorTarNum();

        String app = scheme.getApp();
        Long model = scheme.getModel();
        Long busModel = scheme.getBusModel();
        // 维度映射配置信息
        DynamicObject[] dimMappings = getDimMaps(schemeId);
        // The map key must equal the number of a dimension mapping saved by saveDimMapping for
        // this scheme. Otherwise the call fails.
        for (Map.Entry<String,List<DIMembMappingBO> > entry : membMappingMap.entrySet()) {
            String dimMapNumber = entry.getKey();

            // getDimMaps only returns mappings that have source entries, so the lookup can also
            // miss for mappings without sources.
            Optional<DynamicObject> MapObjOpt = Arrays.stream(dimMappings)
                    .filter(x -> x.getString("number").equals(dimMapNumber))
                    .findFirst();
            if(!MapObjOpt.isPresent()){
                DIResult resTepm = new DIResult(false, DIResult.OP_FAIL,
                        ResManager.loadKDString("维度映射信息未找到。",
                                "DISaveConfigService_1", "epm-epml-business"));
                return Pair.onePair(resTepm, schemeId);
            }
            DynamicObject dimMapping = MapObjOpt.get();
            // Exactly one hyphen is required. Example: "Entity,Account-SrcA" splits into targets
            // [Entity, Account] and sources [SrcA]. A dimension number that itself contains "-"
            // makes the length differ from 2 and fails.
            String[] dimStrArr = dimMapNumber.split("-");
            if (dimStrArr.length != 2) {
                DIResult resTepm = new DIResult(false, DIResult.OP_FAIL,
                        ResManager.loadKDString("维度映射编码不合法。",
                                "DISaveConfigService_2", "epm-epml-business"));
                return Pair.onePair(resTepm, schemeId);
            }

            // 映射编码中目标维度与源维度的排序
            List<String> tarDimsSort = Arrays.stream(dimStrArr[0].split(","))
                    .collect(Collectors.toList());
            // The order of dimension numbers in the key defines the column order of the row
            // values. Row value i is paired with the i-th dimension in this order.
            List<String> srcDimsSort = Arrays.stream(dimStrArr[1].split(","))
                    .collect(Collectors.toList());
            // 目标按照映射编码中的维度顺序排序
            List<DynamicObject> tars = dimMapping.getDynamicObjectCollection("isdimmaptargentry").stream()
                    .sorted((k, y) -> {
                        String kItemNumber = k.getString("tagdimensionnum");
                        String yItemNumber = y.getString("tagdimensionnum");
                        return tarDimsSort.indexOf(kItemNumber) - tarDimsSort.indexOf(yItemNumber);
                    }).collect(Collectors.toList());
            // Dimensions missing from the key get index -1 and sort before the listed ones.
            List<DynamicObject> srcs = dimMapping.getDynamicObjectCollection("isdimmapsrcentry").stream()
                    .sorted((k, y) -> {
                        String kItemNumber = k.getString("srcdimensionnum");
                        String yItemNumber = y.getString("srcdimensionnum");
                        return srcDimsSort.indexOf(kItemNumber) - srcDimsSort.indexOf(yItemNumber);
                    }).collect(Collectors.toList());
            // Target dimension ids followed by source dimension ids. getMemberMapRowKey uses this
            // order to build a key that does not depend on entry order.
            List<Long> primaryKeySortList =  tars.stream()
                    .map(x -> x.getLong("tagdimension"))
                    .collect(Collectors.toList());
            primaryKeySortList.addAll( srcs.stream()
                    .map(x -> x.getLong("srcdimension"))
                    .collect(Collectors.toList()));

            // Type 5 is handled as a simple mapping and type 6 skips the execution-order field and
            // its uniqueness check. Every other type is validated as a combined or special
            // mapping.
            int mapType = dimMapping.getInt("mappedtype");
            boolean isSimpleMap =  mapType == 5;

            boolean isContainTar = false;
            // The flag is computed but only used by getMemberMapRowKey, which is only called for
            // non-simple mappings.
            if(isSimpleMap){
                // 简单映射的目标只有包含期间年份时，主键中才存在目标
                if(tars.stream().filter(x ->x.getString("tagdimensionnum").equals(this.periodDim)
                        || x.getString("tagdimensionnum").equals(this.yearDim) ).count() > 0){
                    isContainTar = true;
                }
            }
            // Keyed by row index so each accepted row is stored once. Rows skipped for unresolved
            // targets never reach this map.
            Map<String, DynamicObject> checkedDataMap = new HashMap<>(16);

            // Duplicate detectors for this mapping only: member key to row index, and
            // "level|order" to row index. They are new for each mapping, so equal keys in
            // different mappings are allowed.
            Map<String, Integer> rowDataKeyRowIndexMap = new HashMap<>(16);
            Map<String, Integer> rowDataLevelOrderIndexMap = new HashMap<>(16);
            for (int rowIndex = 0; rowIndex < entry.getValue().size(); rowIndex++) {
                DIMembMappingBO row = entry.getValue()
                        .get(rowIndex);
                DynamicObject groupmap = BusinessDataServiceHelper.newDynamicObject("epdm_digroupmap");
                DynamicObjectCollection tarEntrys = groupmap.getDynamicObjectCollection("isgrouptargmapentry");
                DynamicObjectCollection srcEntrys = groupmap.getDynamicObjectCollection("isgroupsrcmapentry");
                groupmap.set("dimmapid", dimMapping.getLong("id"));
                groupmap.set("scheme", schemeId);
                groupmap.set("creator", row.getCreator());
                groupmap.set("createtime", row.getCreatetime());
                // Calculate value 1 is stored as "1" and any other value as "-1".
                groupmap.set("computeoprt", row.getCalculate() == 1 ? "1" : "-1");
                groupmap.set("weight", row.getWeight());
                groupmap.set("level", row.getLevel());
                groupmap.set("order", row.getOrder());
                groupmap.set("srcid", row.getId());
                if(mapType != 6){
                    groupmap.set("dseq", row.getDseq());//类型6的映射不设置执行顺序
                }
                boolean isError = false;
                // Target values beyond the number of target dimensions are ignored, because the
                // loop body checks tars.size() first.
                for (int i = 0; i < row.getTargetValue().size(); i++) {
                    if(tars.size() > i){
                        DynamicObject tarDim = tars.get(i);
                        String dimNumber = tarDim.getString("tagdimensionnum");
                        String memberNumber = row.getTargetValue().get(i).getNumber();
                        // An empty target member leaves that dimension out of the row. For simple
                        // mappings the literal "null" is also recorded as an error number, but the
                        // row is still kept.
                        if (StringUtils.isEmpty(memberNumber)) {
                            if(isSimpleMap){//简单映射目标成员为空时记录null
                                this.addErrorTarNum(errorTarNum, entry.getKey(), "null");
                            }
                            continue;
                        }
                        String memberName = row.getTargetValue().get(i).getName();
                        int seq = row.getTargetValue().get(i).getSeq();
                        // 目前名称字段只有100长度，超长处理掉，不影响保存
                        memberName = memberName.length() > 100 ? memberName.substring(0, 49) : memberName;
                        // Resolves the member number against the target dimension's members. Only
                        // the number part of the returned pair is used to test whether the member
                        // exists.
                        String tarNumber = (String)DIMemberMapHelper.getTarNumberNameByNum(app, model, busModel, dimNumber, memberNumber).p1;
                        if(tarNumber != null){
                            DynamicObject tarEntry = tarEntrys.addNew();
                            tarEntry.set("tardimension", tarDim.getLong("tagdimension"));
                            // Resolved members are stored by number with member id 0 and keep the
                            // sequence sent by the client.
                            tarEntry.set("tarmember", 0);
                            tarEntry.set("tarmembnumber", memberNumber);
                            tarEntry.set("tarmembname", memberName);
                            tarEntry.set("seq", seq);
                        }else{
                            // "*" (all members) and IGNORE, in any case, are accepted without
                            // lookup. Their sequence is the position i instead of the client
                            // value.
                            if ("*".equals(memberNumber) || "IGNORE".equalsIgnoreCase(memberNumber)) {
                                DynamicObject tarEntry = tarEntrys.addNew();
                                tarEntry.set("tardimension", tarDim.getLong("tagdimension"));
                                tarEntry.set("tarmembnumber", memberNumber);
                                tarEntry.set("tarmembname", memberName);
                                tarEntry.set("seq", i);
                            } else {// 目标成员不是*或者不是IGNORE的，在维度成员表中获取不到就给错列表添加这个错误成员，最后映射保存时直接返回这个错误成员
                                // An unknown member skips the row later instead of failing the
                                // call. Other target values of the same row are still checked, so
                                // every bad number of the row is reported.
                                isError = true;
                                this.addErrorTarNum(errorTarNum, entry.getKey(), memberNumber);
                            }
                        }
                    }
                }
                if(isError){
                    // 目标成员不在维度成员表中时不保存该行
                    continue;
                }

                // Source values are paired with the sorted source dimensions by position. A row
                // must not carry more source values than the mapping has source dimensions, or
                // srcs.get(i) throws.
                for (int i = 0; i < row.getSourceValue().size(); i++) {
                    DynamicObject srcDim = srcs.get(i);
                    Long dimId = srcDim.getLong("srcdimension");
                    String memberNumber = row.getSourceValue().get(i).getNumber();
                    if(StringUtils.isEmpty(memberNumber)){
                        continue;
                    }
                    String memberName = row.getSourceValue().get(i).getName();
                    // 目前名称字段只有100长度，超长处理掉，不影响保存
                    memberName = memberName.length() > 100 ? memberName.substring(0, 49) : memberName;

                    // 解析范围表达式：BETWEEN、NOTBETWEEN、LIKE、NOTLIKE、IN、NOTIN、NOTEQUALS，其余按等于处理
                    Map<String, Object> analyseResult = this.analysisScope(memberNumber);
                    // The empty check above guarantees the scope map is filled, so items is never
                    // null here. One source value can expand to several entries, for example
                    // "IN(a,b)" gives two entries with seq 0 and 1 and the same scope.
                    Collection<String> items = (Collection<String>)analyseResult.get("items");
                    int seq = 0;
                    for (String item : items) {
                        if(StringUtils.isEmpty(item)){
                            continue;
                        }
                        DynamicObject srcEntry = srcEntrys.addNew();
                        srcEntry.set("srcdimension", dimId);
                        srcEntry.set("scope", analyseResult.get("scope"));
                        srcEntry.set("srcmembnumber", item);
                        srcEntry.set("srcmembname", memberName);
                        srcEntry.set("seq", seq++);
                    }
                }
                // Checked only after building both sides: a row whose source values are all empty
                // or whose targets were all empty fails the whole save instead of being skipped.
                if(srcEntrys.size() == 0){
                    DIResult resTepm = new DIResult(false, DIResult.OP_FAIL,
                            ResManager.loadKDString("源维度成员不可全部为空。",
                                    "DISaveConfigService_3", "epm-epml-business"));
                    return Pair.onePair(resTepm, schemeId);
                }
                if(tarEntrys.size() == 0){
                    DIResult resTepm = new DIResult(false, DIResult.OP_FAIL,
                            ResManager.loadKDString("目标维度成员不可全部为空。",
                                    "DISaveConfigService_4", "epm-epml-business"));
                    return Pair.onePair(resTepm, schemeId);
                }

                // 源与目标中*成员的个数
                long srcStarSize = srcEntrys.stream()
                        .filter(x -> "*".equals(x.getString("srcmembnumber"))).count();
                // Counts "*" on each side. Example: in a simple mapping, source [*, A] with target
                // [*] passes, while source [A, *] or [*, *] with target [*] fails.
                long tarStarSize = tarEntrys.stream()
                        .filter(x -> "*".equals(x.getString("tarmembnumber"))).count();
                // Simple mappings allow "*" in the target only when the source also contains "*",
                // and then only as the first source entry. Other mapping types reject any "*"
                // target.
                if(isSimpleMap){
                    // 简单映射源不是*（全量同步），目标成员中不能是*
                    if(srcStarSize == 0 && tarStarSize > 0){
                        DIResult resTepm = new DIResult(false, DIResult.OP_FAIL,
                                ResManager.loadKDString("简单映射源不是*的时候，目标不允许写*。",
                                        "DISaveConfigService_5", "epm-epml-business"));
                        return Pair.onePair(resTepm, schemeId);
                    }
                    // 目标成员中是*，源成员中仅有首个源维度成员可以是*，其他行不允许
                    if(tarStarSize > 0 && srcStarSize > 0){
                        String firstNumber = srcEntrys.get(0).getString("srcmembnumber");
                        if (srcStarSize > 1 || !"*".equals(firstNumber)) {
                            DIResult resTepm = new DIResult(false, DIResult.OP_FAIL,
                                    ResManager.loadKDString("只有首个源可以设置为*。",
                                            "DISaveConfigService_6", "epm-epml-business"));
                            return Pair.onePair(resTepm, schemeId);
                        }
                    }
                } else{
                    // 非简单映射中目标不允许为*
                    if(tarStarSize > 0){
                        DIResult resTepm = new DIResult(false, DIResult.OP_FAIL,
                                ResManager.loadKDString("组合映射和特殊映射目标维度不支持*。",
                                        "DISaveConfigService_7", "epm-epml-business"));
                        return Pair.onePair(resTepm, schemeId);
                    }
                }

                // 校验成员映射是否重复
                if(isSimpleMap == false){
                    // Non-simple rows must not repeat the same source members with the same
                    // scopes. Example key for source dimension 101 with member A: "101|A|"
                    // followed by the EQUALS scope index. The message shows that key.
                    String key = this.getMemberMapRowKey(groupmap, primaryKeySortList,isContainTar);
                    if (rowDataKeyRowIndexMap.containsKey(key)) {
                        DIResult resTepm = new DIResult(false, DIResult.OP_FAIL,
                                String.format(
                                        ResManager.loadKDString("配置重复：%1$s", "DISaveConfigService_8",
                                                "epm-epml-business"), key));
                        return Pair.onePair(resTepm, schemeId);
                    }
                    rowDataKeyRowIndexMap.put(key, rowIndex);
                }

                // Uses the mapping's type again, the same check as mapType != 6 above. Among the
                // other types, two rows of one mapping may not share the same level and order
                // pair. Example: rows with level 1, order 2 and level 1, order 2 give "1|2" twice
                // and fail.
                if(dimMapping.getInt("mappedtype") != 6){ //类型6的映射不校验执行顺序
                    // 同映射多行优先级和执行顺序不能重复
                    String level = groupmap.getString("level");
                    String order = groupmap.getString("order");
                    String indexKey = level + "|" + order;
                    if (rowDataLevelOrderIndexMap.containsKey(indexKey)) {
                        DIResult resTepm;
                        String errInfo = "";
                        if(isSimpleMap){
                            errInfo = String.format(
                                    ResManager.loadKDString("优先级相同且执行顺序重复：%1$s。", "DISaveConfigService_9",
                                            "epm-epml-business"), dimMapNumber);
                        }else{
                            errInfo =String.format(
                                    ResManager.loadKDString("行执行顺序重复：%1$s。", "DISaveConfigService_10",
                                            "epm-epml-business"), dimMapNumber);
                        }
                        resTepm = new DIResult(false, DIResult.OP_FAIL,errInfo);
                        return Pair.onePair(resTepm, schemeId);
                    }
                    rowDataLevelOrderIndexMap.put(indexKey, rowIndex);
                }
                // The row is stored only after every check has passed. A later failing row
                // therefore still prevents all rows of this mapping from being saved.
                checkedDataMap.put(String.valueOf(rowIndex), groupmap);
            }

            if(checkedDataMap.size() > 0){
                List<DynamicObject> needSaveDatas = checkedDataMap.values().stream().collect(Collectors.toList());
                // Saves this mapping's rows in one batch before the next mapping is processed. The
                // rows are undone by the caller's rollback if a later mapping fails.
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("epdm_digroupmap"), needSaveDatas.toArray());
            }
        }
        // Reached only when no structural error occurred. The result may still list unresolved
        // target members in errorTarNum.
        return Pair.onePair(res, schemeId);
    }


    /*
        * 分析范围
        * @param value 范围值
        * @return 返回结果 Map<String, Object>
        * */
    private Map<String, Object> analysisScope(Object value) {
        // An empty map is returned for null or empty input. Callers must not read items from it.
        Map<String, Object> result = new HashMap<>();
        if (value == null || StringUtils.isEmpty(((String) value))) {
            return result;
        }

        // 转大写
        String str = ((String) value).toUpperCase(Locale.ENGLISH).trim();
        // 带括号的取括号内的内容
        Pattern pattern = Pattern.compile( "(?<=\\()[^\\)]+");
        // Matches against the original value, so item text keeps its case while only the prefix
        // test is case-insensitive. The lookbehind takes text after "(" up to the next ")", and
        // the loop keeps the last match. Example: "in(a,b)" gives content "a,b".
        Matcher matcher = pattern.matcher((String) value);
        String content = "";
        while (matcher.find()) {
            content = matcher.group();
        }

        // 范围 BETWEEN(123456,999999)
        if (str.startsWith("BETWEEN(")) {
            // Example: "BETWEEN(100,200)" gives the RANGE scope and items ["100","200"]. An
            // element left empty by a stray comma is skipped by the caller.
            result.put("scope", MapScopeEnum.RANGE.getIndex());
            result.put("items", Arrays.asList((content.split(","))));
            return result;
        }

        // 范围 NOTBETWEEN(123456,999999)
        if (str.startsWith("NOTBETWEEN(")) {
            // Each prefix includes its opening bracket, so "NOTBETWEEN(" never matches the
            // "BETWEEN(" test above, and the order of the tests does not matter for these
            // keywords.
            result.put("scope", MapScopeEnum.NOT_RANGE.getIndex());
            result.put("items", Arrays.asList((content.split(","))));
            return result;
        }

        // LIKE(1234*)
        if (str.startsWith("LIKE(")) {
            result.put("scope", MapScopeEnum.LIKE.getIndex());
            result.put("items", Arrays.asList((content.split(","))));
            return result;
        }

        // NOTLIKE(1234*)
        if (str.startsWith("NOTLIKE(")) {
            result.put("scope", MapScopeEnum.NOT_LIKE.getIndex());
            result.put("items", Arrays.asList((content.split(","))));
            return result;
        }

        // IN(tb-vs-0321-003,HV,In)
        if (str.startsWith("IN(")) {
            result.put("scope", MapScopeEnum.INCLUDE.getIndex());
            result.put("items", Arrays.asList((content.split(","))));
            return result;
        }

        // NOTIN(tb-vs-0321-003,HV,In)
        if (str.startsWith("NOTIN(")) {
            result.put("scope", MapScopeEnum.NOT_INCLUDE.getIndex());
            result.put("items", Arrays.asList((content.split(","))));
            return result;
        }

        // Any value without a recognised prefix is an equality match on the whole original value,
        // brackets included. Example: "A100" gives EQUALS with items ["A100"].
        if (!str.startsWith("NOTEQUALS(")) {
            result.put("scope", MapScopeEnum.EQUALS.getIndex());
            result.put("items", Collections.singletonList(value));
            return result;
        }

        // "NOTEQUALS(X)" keeps only the text inside the brackets, so X is stored with the
        // NOT_EQUALS scope.
        result.put("scope", MapScopeEnum.NOT_EQUALS.getIndex());
        result.put("items", Collections.singletonList(content));
        return result;
    }
    /**
     * Groups unresolved target member numbers under their dimension-mapping number and creates the
     * list on the first error. The same number can be added twice when it appears in several rows.
     */
    private void addErrorTarNum(Map<String,List<String>> errorTarNum, String key, String number) {
        List<String> errorTarNumList = errorTarNum.computeIfAbsent(key, name -> new ArrayList<>());
        errorTarNumList.add(number);
    }

    /**
     * Builds a key for a member-mapping row that does not depend on entry order. Entries are
     * sorted by their dimension's position in sortIndexList, then source entries by member number.
     * Each entry is encoded as dimension|member, with the scope added for sources, and the parts
     * are joined with ";". Target parts come first and only when isContainTar is set.
     */
    protected String getMemberMapRowKey(DynamicObject DimMemberMapRow, List<Long> sortIndexList, boolean isContainTar) {

        // Starts as a mutable list, because source parts are appended to it even when no target
        // parts were added.
        List<String> membSorted = new ArrayList<>(16);
        if(isContainTar){
            // Target entries are ordered by the id of their dimension, but the key text uses the
            // entry's tardimension value as text.
            DynamicObjectCollection tarEntrys = DimMemberMapRow.getDynamicObjectCollection("isgrouptargmapentry");
            membSorted = tarEntrys.stream() // 包含目标时目标成员计入主键
                    .sorted((k, y) -> sortIndexList.indexOf(k.getLong("tardimension.id")) - sortIndexList.indexOf(y.getLong("tardimension.id")))
                    .map(k -> k.getString("tardimension") + "|" + k.getString("tarmembnumber"))
                    .collect(Collectors.toList());
        }

        DynamicObjectCollection srcEntrys = DimMemberMapRow.getDynamicObjectCollection("isgroupsrcmapentry");
        List<String> srcMembSorted = srcEntrys.stream()
                .sorted(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        // A dimension id missing from sortIndexList gives -1, so such entries sort
                        // first.
                        return sortIndexList.indexOf(o1.getLong("srcdimension")) - sortIndexList.indexOf(o2.getLong("srcdimension"));
                    }
                }.thenComparing(x -> x.getString("srcmembnumber")))
                .map(k -> k.getString("srcdimension") + "|" + k.getString("srcmembnumber") + "|" + k.getString("scope"))
                .collect(Collectors.toList());
        membSorted.addAll(srcMembSorted);
        // Example: sources on dimensions 11 and 12 with members B and A give "11|B|s;12|A|s",
        // where s is each entry's scope index, regardless of the order in which the entries were
        // added.
        return String.join(";", membSorted);
    }

    /**
     * Loads the saved dimension mappings of a scheme with their target and source entries.
     * saveMembMapping relies on the number, mappedtype, tagdimensionnum and srcdimensionnum fields
     * selected here.
     */
    private DynamicObject[] getDimMaps(Long schemeId) {
        String selectField = "id,name,number,sequence,mappedtype," +
                "isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype,isdimmaptargentry.seq,isdimmaptargentry.tagdimensionnum, " +
                "isdimmapsrcentry.srcdimension, isdimmapsrcentry.srcdimensionnum, isdimmapsrcentry.srcdimtype," +
                "isdimmapsrcentry.seq";

        QFilter qFilter = new QFilter("scheme.id", "=", schemeId);
        // Restricts the load to mappings that have at least one source entry.
        qFilter.and(new QFilter("isdimmapsrcentry.id", "!=", null));

        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("epdm_didimmap", selectField, qFilter.toArray());
        return dimMaps;
    }


    /**
     * 保存维度映射信息
     *
     * @param dimMappingList
     * @param schemeId
     * @param baseAttrMap
     * @return
     */
    private Pair<DIResult, Long> saveDimMapping(List<DIDimMappingBO> dimMappingList, Long schemeId, Map<String, Long> baseAttrMap) {
        // An empty list fails here as well as a null one. Because updateMoneyField removes measure
        // mappings first, a scheme with only measure mappings reaches this check with an empty
        // list and fails.
        if (dimMappingList == null || dimMappingList.size() == 0) {
            DIResult res = new DIResult(false, DIResult.OP_FAIL, tips1_params + "dimMappingList");
            return Pair.onePair(res, schemeId);
        }

        Long baseId;
        List<DynamicObject> saveList = new ArrayList<>(16);
        // Records are only collected in the loop and saved together at the end, so an unknown
        // source dimension returns before anything from this list is written.
        for (DIDimMappingBO dimMappingBo : dimMappingList) {
            DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("epdm_didimmap");
            dimMapping.set("scheme", schemeId);
            dimMapping.set("creator", dimMappingBo.getCreator());
            dimMapping.set("createtime", dimMappingBo.getCreatetime());

            String mappedtype = dimMappingBo.getMappedtype();
            dimMapping.set("mappedtype", mappedtype);
            dimMapping.set("priority", dimMappingBo.getPriority());
            dimMapping.set("number", dimMappingBo.getNumber());
            dimMapping.set("name", dimMappingBo.getName());

            DynamicObjectCollection tagCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
            for (DIDimMappingTarBO tar : dimMappingBo.getTarList()) {
                DynamicObject dimMappingtag = tagCollections.addNew();

                // Every target entry is marked with the same TAGBYFROM_CQ origin and sequence 1.
                // The client's target order is not stored here, and saveMembMapping orders targets
                // by the mapping number instead.
                dimMappingtag.set("tagbyfrom", DIDimMappingBO.TAGBYFROM_CQ);
                dimMappingtag.set("tagdimtype", tar.getTagdimtype());
                dimMappingtag.set("tagdimension", tar.getTagdimension());
                dimMappingtag.set("tagdimensionnum", tar.getTagdimensionnum());
                dimMappingtag.set("seq", 1);

                // Copies the target's default members into a nested collection under that target
                // entry.
                for (DIDimMappingTarDefBO tarDef : tar.getDimMappingTarDefList()) {
                    DynamicObjectCollection tagDefaultCollections = dimMappingtag.getDynamicObjectCollection("isdimmaptargdefval");
                    DynamicObject dimMappingDefaultTag = tagDefaultCollections.addNew();

                    dimMappingDefaultTag.set("tagmemname", tarDef.getTagmemname());
                    dimMappingDefaultTag.set("tagmemb", tarDef.getTagmemb());
                    dimMappingDefaultTag.set("targetmemnum", tarDef.getTargetmemnum());
                    dimMappingDefaultTag.set("seq", tarDef.getSeq());
                }
            }

            DynamicObjectCollection srcCollections = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
            for (DIDimMappingSrcBO src : dimMappingBo.getSrcList()) {
                DynamicObject dimMappingsrc = srcCollections.addNew();

                // Sources are always marked with origin "2". Their dimension is the id of a
                // base-attribute row saved for this scheme, not a model dimension.
                dimMappingsrc.set("srcbyfrom", "2");
                dimMappingsrc.set("srcdimtype", src.getSrcdimtype());

                String srcdimensionnum = src.getSrcdimensionnum();
                // Links the source by its number to the base-attribute row saved earlier. Example:
                // source "amt" needs a base attribute numbered "amt", or the save fails with
                // "srcdim is error:amt".
                baseId = baseAttrMap.get(srcdimensionnum);
                if (baseId == null) {
                    DIResult res = new DIResult(false, DIResult.OP_FAIL, tips2_srcdim + srcdimensionnum);
                    return Pair.onePair(res, schemeId);
                }
                dimMappingsrc.set("srcdimension", baseId);
                dimMappingsrc.set("srcdimensionnum", srcdimensionnum);
                dimMappingsrc.set("seq", src.getSeq());
            }
            saveList.add(dimMapping);
        }

        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        // A null error value signals success to saveConfig.
        return Pair.onePair(null, schemeId);
    }

    /**
     * Maps each base-attribute number of the scheme to its row id. If a number appears more than
     * once, the row read last wins.
     */
    private Map<String, Long> getBaseAttr(Long schemeId) {
        Map<String, Long> baseMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_dibaseentlist",
                "id, number", new QFilter[] {qFilter});
        for(DynamicObject object : query){
            baseMap.put(object.getString("number"), object.getLong("id"));
        }
        return baseMap;
    }

    /**
     * 保存基础数据实体关联字段
     *
     * @param baseAttrList
     * @param schemeId
     * @return
     */
    private Pair<DIResult, Long> saveBaseAttr(List<DIBaseAttrBO> baseAttrList, Long schemeId) {
        // An empty list fails, so a scheme always has at least one base attribute. Each BO becomes
        // one row linked to the scheme, and all rows are saved in one batch.
        if (baseAttrList == null || baseAttrList.size() == 0) {
            DIResult res = new DIResult(false, DIResult.OP_FAIL, tips1_params + "baseAttrList");
            return Pair.onePair(res, schemeId);
        }

        List<DynamicObject> saveList = new ArrayList<>(16);
        for (DIBaseAttrBO baseAttr : baseAttrList) {
            DynamicObject newDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("epdm_dibaseentlist"));
            newDy.set("number", baseAttr.getNumber());
            newDy.set("name", baseAttr.getName());
            newDy.set("scheme", schemeId);
            newDy.set("issys", baseAttr.getIssys());
            newDy.set("entitynumber", baseAttr.getEntitynumber());
            newDy.set("creator", baseAttr.getCreator());
            newDy.set("createtime", baseAttr.getCreatetime());

            saveList.add(newDy);
        }

        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        return Pair.onePair(null, schemeId);
    }

    /**
     * Saves the import mode and, when present, its clear-data configs. A missing import model
     * fails with id 0, which saveConfig never uses because it stops on the error.
     */
    private Pair<DIResult, Long> saveImportModel(DIImportModelBO importModel) {
        if (importModel == null) {
            DIResult res = new DIResult(false, DIResult.OP_FAIL, tips1_params + "importModel");
            return Pair.onePair(res, 0L);
        }

        // The id is generated in advance instead of being read after saving, so that the
        // clear-data configs below and the scheme's importmodeid can refer to it.
        Long importModelId = GlobalIdUtil.genGlobalLongId();
        DynamicObject integrateImpMode = BusinessDataServiceHelper.newDynamicObject( "epdm_diimportmode");
        integrateImpMode.set("id", importModelId);
        integrateImpMode.set("number", importModel.getNumber());
        integrateImpMode.set("name", importModel.getName());
        integrateImpMode.set("importmode", importModel.getImportmode());
        integrateImpMode.set("otherdim", importModel.getOtherdim());
        integrateImpMode.set("model", importModel.getModel());
        integrateImpMode.set("forceclear", importModel.getForceclear());
        integrateImpMode.set("busmodel", importModel.getBusmodel());
        integrateImpMode.set("app", importModel.getApp());
        integrateImpMode.set("creator", importModel.getCreator());
        integrateImpMode.set("createdate", importModel.getCreatedate());
        // The header is saved before the clear-data configs. If their save throws, saveConfig's
        // rollback removes both.
        SaveServiceHelper.save(new DynamicObject[] {integrateImpMode});

        List<DIImportModelOtherBO> otherList = importModel.getOtherList();
        // An import mode without other-dimension settings is valid and saves only the header.
        if (otherList == null || otherList.size() == 0) {
            return Pair.onePair(null, importModelId);
        }

        DynamicObject clearConfig = null;
        List<DynamicObject> clearConfigList = new ArrayList<>(16);
        for (DIImportModelOtherBO other : otherList) {
            clearConfig = BusinessDataServiceHelper.newDynamicObject("epdm_dicleardataconfig");
            clearConfig.set("dimmemberid", other.getDimmemberid());
            clearConfig.set("dimtype", other.getDimtype());
            clearConfig.set("membernumber", other.getMembernumber());
            clearConfig.set("scope", other.getScope());
            clearConfig.set("scopetype", other.getScopetype());
            // Links each clear-data config to the new import mode. deleteConfig later removes
            // these configs through this column.
            clearConfig.set("importmode", importModelId);
            clearConfigList.add(clearConfig);
        }
        SaveServiceHelper.save(clearConfigList.toArray(new DynamicObject[0]));
        return Pair.onePair(null, importModelId);
    }

    /**
     * 保存集成方案
     *
     * @param scheme
     * @param importModelId
     * @return
     */
    private Pair<DIResult, Long> saveScheme(DISchemeBO scheme, Long importModelId) {
        // The id is generated in advance so it can be returned to saveConfig for all child
        // records.
        Long schemeId = GlobalIdUtil.genGlobalLongId();

        String targtype = scheme.getTargtype();
        String datasrctype = scheme.getDatasrctype();

        // epdm_discheme
        DynamicObject diScheme = BusinessDataServiceHelper.newDynamicObject("epdm_discheme");
        diScheme.set("id", schemeId);
        diScheme.set("model", scheme.getModel());
        diScheme.set("busmodel",scheme.getBusModel());
        diScheme.set("app", scheme.getApp());
        diScheme.set("number", scheme.getNumber());
        diScheme.set("name", scheme.getName());
        // The target product is resolved by number from the product table. If nothing matches,
        // istarg is left unset instead of failing.
        DynamicObject ng = BusinessDataServiceHelper.loadSingle("epdm_diproduct", "id,name,number", new QFilter[] {
                new QFilter("number", "=", scheme.getIstarg())});
        if(ng != null){
            diScheme.set("istarg", ng);
        }
        diScheme.set("datasrctype", datasrctype);
        diScheme.set("targtype", targtype);
        diScheme.set("singlemetric", scheme.getSinglemetric());
        diScheme.set("textfield", scheme.getTextfield());
        diScheme.set("importmodeid", importModelId);
        diScheme.set("specialmappingable", scheme.isSpecialmappingable());
        diScheme.set("startodefault", scheme.isStartodefault());
        diScheme.set("calculate", scheme.isCalculate());
        diScheme.set("creator", scheme.getCreator());
        // A new scheme is always saved as active. deleteConfig has already set older schemes with
        // the same model and number to "0".
        diScheme.set("status", "1");
        diScheme.set("createtime", scheme.getCreatetime());
        diScheme.set("extendstable", scheme.getExtendstable());
        diScheme.set("database", scheme.getDatabase());
        diScheme.set("mappingversion",scheme.getMappingVersion());

        String issrcNumber = null;
        // A source product is derived only for current-system-table sources, from the target type:
        // 3, 1, 2, 6 and 5 each select one product. Other target types or source types leave issrc
        // unset.
        if(DIDataSrcTypeEnum.CurSysTable.getValue().equals(datasrctype)){
            if("3".equals(targtype)){
                issrcNumber = IntegrateProductEnum.DIMIDEXProduct.getNumber();
            } else if("1".equals(targtype)){
                issrcNumber = IntegrateProductEnum.DIMIDProduct.getNumber();
            } else if("2".equals(targtype)){
                issrcNumber = IntegrateProductEnum.DIMIDEXBcmProduct.getNumber();
            } else if("6".equals(targtype)){
                issrcNumber = IntegrateProductEnum.DIMIDEntriesProduct.getNumber();
            } else if("5".equals(targtype)){
                issrcNumber = IntegrateProductEnum.DITableProduct.getNumber();
            }
        }
        // Like istarg, issrc is only set when the derived product number exists in the product
        // table.
        if(StringUtils.isNotEmpty(issrcNumber)){
            DynamicObject middle = BusinessDataServiceHelper.loadSingle("epdm_diproduct", "id,name,number", new QFilter[] {
                    new QFilter("number", "=", issrcNumber)});
            if(middle != null){
                diScheme.set("issrc", middle);
            }
        }


        List<DISchemeParamBO> paramList = scheme.getParamList();
        // Without parameters the header is saved alone. Both paths return the same new scheme id.
        if (paramList == null || paramList.size() == 0) {
            SaveServiceHelper.save(new DynamicObject[] {diScheme});
            return Pair.onePair(null, schemeId);
        }

        List<DynamicObject> entryEntityList = new ArrayList<>(paramList.size());
        for (DISchemeParamBO param : paramList) {
            // Parameter rows are built with the entry type of the scheme's entryentity collection
            // and replace that collection before the one save below.
            DynamicObject dyo = new DynamicObject(diScheme.getDynamicObjectCollection("entryentity").getDynamicObjectType());
            dyo.set("paramname", param.getParamname());
            dyo.set("canbenull", param.getCanbenull());
            dyo.set("issyspreset", param.getIssyspreset());
            dyo.set("srcparamnumber", param.getSrcparamnumber());
            dyo.set("defaultvalue", param.getDefaultvalue());
            entryEntityList.add(dyo);
        }

        diScheme.set("entryentity", entryEntityList);
        SaveServiceHelper.save(new DynamicObject[] {diScheme});
        return Pair.onePair(null, schemeId);
    }

}
