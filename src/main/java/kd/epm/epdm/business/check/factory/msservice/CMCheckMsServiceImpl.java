/*
 * Implements the check service contract by forwarding member queries and adjustment-entry push and
 * back requests to CheckMsServiceHelper, and by building field and period-mapping data locally.
 * The member queries serialize the QueryMemberDTO with JSONUtils, send it, and parse the JSON
 * reply into typed maps with fastjson. Each of the five invoke methods logs any Throwable and
 * rethrows it as a KDBizException carrying the throwable's text. getEntryModelSyncFields merges
 * remote adjustment-entry fields with the model's dimension fields into one ordered map.
 * getPeriodMapping reads a member map's period group maps to turn source period numbers into
 * target year and period pairs, caching the result per plan in ThreadCache.
 */
package kd.epm.epdm.business.check.factory.msservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;
import kd.epm.epdm.business.check.servicehelper.CheckMsServiceHelper;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.SrcRange;

public class CMCheckMsServiceImpl implements ICheckMsService {
    /**
     * Used only by the invoke methods, to record the full failure before it is rethrown.
     */
    protected static final WatchLogger LOG=EpbsLogFactory.getWatchLogInstance(CMCheckMsServiceImpl.class);
    @Override
    public Map<Long, MemberTreeNode> invokeQueryEntityMember(QueryMemberDTO queryMemberDTO) {
        try {
            // The DTO travels as a JSON string, and the reply comes back as JSON text.
            String res=CheckMsServiceHelper.invokeQueryCMEntityMember(JSONUtils.toString(queryMemberDTO));


            // The anonymous TypeReference keeps the generic type, so fastjson builds Long keys and
            // MemberTreeNode values rather than plain JSONObjects. The empty Feature array adds no
            // parser features.
            return JSON.parseObject(res,new TypeReference<Map<Long, MemberTreeNode>>() {},new Feature[0]);
        }catch (Throwable e){
            LOG.error(ResManager.loadKDString("CM-接口(invokeQueryEntityMember)内部异常","CMCheckMsServiceImpl_1",
                    "epm-epml-business"), e);
            // The stack trace goes only to the log. The exception thrown to the caller carries the
            // throwable's text as its message.
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    @Override
    public List<String> invokeQueryProcssMember(QueryMemberDTO queryMemberDTO) {
        try {
            // The helper already returns a typed list, so no parsing step is needed here.
            return CheckMsServiceHelper.invokeQueryCMProcssMember(JSONUtils.toString(queryMemberDTO));
        }catch (Throwable e){
            LOG.error(ResManager.loadKDString("CM-接口(invokeQueryProcssMember)内部异常","CMCheckMsServiceImpl_2",
                    "epm-epml-business"), e);
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    @Override
    public Map<String, Map<String, MemberTreeNode>> invokeQueryMinCommonParentEntity(QueryMemberDTO queryMemberDTO,
                                                                                     Collection<Pair<String,String>> orgNumPair) {
        try {
            // The values are mixed: the DTO is a JSON string, while the pairs stay as objects. The
            // whole map is then byte-serialized in one go.
            Map<String, Object> paramMap=new HashMap<>(16);
            paramMap.put("queryMemberDTO",JSONUtils.toString(queryMemberDTO));
            paramMap.put("orgNums",orgNumPair);

            String res=CheckMsServiceHelper.invokeQueryCMMinCommonParentEntity(ObjectSerialUtil.toByteSerialized(paramMap));
            return JSON.parseObject(res,new TypeReference<Map<String, Map<String, MemberTreeNode>>>() {},new Feature[0]);
        }catch (Throwable e){
            LOG.error(ResManager.loadKDString("CM-接口(invokeQueryMinCommonParentEntity)内部异常","CMCheckMsServiceImpl_3",
                    "epm-epml-business"), e);
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    @Override
    public Map<String, Object> invokePushAdjustEntry(QueryMemberDTO queryMemberDTO,Map<String, Object> createParam) {
        try{
            // The copy keeps the caller's map unchanged when the queryMemberDTO key is added. Any
            // queryMemberDTO entry the caller already supplied is overwritten in the copy.
            Map<String,Object> createParamClone=new HashMap<>(createParam);
            createParamClone.put("queryMemberDTO",JSONUtils.toString(queryMemberDTO));
            return CheckMsServiceHelper.invokeCreateIntegrateCMAdjustEntry(createParamClone);
        }catch (Throwable e){
            LOG.error(ResManager.loadKDString("CM-接口(invokePushAdjustEntry)内部异常","CMCheckMsServiceImpl_4",
                    "epm-epml-business"), e);
            throw new KDBizException(ThrowableHelper.toString(e));
        }

    }

    @Override
    public OperationResult invokeBackAdjustEntry(QueryMemberDTO queryMemberDTO, Map<String, Object> createParam) {
        try{
            // Same copy-and-add step as in invokePushAdjustEntry, so the caller's createParam is
            // left untouched.
            Map<String,Object> createParamClone=new HashMap<>(createParam);
            createParamClone.put("queryMemberDTO",JSONUtils.toString(queryMemberDTO));
            return CheckMsServiceHelper.invokeBackIntegrateCMAdjustEntry(createParamClone);
        }catch (Throwable e){
            LOG.error(ResManager.loadKDString("CM-接口(invokeBackAdjustEntry)内部异常","CMCheckMsServiceImpl_5",
                    "epm-epml-business"), e);
            throw new KDBizException(ThrowableHelper.toString(e));
        }

    }

    /**
     * There is no try block here, so failures from the helper or the dimension lookup reach the
     * caller unwrapped.
     */
    @Override
    public Map<String, Field> getEntryModelSyncFields(String modeltype, long modelid,String modelbasetype,MDModel epbsModel) {
        // Insertion order is kept: remote entry fields come first, then dimension fields. If a
        // dimension number equals an entry fieldkey, the dimension's Field replaces that value but
        // keeps the original position.
        Map<String,Field> entrySyncFields=new LinkedHashMap<>(16);
        // Each row is a map read through the keys fieldkey, label, fieldname and datatype.
        List<Map<String,Object>> entryFields=CheckMsServiceHelper.invokeQueryIntegrateCMAdjustEntryFields();
        for (Map<String, Object> entryModelField : entryFields) {
            Field field=new Field();
            field.setField((String) entryModelField.get("fieldkey"));
            field.setLabel((String) entryModelField.get("label"));
            field.setContent(new LocaleString((String) entryModelField.get("fieldname")));
            field.setDataType((String) entryModelField.get("datatype"));
            // Every entry field gets the same fixed length 500, is non-primary and preset, and is
            // stamped with the current user and time.
            field.setDataLen(500);
            field.setPrimary(false);
            field.setPreset(true);
            field.setCreater(RequestContext.getOrCreate().getCurrUserId());
            field.setCreatetime(new Date());
            entrySyncFields.put(field.getField(),field);
        }

        // The dimension fields always come from the Olap form with model id 0 and base type
        // epbs_model, resolved against the given epbsModel.
        List<FieldInfo> dimFields= DIMemberMapHelper.get().getDataModelFields(DISrcrangePresetEnum.Olap.getForm(),
                0L,"epbs_model",epbsModel);

        for (FieldInfo dimField : dimFields) {
            Field field=new Field();
            field.setField(dimField.getNumber());
            // The match ignores case. For example, "year" or "Currency" gets the entry-header
            // label, while a dimension such as "Entity" gets the entry-row label.
            if (!"Scenario".equalsIgnoreCase(dimField.getNumber()) && !"Year".equalsIgnoreCase(dimField.getNumber())
            && !"Period".equalsIgnoreCase(dimField.getNumber()) && !"Currency".equalsIgnoreCase(dimField.getNumber())
            &&!"Process".equalsIgnoreCase(dimField.getNumber())){
                field.setLabel(ResManager.loadKDString("分录行","CMCheckMsServiceImpl_7",
                        "epm-epml-business"));
            }else {
                field.setLabel(ResManager.loadKDString("分录头","CMCheckMsServiceImpl_6",
                        "epm-epml-business"));
            }
            field.setContent(new LocaleString(dimField.getName()));
            // Every dimension field is typed VARCHAR, whatever its dimension.
            field.setDataType(DbFieldDateTypeEnum.VARCHAR.getNumber());
            field.setDataLen(500);
            field.setPrimary(false);
            field.setPreset(true);
            field.setCreater(RequestContext.getOrCreate().getCurrUserId());
            field.setCreatetime(new Date());
            entrySyncFields.put(field.getField(),field);
        }
        return entrySyncFields;
    }

    @Override
    public Map<String, Pair<String, String>> getPeriodMapping(OrgStructPlan orgStructPlan) {
        // A null plan returns a new mutable empty map and never touches the cache.
        if (orgStructPlan==null){
            return new HashMap<>(16);
        }
        // The cache key joins a fixed prefix with the plan id, so plan id 1001 gives
        // "getPeriodMapping1001". While that thread cache holds the entry, the loader below runs
        // once per plan id.
        return (Map)ThreadCache.get("getPeriodMapping" + orgStructPlan.getId(), ()->{
            Map<String, Pair<String,String>> result = new HashMap<>(16);
            // The existence check comes before loading, so a missing member map gives a message
            // naming the plan rather than failing inside the load.
            if (!QueryServiceHelper.exists("epdm_dimembermap",orgStructPlan.getMemberMapId())){
                throw new KDBizException(ResManager.loadKDString("架构方案%s未配置期间映射。",
                        "CMCheckMsServiceImpl_8", "epm-epml-business",orgStructPlan.getNumber()));
            }
            MemberMap memberMap= DIMemberMapHelper.get().queryMemberMap(orgStructPlan.getMemberMapId());
            // Only source ranges whose source model is the preset period data model are returned.
            List<SrcRange> srcModels=DIMemberMapHelper.get().querySrcRanges(orgStructPlan.getMemberMapId(),
                    new QFilter("srcmodel","=", DataModelPresetEnum.T_EPML_PERIOD.getId()));
            if (srcModels.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("映射方案%s未配置会计期间映射。",
                        "CMCheckMsServiceImpl_9", "epm-epml-business",memberMap.getNumber()));
            }
            // When several ranges match, only the first is used.
            SrcRange srcRange=srcModels.get(0);
            // This first check only looks at the range's configured field list. The lookup below
            // then needs an actual FieldInfo numbered fnumber, because its id is matched against
            // srcdimension later.
            if (srcRange.getSrcmodel()==null||srcRange.getSrcmodel().getFields()==null
            || !srcRange.getSrcmodel().getFields().contains("fnumber")){
                throw new KDBizException(ResManager.loadKDString("映射方案%s未配置会计期间fnumber字段映射。",
                        "CMCheckMsServiceImpl_10", "epm-epml-business",memberMap.getNumber()));
            }
            List<FieldInfo> srcFields = DIMemberMapHelper.get().getDataModelFields(srcRange.getSrcmodel().getModeltype(),
                    srcRange.getSrcmodel().getModelid(),srcRange.getSrcmodel().getModelbasetype(),srcRange.getSrcmodel().getMdModel());
            FieldInfo srcPeriodFieldInfo =srcFields.stream().filter(e->"fnumber".equals(e.getNumber())).findFirst().orElse(null);
            if (srcPeriodFieldInfo==null){
                throw new KDBizException(ResManager.loadKDString("映射方案%s未配置会计期间fnumber字段映射。",
                        "CMCheckMsServiceImpl_10", "epm-epml-business",memberMap.getNumber()));
            }
            // Year and Period are matched case-sensitively here, unlike the case-insensitive check
            // in getEntryModelSyncFields.
            List<FieldInfo> dimFields = DIMemberMapHelper.get().getDataModelFields(orgStructPlan.getModelType().getForm(),
                    orgStructPlan.getModelId(),"epbs_model",orgStructPlan.getTarModel().getMdModel());
            FieldInfo yearFieldInfo =dimFields.stream().filter(e->"Year".equals(e.getNumber())).findFirst().orElse(null);
            FieldInfo periodFieldInfo =dimFields.stream().filter(e->"Period".equals(e.getNumber())).findFirst().orElse(null);
            if (yearFieldInfo==null||periodFieldInfo==null){
                throw new KDBizException(ResManager.loadKDString("架构方案%s配置的目标体系未找到财年期间维度。",
                        "CMCheckMsServiceImpl_11", "epm-epml-business",orgStructPlan.getNumber()));
            }
            // Each loaded row holds source entries under isgroupsrcmapentry and target entries
            // under isgrouptargmapentry.
            List<DynamicObject> dynamicObjects=DIMemberMapHelper.get().loadGroupmap(Collections.singleton(srcRange.getId()));
            if (dynamicObjects.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("映射方案%s未配置会计期间映射。",
                        "CMCheckMsServiceImpl_9", "epm-epml-business",memberMap.getNumber()));
            }
            for (int i=0;i<dynamicObjects.size();i++){
                DynamicObject rowDyn=dynamicObjects.get(i);
                FieldInfo finalPeriodFieldInfo = periodFieldInfo;
                FieldInfo finalYearFieldInfo = yearFieldInfo;
                // Within one row, each lookup takes the first entry whose dimension id equals the
                // fnumber, Period or Year field id.
                DynamicObject srcPeriod=rowDyn.getDynamicObjectCollection("isgroupsrcmapentry")
                        .stream().filter(e->e.getLong("srcdimension")==srcPeriodFieldInfo.getId()).findFirst().orElse(null);
                DynamicObject tarPeriod=rowDyn.getDynamicObjectCollection("isgrouptargmapentry")
                        .stream().filter(e->e.getLong("tardimension")== finalPeriodFieldInfo.getId()).findFirst().orElse(null);
                DynamicObject tarYear=rowDyn.getDynamicObjectCollection("isgrouptargmapentry")
                        .stream().filter(e->e.getLong("tardimension")== finalYearFieldInfo.getId()).findFirst().orElse(null);
                // A row that lacks the source period, target period or target year is skipped
                // without any error.
                if (srcPeriod==null||tarPeriod==null||tarYear==null){
                    continue;
                }
                // For example, a row mapping source member "P01" to target year "FY1" and period
                // "M01" stores "P01" → ("FY1", "M01"). A later row with the same source number
                // overwrites the earlier one.
                result.put(srcPeriod.getString("srcmembnumber"),Pair.onePair(tarYear.getString("tarmembnumber"),
                        tarPeriod.getString("tarmembnumber")));
            }
            // The map can be empty if every row was skipped. That empty result is cached just like
            // a filled one.
            return result;
        });
    }
}
