/*
 * Turns one ETL task record into a DISchemeBO, the data integration scheme that describes how
 * source columns map onto target dimensions and members. buildDiSchemeBO fills the scheme header
 * and then calls the import model, base attribute, dimension mapping, member mapping and parameter
 * builders in that order. Each builder reads the shared etlTaskInfo on its own. When
 * isEntriesTarget holds, three things change: the target type is "6", every mapping is treated as
 * SIMPLE, and the target column stands in as the source column. Member mapping map keys use the
 * same "target-source" strings that getDimMappingField gives to dimension mappings, so the two
 * lists line up.
 */
package kd.epm.epdm.business.etl.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.bo.DIBaseAttrBO;
import kd.epm.epdm.business.di.bo.DIDimMappingBO;
import kd.epm.epdm.business.di.bo.DIDimMappingSrcBO;
import kd.epm.epdm.business.di.bo.DIDimMappingTarBO;
import kd.epm.epdm.business.di.bo.DIDimMappingTarDefBO;
import kd.epm.epdm.business.di.bo.DIImportModelBO;
import kd.epm.epdm.business.di.bo.DIMembMappingBO;
import kd.epm.epdm.business.di.bo.DIMembMappingValueBO;
import kd.epm.epdm.business.di.bo.DISchemeBO;
import kd.epm.epdm.business.di.bo.DISchemeParamBO;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.util.IDataModelUtils;

public abstract class AbstractDISchemeBoService {

    protected static final Log log = LogFactory.getLog(AbstractDISchemeBoService.class);

    /**
     * Task record that every builder reads field by field; subclasses share it through this
     * protected field, and nothing here re-queries it.
     */
    protected DynamicObject etlTaskInfo;

    public AbstractDISchemeBoService(DynamicObject etlTaskInfo) {
        this.etlTaskInfo = etlTaskInfo;
    }

    /**
     * Sets header fields straight from the task, then delegates to the builders. The values "NG"
     * and "2", and calculate=false, are fixed for every scheme. Creator and create time are taken
     * from the current request at each call.
     */
    public DISchemeBO buildDiSchemeBO() {
        DISchemeBO diSchemeBO = new DISchemeBO();
        diSchemeBO.setModel(etlTaskInfo.getLong("modeltar_id"));
        diSchemeBO.setBusModel(etlTaskInfo.getLong("bizmodeltarid"));
        diSchemeBO.setApp(etlTaskInfo.getString("apptar"));

        diSchemeBO.setNumber(etlTaskInfo.getString("number"));
        diSchemeBO.setName(etlTaskInfo.getString("name"));
        diSchemeBO.setIstarg("NG");
        diSchemeBO.setDatasrctype("2");
        diSchemeBO.setTargtype(getTargetType());
        // The default measure and text fields go through the same formatMidTableFieldName call as
        // source columns in getMappingSrcColumn, so their names match the source column names used
        // elsewhere in the scheme.
        diSchemeBO.setSinglemetric(EPDMETLTaskHelper.formatMidTableFieldName(etlTaskInfo.getString("defaultmeasure")));
        diSchemeBO.setTextfield(EPDMETLTaskHelper.formatMidTableFieldName(etlTaskInfo.getString("defaultmeatext")));
        diSchemeBO.setSpecialmappingable(etlTaskInfo.getBoolean("specialmapping"));
        diSchemeBO.setStartodefault(etlTaskInfo.getBoolean("startodefault"));
        diSchemeBO.setCalculate(Boolean.FALSE);
        diSchemeBO.setCreator(RequestContext.get().getCurrUserId());
        diSchemeBO.setCreatetime(new Date());
        diSchemeBO.setExtendstable(EPDMETLTaskHelper.getMultiDsMidTableRuning(etlTaskInfo));
        diSchemeBO.setDatabase(EPDMConstant.getDBRoute().getRouteKey());

        // The member mapping map built below is keyed by the same strings that buildDimMappingList
        // stores as mapping numbers. Both come from getDimMappingField.
        diSchemeBO.setImportModel(buildDIImportModelBO());
        diSchemeBO.setBaseAttrList(buildBaseAttrList());
        diSchemeBO.setDimMappingList(buildDimMappingList());
        diSchemeBO.setMembMappingMap(buildMemMapping());
        diSchemeBO.setParamList(buildParamList());

        return diSchemeBO;
    }

