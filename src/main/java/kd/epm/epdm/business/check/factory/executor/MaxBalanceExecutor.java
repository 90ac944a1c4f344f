/*
 * Balances an elimination group by adding a new offset row on the side whose summary is smaller in
 * absolute value, leaving existing rows untouched. When the sum of both summaries is non-zero, it
 * clones that side's first row and appends the clone. If that side is empty, it copies the larger
 * side's first row across instead. The new row gets the negated difference. Then the dimension
 * values carried by the difference info are written onto it.
 */
package kd.epm.epdm.business.check.factory.executor;

import java.math.BigDecimal;
import java.util.List;

import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.model.elim.ElimDetailData;
import kd.epm.epdm.business.check.model.elim.ElimDiffInfo;
import kd.epm.epdm.business.check.model.elim.ElimGroupData;
import kd.epm.epdm.common.check.util.CheckCommonUtil;

public class MaxBalanceExecutor implements IElimBalanceExecutor {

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
            if (CollectionUtils.isEmpty(minGroup)) {
                if (isMyEntityMaxSide) {
                    blData = elimGroupData.addOpEntityDetailData(DynUtils.copyDynamicObject(maxGroup.get(0).getData(), false));
                } else {
                    blData = elimGroupData.addMyEntityDetailData(DynUtils.copyDynamicObject(maxGroup.get(0).getData(), false));
                }
            } else {
                // The clone keeps the source row's fields, and appending it puts it on the smaller
                // side next to the rows it offsets.
                blData = minGroup.get(0).clone();
                minGroup.add(blData);
            }
            // My 100 and op -80 give a difference of 20, so the new op row holds -20 and the sides
            // then sum to zero.
            blData.setSummary(diffScale.negate());
            // Only non-empty dimension values replace the inherited ones; blData is assigned
            // exactly once on each path, which lets the lambda capture it.
            diffInfo.getDims().forEach((fieldKey, fieldValue) -> {
                if (StringUtils.isNotEmpty(fieldValue)) {
                    blData.set(fieldKey, fieldValue);
                }
            });
        }
        return elimGroupData;
    }

}
