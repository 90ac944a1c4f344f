/*
 * Loads an organization-structure plan record into a cached OrgStructPlan and uses it to query the
 * organization service. getOrgStruct maps the plan's source model, target model, member map, and
 * org dimension, scheme and scenario numbers, and it resolves the target model's multidimensional
 * model. buildQueryMemberDTO turns a plan plus year, period and permission type into a query.
 * queryEffectiveMembers and getPeriodMapping pass work to the service that CheckCommonFactory
 * picks by the plan's app type, and both return an empty map for a null plan.
 */
package kd.epm.epdm.business.check.servicehelper;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.factory.CheckCommonFactory;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * @Description 组织架构方案缓存工具类
 */
public class OrgStructPlanHelper {
    public static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(OrgStructPlanHelper.class);
    /**
     * Prefix of global cache keys for plans; getOrgStruct appends the plan id.
     */
    public final static String cache_key_prex = "getOrgStruct.";
    /**
     * Permission type codes; buildQueryMemberDTO copies whatever permType string it receives into
     * the query unchanged.
     */
    public static final String PERM_TYPE_R = "R";
    public static final String PERM_TYPE_W = "W";
    public static final String PERM_TYPE_A = "A";

    /**
     * Returns the plan from the global temporary cache and builds it on a miss. An id that does
     * not exist or does not load yields OrgStructPlan.EMPTY_DATA instead of null.
     */
    public static OrgStructPlan getOrgStruct(Long structId) {
        return (OrgStructPlan) GlobalCacheServiceHelper.getTemporaryCache().getOrLoad(cache_key_prex + structId, () -> {
            if (QueryServiceHelper.exists("epml_effarc_plan", structId)) {
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(structId, "epml_effarc_plan");
                if (dyn != null) {
                    OrgStructPlan orgStruct = new OrgStructPlan();
                    orgStruct.setId(dyn.getLong("id"));
                    orgStruct.setNumber(dyn.getString("number"));
                    orgStruct.setName(dyn.getLocaleString("name"));
                    orgStruct.setModelType(DISrcrangePresetEnum.getByForm(dyn.getString("tarmodeltype")));
                    orgStruct.setAppType(AppTypeEnum.getEnumByAppnum(dyn.getString("app")));
                    // 来源范围模型
                    orgStruct.setModelId(dyn.getLong("model.id"));
                    orgStruct.setCubeNumber(dyn.getString("model.number"));
                    orgStruct.setModelShowNumber(dyn.getString("model.shownumber"));
                    // 目标范围模型
                    orgStruct.setTarModelId(dyn.getLong("tarmodel.id"));
                    orgStruct.setTarModelNumber(dyn.getString("tarmodel.number"));
                    orgStruct.setTarModelBaseType(dyn.getString("modelbasetype"));
                    orgStruct.setBizModelId(dyn.getLong("bizmodelid"));
                    // 维度映射
                    orgStruct.setMemberMapId(dyn.getLong("membermap.id"));
                    orgStruct.setMemberMapNumber(dyn.getString("membermap.number"));
                    // 组织架构方案
                    orgStruct.setOrgDimNumber(dyn.getString("orgdim"));
                    orgStruct.setOrgSchemeNumber(dyn.getString("orgscheme"));
                    orgStruct.setScenarioNumber(dyn.getString("scenario"));
                    // The target ModelInfo is built from the form of the plan's model type and the
                    // target model id.
                    ModelInfo tarModel = new ModelInfo(orgStruct.getModelType().getForm(),
                            orgStruct.getTarModelId(), null);
                    tarModel.setModelbasetype(orgStruct.getTarModelBaseType());
                    // Looks up the target model's data model by id first; initModelNumber runs
                    // before the null check below.
                    MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(orgStruct.getTarModelId());
                    DIIntegrationUtil.initModelNumber(mdModel);
                    // Fallback when no data model is found: the plan's source model reference is
                    // used, but only when its entity type is epbs_model or eb_dataset. It is then
                    // flagged as cm/eb and its dataset number is filled in.
                    if (mdModel == null) {
                        // 只支持eb/cm多维数据集
                        DynamicObject modelDyn = dyn.getDynamicObject("model");
                        if (modelDyn != null) {
                            String modelbasetype = modelDyn.getDataEntityType().getName();
                            if ("epbs_model".equals(modelbasetype) || "eb_dataset".equals(modelbasetype)) {
                                mdModel = new MDModel(modelDyn.getString("srcappnum"), (Long) modelDyn.getPkValue()
                                        , modelDyn.getString("shownumber"), orgStruct.getBizModelId(), null);
                                mdModel.setCmOrEb(true);
                                DIMemberMapHelper.get().initEbDatasetNumber(Lists.newArrayList(mdModel));
                            }
                        }
                    }
                    // Every other case gets an empty MDModel, so the target model is always given
                    // a non-null MDModel.
                    tarModel.setMdModel(mdModel == null ? new MDModel() : mdModel);
                    orgStruct.setTarModel(tarModel);
                    return orgStruct;
                }
            }
            return OrgStructPlan.EMPTY_DATA;
        });
    }

    /**
     * A null plan yields a new empty map; otherwise the service chosen for the plan's app type
     * computes the mapping.
     */
    public static Map<String, Pair<String, String>> getPeriodMapping(OrgStructPlan orgStructPlan) {
        if (orgStructPlan == null) {
            return new HashMap<>(16);
        }
        return CheckCommonFactory.getMsService(orgStructPlan.getAppType()).getPeriodMapping(orgStructPlan);
    }

    /**
     * 调用组织架构服务查询有效和权限内的组织
     *
     * @param orgStructPlan 组织架构方案
     * @param yearNum       年编码
     * @param periodNum     期间编码
     * @param permType      权限类型
     * @return 组织成员集合
     */
    public static Map<Long, MemberTreeNode> queryEffectiveMembers(OrgStructPlan orgStructPlan,
                                                                  String yearNum, String periodNum, String permType) {
        // A null plan makes buildQueryMemberDTO return null, which short-circuits to an empty map.
        // Any exception from building or invoking is logged and rethrown as KDBizException with
        // the original message, so callers handle one exception type.
        try {
            QueryMemberDTO queryMemberDTO = buildQueryMemberDTO(orgStructPlan, yearNum, periodNum, permType);
            if (queryMemberDTO == null) {
                return new HashMap<>(16);
            }
            return CheckCommonFactory.getMsService(orgStructPlan.getAppType()).invokeQueryEntityMember(queryMemberDTO);
        } catch (Exception e) {
            LOG.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Returns null for a null plan. The query always asks for effective members only and runs for
     * the current request user. It uses the plan's source cube number as the model number, not the
     * target model.
     */
    public static QueryMemberDTO buildQueryMemberDTO(OrgStructPlan orgStructPlan, String yearNum
            , String periodNum, String permType) {
        if (orgStructPlan == null) {
            return null;
        }
        QueryMemberDTO queryMemberDTO = new QueryMemberDTO();
        queryMemberDTO.setDimNum(orgStructPlan.getOrgDimNumber());
        queryMemberDTO.setSchemeNum(orgStructPlan.getOrgSchemeNumber());
        queryMemberDTO.setUserId(RequestContext.get().getCurrUserId());
        queryMemberDTO.setCheckEffective(true);
        queryMemberDTO.setPermType(permType);
        queryMemberDTO.setScenarioNum(orgStructPlan.getScenarioNumber());
        queryMemberDTO.setYearNum(yearNum);
        queryMemberDTO.setPeriodNum(periodNum);
        queryMemberDTO.setModelNum(orgStructPlan.getCubeNumber());
        return queryMemberDTO;
    }
}