    /**
     * Picks a target type code by precedence. An entries target gives "6". An EMR app gives "3"
     * for a multi model with isextmulti set, or "4" for a relation model. A CM app with a non-zero
     * business model id gives "2". Anything else, including an EMR business model that is not
     * found, gives "1".
     */
    protected String getTargetType() {
        if (EPDMETLTaskHelper.isEntriesTarget(etlTaskInfo)) {
            return "6";
        }
        String appTar = etlTaskInfo.getString("apptar");
        if (AppTypeEnum.EMR.getAppNum().equals(appTar)) {
            DynamicObject bizModel = EPDMETLTaskHelper.qryBizModelById(etlTaskInfo.getLong("bizmodeltarid"), AppTypeEnum.EMR.getAppNum());
            if (bizModel != null) {
                String modeltype = bizModel.getString("type");
                // A multi model without isextmulti falls through to "1", just as other EMR model
                // types do.
                if (modeltype.equals(BizModelTypeEnum.MUITL.getValue()) && bizModel.getBoolean("isextmulti")) {
                    return "3";
                }
                if (modeltype.equals(BizModelTypeEnum.RELATION.getValue())) {
                    return "4";
                }
            }
        } else if (AppTypeEnum.CM.getAppNum().equals(appTar)) {
            long bizmodeltarid = etlTaskInfo.getLong("bizmodeltarid");
            // A zero id means no business model is set, so a CM task without one ends with "1".
            if (bizmodeltarid != 0) {
                return "2";
            }
        }

        return "1";
    }

    /**
     * Mirrors the scheme header for the import model. otherdim is left empty, and the
     * other-dimension list is loaded separately by task id. Force clear is always off.
     */
    protected DIImportModelBO buildDIImportModelBO() {
        DIImportModelBO importModelBO = new DIImportModelBO();
        importModelBO.setNumber(etlTaskInfo.getString("number"));
        importModelBO.setName(etlTaskInfo.getString("name"));
        importModelBO.setImportmode(etlTaskInfo.getString("importmode"));
        importModelBO.setOtherdim("");
        importModelBO.setModel(etlTaskInfo.getLong("modeltar_id"));
        importModelBO.setBusmodel(etlTaskInfo.getLong("bizmodeltarid"));
        importModelBO.setForceclear(Boolean.FALSE);
        importModelBO.setCreator(RequestContext.get().getCurrUserId());
        importModelBO.setCreatedate(new Date());
        importModelBO.setOtherList(DIIntegrationUtil.getOtherDimConfigOnTask(etlTaskInfo.getLong("id")));
        importModelBO.setApp(etlTaskInfo.getString("apptar"));
        return importModelBO;
    }

    /**
     * Produces one system attribute for each field of the task's target data model, then adds a
     * trailing "$metric$" attribute. For example, a model with 3 fields yields 4 attributes.
     */
    protected List<DIBaseAttrBO> buildBaseAttrList() {
        List<DIBaseAttrBO> baseAttrList = new ArrayList<>(16);
        JSONArray fieldsArray = DataModelServiceHelper.get().getDataModelFields(EPDMETLTaskHelper.getTargetDataModel(etlTaskInfo).getLong("id"));
        for (Object object : fieldsArray) {
            JSONObject jsonObject = (JSONObject) object;
            DIBaseAttrBO baseAttrBO = new DIBaseAttrBO();
            baseAttrBO.setNumber(jsonObject.getString("field"));
            baseAttrBO.setName(jsonObject.getString("label"));
            baseAttrBO.setIssys(true);
            baseAttrBO.setEntitynumber("");
            baseAttrBO.setCreator(RequestContext.get().getCurrUserId());
            baseAttrBO.setCreatetime(new Date());
            baseAttrList.add(baseAttrBO);
        }
        // "$metric$" must exist as a base attribute because COMBO and SPECIAL mappings add it as
        // an extra source column in getDimMappingField and buildDimMappingList.
        DIBaseAttrBO baseAttrBO = new DIBaseAttrBO();
        baseAttrBO.setNumber("$metric$");
        baseAttrBO.setName("$metric$");
        baseAttrBO.setIssys(true);
        baseAttrBO.setEntitynumber("");
        baseAttrBO.setCreator(RequestContext.get().getCurrUserId());
        baseAttrBO.setCreatetime(new Date());
        baseAttrList.add(baseAttrBO);
        return baseAttrList;
    }

