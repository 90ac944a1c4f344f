/*
 * Runs a quota OLAP query described by an OlapDetail: parses it from JSON, turns member selections
 * into member number sets, merges restrictions and passes the detail to QuotaOlapJobHelper.
 * queryData sets the order: rangeDimMember fills the include and exclude number sets, mergeFilters
 * then folds each dim's sets into the filter dims, changing the detail in place, and the job runs
 * only when some filter has include members. Only the EMR app is handled; other apps yield null.
 * Failures are logged and rethrown as a KDBizException with a localized message.
 */
package kd.epm.epdm.business.quota.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.quota.model.OlapDetail;
import kd.epm.epdm.business.quota.model.OlapDetailDim;
import kd.epm.epdm.business.quota.model.OlapDetailDimMember;

public class QuotaOlapQueryService {

    private final static Log log = LogFactory.getLog(QuotaOlapQueryService.class);

    public static QuotaOlapQueryService get() {
        return new QuotaOlapQueryService();
    }

    public OlapDetail getQuotaDetail(String detail) {
        OlapDetail olapDetail = JSONUtils.parse(detail, OlapDetail.class);
        return olapDetail;
    }

    /**
     * 按应用类型查询多维数据
     *
     * @param olapDetail 查询明细
     * @return 查询结果，未执行查询时为 null
     */
    public List<Map<String, Object>> queryData(OlapDetail olapDetail) {
        // Stays null for non-EMR apps and when no filter dim has include members.
        List<Map<String, Object>> data = null;
        try {
            AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(olapDetail.getApp());
            // If getEnumByAppnum returns null, the switch throws a NullPointerException, which the
            // generic branch reports.
            switch (appTypeEnum) {
                case EMR:
                    rangeDimMember(olapDetail);
                    mergeFilters(olapDetail);
                    if (isInValidQuery(olapDetail)) {
                        data = QuotaOlapJobHelper.get(olapDetail).executeJob();
                    }
                    break;
                default:
                    break;
            }
            return data;
        } catch (KDBizException ke) {
            log.error("queryData error", ke);
            // A business error keeps its message in the localized text; other exceptions are
            // reported with a generic message.
            throw new KDBizException(String.format(ResManager.loadKDString("多维数据查询失败：%1$s。",
                    "QuotaOlapQueryService_2", "epm-epml-business"), ke.getMessage()));
        } catch (Exception e) {
            log.error("queryData error", e);
            throw new KDBizException(ResManager.loadKDString("多维数据查询失败。",
                    "QuotaOlapQueryService_1", "epm-epml-business"));
        }


    }

    public void mergeFilters(OlapDetail olapDetail) {
        List<OlapDetailDim> dims = olapDetail.getDims();
        List<OlapDetailDim> filterDims = olapDetail.getFilterDims();

        // Filter dims are keyed by dim number, first one winning on duplicates.
        Map<String, OlapDetailDim> filterDimsMap = filterDims.stream().collect(Collectors.toMap(e -> e.getDimNumber(), e -> e, (e1, e2) -> e1));
        for (OlapDetailDim dim : dims) {
            OlapDetailDim filterDim = filterDimsMap.get(dim.getDimNumber());
            if (null != filterDim) {
                // Exclusions add up: the dim's excluded numbers are appended to the filter's set,
                // or become it when the filter has none.
                if (CollectionUtils.isNotEmpty(dim.getExcMemNums())) {
                    if (CollectionUtils.isNotEmpty(filterDim.getExcMemNums())) {
                        filterDim.getExcMemNums().addAll(dim.getExcMemNums());
                    } else {
                        filterDim.setExcMemNums(dim.getExcMemNums());
                    }
                }
                // Inclusions intersect only when both sides have members; for example filter
                // {A,B,C} with dim {B,C,D} leaves {B,C}. When the filter's include set is empty,
                // the dim's includes are not carried over.
                if (CollectionUtils.isNotEmpty(dim.getIncMemNums()) && CollectionUtils.isNotEmpty(filterDim.getIncMemNums())) {
                    filterDim.getIncMemNums().retainAll(dim.getIncMemNums());
                }
            } else if (CollectionUtils.isNotEmpty(dim.getExcMemNums()) || CollectionUtils.isNotEmpty(dim.getIncMemNums())) {
                // The dim object itself is appended, not a copy, and the lookup map is not
                // updated, so a repeated dim number in dims is appended again.
                filterDims.add(dim);
            }
        }
    }

    /**
     * Returns true when at least one filter dim has include member numbers, which is the case in
     * which queryData runs the job.
     */
    public boolean isInValidQuery(OlapDetail olapDetail) {
        OlapDetailDim filterDim = olapDetail.getFilterDims().stream()
                .filter(e -> CollectionUtils.isNotEmpty(e.getIncMemNums())).findFirst().orElseGet(() -> null);

        if (null == filterDim) {
            return false;
        }
        return true;
    }

    public void rangeDimMember(OlapDetail olapDetail) {
        // Filter dims are expanded before dims, and both must be expanded before mergeFilters
        // reads their number sets.
        for (OlapDetailDim dim : olapDetail.getFilterDims()) {
            rangeDimMember(olapDetail.getModelId(), dim);
        }
        for (OlapDetailDim dim : olapDetail.getDims()) {
            rangeDimMember(olapDetail.getModelId(), dim);
        }
    }

    public void rangeDimMember(Long modelId, OlapDetailDim dim) {
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dim.getDimNumber());
        Set<String> members = new HashSet<>(16);

        // With no include members the existing include numbers are left as they are.
        if (CollectionUtils.isNotEmpty(dim.getIncludeMembers())) {
            for (OlapDetailDimMember dimMember : dim.getIncludeMembers()) {
                rangeDimMember(memberCache, dimMember.getId(), dimMember.getScope(), members);
            }
            dim.setIncMemNums(members);
        }

        if (CollectionUtils.isNotEmpty(dim.getExcludeMembers())) {
            // A fresh set keeps exclusions apart from the include set just assigned.
            members = new HashSet<>(16);
            for (OlapDetailDimMember dimMember : dim.getExcludeMembers()) {
                rangeDimMember(memberCache, dimMember.getId(), dimMember.getScope(), members);
            }
            dim.setExcMemNums(members);

        }
    }


    public void rangeDimMember(EpbsMemberCache memberCache, Long memberId, int scope, Set<String> members) {
        // The scope value selects a RangeEnum whose iterator walks members starting at memberId's
        // member, and each visited member's number is added to the shared set.
        RangeEnum rangeByVal = RangeEnum.getRangeByVal(scope);
        rangeByVal.getIter().get(memberCache.getMember(memberId), e -> members.add(e.getNumber()));
    }
}
