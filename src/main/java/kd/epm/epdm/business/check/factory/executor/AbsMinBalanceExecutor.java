/*
 * Balances an elimination group by editing an existing row on the side whose summary is larger in
 * absolute value, so that the two sides sum to zero. It takes the sum of both side summaries as
 * the difference. When that sum is non-zero, it subtracts the difference from the larger side's
 * first row. If the larger side has no rows, that row is first created from a copy of the smaller
 * side's first row.
 */
package kd.epm.epdm.business.check.factory.executor;

import java.math.BigDecimal;
import java.util.List;

import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epdm.business.check.model.elim.ElimDetailData;
import kd.epm.epdm.business.check.model.elim.ElimDiffInfo;
import kd.epm.epdm.business.check.model.elim.ElimGroupData;
import kd.epm.epdm.common.check.util.CheckCommonUtil;

public class AbsMinBalanceExecutor implements IElimBalanceExecutor {

    @Override
    public ElimGroupData calcluteBalance(ElimGroupData elimGroupData, ElimDiffInfo diffInfo) {
        BigDecimal mySummary = elimGroupData.getMyEntitySummary();
        BigDecimal opSummary = elimGroupData.getOpEntitySummary();
        //金额更大的一方
        boolean isMyEntityMaxSide = CheckCommonUtil.compareBigDecimal(mySummary.abs(), opSummary.abs()) >= 0;
        //有差异的情况下才插入平衡数据
        BigDecimal diffScale = CheckCommonUtil.add(mySummary, opSummary);
        if (diffScale.compareTo(BigDecimal.ZERO) != 0) {
            List<ElimDetailData> maxGroup = isMyEntityMaxSide ? elimGroupData.getMyEntityGroup() : elimGroupData.getOpEntityGroup();
            List<ElimDetailData> minGroup = isMyEntityMaxSide ? elimGroupData.getOpEntityGroup() : elimGroupData.getMyEntityGroup();
            ElimDetailData blData;
            // The adjustment goes to the larger side here, the reverse of the absolute-max
            // executor.
            if (CollectionUtils.isEmpty(maxGroup)) {
                if (isMyEntityMaxSide) {
                    blData = elimGroupData.addMyEntityDetailData(DynUtils.copyDynamicObject(minGroup.get(0).getData(), false));
                } else {
                    blData = elimGroupData.addOpEntityDetailData(DynUtils.copyDynamicObject(minGroup.get(0).getData(), false));
                }
                // Zeroing the copy first leaves it holding only the negated difference after the
                // subtraction.
                blData.setSummary(BigDecimal.ZERO);
            } else {
                blData = maxGroup.get(0);
            }
            // With a single my row of 100 and op -80, the difference is 20 and the my row becomes
            // 100 - 20 = 80, matching the op side.
            blData.setSummary(CheckCommonUtil.subtract(blData.getSummary(), diffScale));
        }
        return elimGroupData;
    }

}