    /**
     * Builds the key "target-source" and appends ",$metric$" for COMBO or SPECIAL mappings.
     * Example: target "entity", source "f1,f2" and type COMBO give "entity-f1,f2,$metric$".
     */
    private String getDimMappingField(DynamicObject mapping) {
        String tarField = mapping.getString("tar_column");
        String srcField = getMappingSrcColumn(mapping);
        String mappedType = getMappedType(mapping);
        //若是组合匹配或特殊映射，则增加附加列$metric$
        if (DimMappTypeEnum.COMBO.getCode().equals(mappedType) || DimMappTypeEnum.SPECIAL.getCode().equals(mappedType)) {
            return tarField + "-" + srcField + "," + "$metric$";
        }
        return tarField + "-" + srcField;
    }

    /**
     * Returns the normalized, lower-cased source column list. Each comma-separated part is
     * formatted on its own and then the parts are joined again. Example: "A,B" becomes
     * format(A)+","+format(B), lower-cased. For entries targets the target column is used instead.
     */
    private String getMappingSrcColumn(DynamicObject mapping) {
        //实体表到非树形结构时,映射源维度编码为目标表字段
        if (EPDMETLTaskHelper.isEntriesTarget(etlTaskInfo)) {
            return mapping.getString("tar_column").toLowerCase(Locale.ROOT);
        }
        String srcField = mapping.getString("src_column");
        if (srcField.contains(",")) {
            String[] srcArray = srcField.split(",");
            for (int i = 0; i < srcArray.length; i++) {
                srcArray[i] = EPDMETLTaskHelper.formatMidTableFieldName(srcArray[i]);
            }
            srcField = String.join(",", srcArray);
        } else {
            srcField = EPDMETLTaskHelper.formatMidTableFieldName(srcField);
        }
        // An empty result becomes "", so callers that check isNotEmpty add no source rows.
        if (StringUtils.isNotEmpty(srcField)) {
            return srcField.toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /**
     * Builds one DIDimMappingBO per mapping entry, with its source rows and target rows. Target
     * dimensions are resolved against the dimensions of the target link, model and business model.
     */
    protected List<DIDimMappingBO> buildDimMappingList() {
        DynamicObject link = etlTaskInfo.getDynamicObject("linktar");
        String app = etlTaskInfo.getString("apptar");
        DynamicObject modelValue = etlTaskInfo.getDynamicObject("modeltar");
        String modelNum = (modelValue == null) ? "" : modelValue.getString("shownumber");
        DynamicObject bizModelValue = EPDMETLTaskHelper.qryBizModelById(etlTaskInfo.getLong("bizmodeltarid"), app);
        String bizModelNum = (bizModelValue == null) ? "" : bizModelValue.getString("number");

        // Dimensions are indexed by number so each target column can be looked up. With duplicate
        // numbers the later entry wins.
        ArrayList<HashMap> dimsData = EPDMETLTaskHelper.qryDims(link, app, modelNum, bizModelNum);
        Map<String, HashMap> dimMap = new HashMap<>(16);
        dimsData.forEach(d -> dimMap.put(D.s(d.get("number")), d));

        //获取字段映射表
        DynamicObjectCollection mappingEntries = etlTaskInfo.getDynamicObjectCollection("mapping_entries");
        List<DIDimMappingBO> dimMappingList = new ArrayList<>(16);
        for (DynamicObject mapping : mappingEntries) {
            //目标字段
            String tarField = mapping.getString("tar_column");
            String tarDesc = mapping.getString("tar_desc");

            //数据源字段
            String srcField = getMappingSrcColumn(mapping);
            String srcDesc;
            // For entries targets the source column is the target column, so the target
            // description is reused.
            if (EPDMETLTaskHelper.isEntriesTarget(etlTaskInfo)) {
                srcDesc = tarDesc;
            } else {
                srcDesc = mapping.getString("src_desc");
            }

            DIDimMappingBO dimMapping = new DIDimMappingBO();
            String mappedType = getMappedType(mapping);
            // Target-default mappings are keyed by the bare target column. All other types use the
            // compound key, which also keys their member mappings.
            if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappedType)) {
                dimMapping.setNumber(tarField);
                dimMapping.setName(tarDesc);
            } else {
                dimMapping.setNumber(getDimMappingField(mapping));
                dimMapping.setName(tarDesc + "-" + srcDesc);
            }
            dimMapping.setCreator(RequestContext.get().getCurrUserId());
            dimMapping.setCreatetime(new Date());
            dimMapping.setMappedtype(mappedType);
            int priority = mapping.getInt("priority");
            // An unset priority of 0 is stored as 1. Any other value, negative included, is kept
            // as it is.
            if(priority == 0){
                priority = 1;
            }
            dimMapping.setPriority(priority);
            dimMapping.setSequence(mapping.getInt("seq"));

            //添加源映射信息
            long srcSeq = 1;
            // With no source column there are no source rows, and no "$metric$" row either, even
            // for COMBO or SPECIAL.
            if (StringUtils.isNotEmpty(srcField)) {
                for (String src : srcField.split(",")) {
                    DIDimMappingSrcBO mappingSrcBO = new DIDimMappingSrcBO();
                    mappingSrcBO.setSrcbyfrom(DIDimMappingBO.TAGBYFROM_OTHER);
                    mappingSrcBO.setSrcdimtype("epdm_dibaseentlist");
                    mappingSrcBO.setSrcdimensionnum(src);
                    mappingSrcBO.setSeq(srcSeq++);
                    dimMapping.getSrcList().add(mappingSrcBO);
                }
                if (DimMappTypeEnum.COMBO.getCode().equals(mappedType) || DimMappTypeEnum.SPECIAL.getCode().equals(mappedType)) {
                    DIDimMappingSrcBO mappingSrcBO = new DIDimMappingSrcBO();
                    mappingSrcBO.setSrcbyfrom(DIDimMappingBO.TAGBYFROM_OTHER);
                    mappingSrcBO.setSrcdimtype("epdm_dibaseentlist");
                    mappingSrcBO.setSrcdimensionnum("$metric$");
                    mappingSrcBO.setSeq(srcSeq++);
                    dimMapping.getSrcList().add(mappingSrcBO);
                }
            }

            //添加目标映射信息
            long tarNum = 1;
            // Each comma-separated target column becomes its own target row, numbered from 1.
            for (String tar : tarField.split(",")) {
                DIDimMappingTarBO mappingTarBO = new DIDimMappingTarBO();
                mappingTarBO.setTagbyfrom(DIDimMappingBO.TAGBYFROM_CQ);
                // A target column with no matching dimension gets an empty dimension type here and
                // dimension id 0 below.
                mappingTarBO.setTagdimtype(dimMap.get(tar) == null ? "" : D.s(dimMap.get(tar).get("membermodel")));
                if (AppTypeEnum.EMR.getAppNum().equals(app)) {
                    // The EMR business model is queried again for each target column. When it is
                    // extended-multi and no dimension type was found, "emr_dimension" is used.
                    DynamicObject bizModel = EPDMETLTaskHelper.qryBizModelById(etlTaskInfo.getLong("bizmodeltarid"), AppTypeEnum.EMR.getAppNum());
                    if (bizModel != null && bizModel.getBoolean("isextmulti") && StringUtils.isEmpty(mappingTarBO.getTagdimtype())) {
                        mappingTarBO.setTagdimtype("emr_dimension");
                    }
                }
                mappingTarBO.setTagdimension(dimMap.get(tar) == null ? 0 : D.l(dimMap.get(tar).get("id")));
                mappingTarBO.setTagdimensionnum(tar);
                mappingTarBO.setSeq(tarNum++);
                // A target default carries exactly one default member. Its number and name both
                // come from fixed_value.
                if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappedType)) {
                    DIDimMappingTarDefBO tarDefBO = new DIDimMappingTarDefBO();
                    tarDefBO.setTagmemb(1L);
                    tarDefBO.setTargetmemnum(mapping.getString("fixed_value"));
                    tarDefBO.setTagmemname(mapping.getString("fixed_value"));
                    tarDefBO.setSeq(1L);
                    List<DIDimMappingTarDefBO> dimMappingTarDefList = new ArrayList<>(10);
                    dimMappingTarDefList.add(tarDefBO);
                    mappingTarBO.setDimMappingTarDefList(dimMappingTarDefList);
                }

                dimMapping.getTarList().add(mappingTarBO);
            }

            dimMappingList.add(dimMapping);

        }
        return dimMappingList;
    }

    /**
     * Builds the member mappings keyed by getDimMappingField. TARGET_DEFAULT and MEASURE entries
     * get none. An entry without a member map gets the default star mapping, and the rest load
     * their configured ranges. Entries that produce the same key overwrite one another.
     */
    public Map<String, List<DIMembMappingBO>> buildMemMapping() {
        Map<String, List<DIMembMappingBO>> mappingMap = new HashMap<>(16);
        DynamicObjectCollection mappingEntries = etlTaskInfo.getDynamicObjectCollection("mapping_entries");
        for (DynamicObject mapping : mappingEntries) {
            String mappedType = getMappedType(mapping);
            if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappedType) ||
                    DimMappTypeEnum.MEASURE.getCode().equals(mappedType)) {
                continue;
            }
            String tarField = mapping.getString("tar_column");
            String srcField = getMappingSrcColumn(mapping);
            DynamicObject memberMap = mapping.getDynamicObject("membermap");
            if (null == memberMap) {
                addDefaultMemberMapping(mappingMap, tarField, srcField, mapping);
                continue;
            }
            Long memberMapId = memberMap.getLong("id");
            addMemberMapping(mappingMap, memberMapId, mapping);
        }

        return mappingMap;
    }

    /**
     * Selects member map source ranges whose srcfields equal the raw src_column, with or without
     * ",$metric$", narrowed by source model conditions. For one-to-one mappings the preset public
     * range is OR-ed onto the filter built so far.
     */
    public QFilter getRangeFilterByMemberMap(DynamicObject mapping) {
        String srcField = mapping.getString("src_column");
        // 查询条件中: srcfields = srcField OR srcfields = "srcField,$metric$"
        QFilter rangeFilter = new QFilter("srcfields", "in", Lists.newArrayList(srcField, srcField + "," + "$metric$"));
        // For a multi data source the source model is required, plus the business model for BGMD
        // or the data model for EMR. Other sources are narrowed by data model only.
        if (EPDMETLTaskHelper.isMultiDsSrc(etlTaskInfo)) {
            rangeFilter.and("model", "=", IDataModelUtils.getEntityValue(etlTaskInfo, "modelsrc", "id"));
            String appSrc = etlTaskInfo.getString("appsrc");
            if (AppTypeEnum.BGMD.getAppNum().equalsIgnoreCase(appSrc)) {
                rangeFilter.and("bizmodel", "=", IDataModelUtils.getObjectValue(etlTaskInfo, "bizmodelsrcid"));
            } else if (AppTypeEnum.EMR.getAppNum().equalsIgnoreCase(appSrc)) {
                rangeFilter.and("srcmodel.id", "=", IDataModelUtils.getEntityValue(etlTaskInfo, "datamodesrc", "id"));
            }
        } else {
            rangeFilter.and("srcmodel.id", "=", IDataModelUtils.getEntityValue(etlTaskInfo, "datamodesrc", "id"));
        }


        if (isOneToOneMapping(mapping, srcField)) {
            //参与范围过滤条件是"公共"，同时是预置的
            QFilter rangeFilter3 = new QFilter("number", "=", DISrcrangePresetEnum.Public.getNumber()).and("ispreset", "=", "1");
            rangeFilter = rangeFilter.or(rangeFilter3);
        }
        return rangeFilter;
    }

    /**
     * Queries the matching range ids and then loads their group mappings. If either step comes
     * back empty, the default star mapping is used instead. Otherwise each loaded member becomes
     * one DIMembMappingBO with sorted source and target values.
     */
    protected void addMemberMapping(Map<String, List<DIMembMappingBO>> mappingMap, Long memberMapId, DynamicObject mapping) {
        String srcField = getMappingSrcColumn(mapping);
        String tarField = mapping.getString("tar_column");

        List<Long> rangeIdList = DIMemberMapHelper.get().querySrcRangesIds(memberMapId, null, getRangeFilterByMemberMap(mapping));
        log.info("DISchemeBOService.addMemberMapping rangeIdList:{}", rangeIdList);
        if (CollectionUtils.isEmpty(rangeIdList)) {
            addDefaultMemberMapping(mappingMap, tarField, srcField, mapping);
            return;
        }

        List<DynamicObject> memberList = DIMemberMapHelper.get().loadGroupmap(rangeIdList);
        if (CollectionUtils.isEmpty(memberList)) {
            addDefaultMemberMapping(mappingMap, tarField, srcField, mapping);
            return;
        }

        // 该集合目标DI模型中字段名和字段值集合的一种对应关系
        List<DIMembMappingBO> membMappingBOList = new ArrayList<>(10);
        // The list is put into the map before it is filled. Because the map holds the same list
        // object, later additions are visible through the map.
        mappingMap.put(getDimMappingField(mapping), membMappingBOList);
        for (DynamicObject member : memberList) {

            DIMembMappingBO membMappingBO = new DIMembMappingBO();
            membMappingBOList.add(membMappingBO);
            membMappingBO.setOrder(member.getInt("order"));
            // Weight is read as a string and parsed. A non-numeric value throws
            // NumberFormatException and stops the build.
            membMappingBO.setWeight(Double.parseDouble(member.getString("weight")));
            membMappingBO.setCalculate(member.getInt("computeoprt"));
            membMappingBO.setLevel(member.getInt("level"));
            membMappingBO.setDseq(member.getInt("dseq"));
            membMappingBO.setCreator(RequestContext.get().getCurrUserId());
            membMappingBO.setCreatetime(new Date());
            membMappingBO.setId(member.getLong("id"));

            // 目标成员集合
            List<DIMembMappingValueBO> targetValue = new ArrayList<>(10);
            for (DynamicObject tar : member.getDynamicObjectCollection("isgrouptargmapentry")) {
                DIMembMappingValueBO targetValueBO = new DIMembMappingValueBO();
                targetValue.add(targetValueBO);
                targetValueBO.setName(tar.getString("tarmembname"));
                targetValueBO.setNumber(tar.getString("tarmembnumber"));
                targetValueBO.setSeq(tar.getInt("seq"));
            }

            // 特殊处理, 维度源成员保存时拆分为多个, 这里组装回来
            List<DIMembMappingValueBO> sourceValue = new ArrayList<>(10);
            // Source rows are grouped by source dimension id. Each group yields one value: seq,
            // scope and name come from the group's first row, and the number is combined from all
            // rows by getSrcNumber.
            DynamicObjectCollection srcCollection = member.getDynamicObjectCollection("isgroupsrcmapentry");
            Map<Long, List<DynamicObject>> srcMap = new HashMap<>(16);
            for (DynamicObject src : srcCollection) {
                Long srcDimensionId = src.getLong("srcdimension");
                if (srcMap.containsKey(srcDimensionId)) {
                    srcMap.get(srcDimensionId).add(src);
                } else {
                    srcMap.put(srcDimensionId, Lists.newArrayList(src));
                }
            }
            for (Map.Entry<Long, List<DynamicObject>> entry : srcMap.entrySet()) {
                List<DynamicObject> srcList = srcMap.get(entry.getKey());
                DIMembMappingValueBO sourceValueBO = new DIMembMappingValueBO();
                sourceValue.add(sourceValueBO);
                sourceValueBO.setSeq(srcList.get(0).getInt("seq"));
                sourceValueBO.setScope(srcList.get(0).getString("scope"));
                sourceValueBO.setName(srcList.get(0).getString("srcmembname"));
                sourceValueBO.setNumber(DIIntegrationUtil.getSrcNumber(srcList));
            }
            // HashMap iteration order is not defined, so both lists are sorted by seq to give a
            // stable order.
            sourceValue.sort((o, o2) -> Integer.compare(o.getSeq(), o2.getSeq()));
            targetValue.sort((o, o2) -> Integer.compare(o.getSeq(), o2.getSeq()));
            membMappingBO.setTargetValue(targetValue);
            membMappingBO.setSourceValue(sourceValue);
        }

    }

    /**
     * 增加默认的成员维度映射,*(星号)->*(星号)
     */
    protected void addDefaultMemberMapping(Map<String, List<DIMembMappingBO>> mappingMap, String tarField, String srcField, DynamicObject mapping) {
        // Mappings that are not one-to-one get no map entry, so their key is absent.
        if (!isOneToOneMapping(mapping, srcField)) {
            return;
        }
        // 该集合目标DI模型中字段名和字段值集合的一种对应关系
        List<DIMembMappingBO> membMappingBOList = new ArrayList<>(10);
        DIMembMappingBO membMappingBO = new DIMembMappingBO();
        membMappingBOList.add(membMappingBO);
        mappingMap.put(getDimMappingField(mapping), membMappingBOList);
        membMappingBO.setOrder(1);
        membMappingBO.setWeight(1.0);
        membMappingBO.setCalculate(1);
        membMappingBO.setLevel(1);
        membMappingBO.setDseq(1);
        membMappingBO.setCreator(RequestContext.get().getCurrUserId());
        membMappingBO.setCreatetime(new Date());
        membMappingBO.setId(0L);

        // 目标成员集合
        List<DIMembMappingValueBO> targetValue = new ArrayList<>(10);

        // 将tarField用逗号分割成多个字段，每个字段都生成一个全维映射
        for (String tar : tarField.split(",")) {
            DIMembMappingValueBO targetValueBO = new DIMembMappingValueBO();
            targetValue.add(targetValueBO);
            targetValueBO.setName(tar);
            targetValueBO.setNumber("*");
            targetValueBO.setSeq(1);
        }

        List<DIMembMappingValueBO> sourceValue = new ArrayList<>(10);

        // 将srcField用逗号分割成多个字段，每个字段都生成一个全维映射
        for (String src : srcField.split(",")) {
            DIMembMappingValueBO sourceValueBO = new DIMembMappingValueBO();
            sourceValue.add(sourceValueBO);
            sourceValueBO.setName(src);
            sourceValueBO.setNumber("*");
        }
        membMappingBO.setTargetValue(targetValue);
        membMappingBO.setSourceValue(sourceValue);
    }

    /**
     * True only when the type is SIMPLE, EXDEND or MEASURE and there is exactly one source column.
     * Example: "f1" is true and "f1,f2" is false. An empty source splits into one element, so it
     * also passes.
     */
    protected boolean isOneToOneMapping(DynamicObject mapping, String srcField) {
        String mappedType = getMappedType(mapping);
        List<String> defaultMapList = Lists.newArrayList(DimMappTypeEnum.SIMPLE.getCode(), DimMappTypeEnum.EXDEND.getCode(), DimMappTypeEnum.MEASURE.getCode());
        if (!defaultMapList.contains(mappedType)) {
            return false;
        }
        if (srcField.split(",").length > 1) {
            return false;
        }
        return true;
    }

    /**
     * Entries targets always report SIMPLE, so in that mode no mapping is handled as COMBO,
     * SPECIAL, TARGET_DEFAULT or MEASURE.
     */
    protected String getMappedType(DynamicObject mapping) {
        if (EPDMETLTaskHelper.isEntriesTarget(etlTaskInfo)) {
            return DimMappTypeEnum.SIMPLE.getCode();
        } else {
            return mapping.getString("mappedtype");
        }
    }

    /**
     * The base scheme has no parameters; subclasses can override this to supply them.
     */
    protected List<DISchemeParamBO> buildParamList() {
        return new ArrayList<>(10);
    }

}
