/*
 * Handles a balance type with no configured executor. A balanced group passes through unchanged,
 * while a non-zero difference stops processing with a business error.
 */
package kd.epm.epdm.business.check.factory.executor;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epdm.business.check.model.elim.ElimDiffInfo;
import kd.epm.epdm.business.check.model.elim.ElimGroupData;
import kd.epm.epdm.common.check.util.CheckCommonUtil;

public class UnknownBalanceExecutor implements IElimBalanceExecutor {

    @Override
    public ElimGroupData calcluteBalance(ElimGroupData elimGroupData, ElimDiffInfo diffInfo) {
        BigDecimal mySummary = elimGroupData.getMyEntitySummary();
        BigDecimal opSummary = elimGroupData.getOpEntitySummary();
        //有差异的情况下才提示
        BigDecimal diffScale = CheckCommonUtil.add(mySummary, opSummary);
        // For example, my 100 and op -100 sum to zero and pass, while my 100 and op -80 raise the
        // error.
        if (!CheckCommonUtil.isZeroBigDecimal(diffScale)) {
            // The localized message is loaded by resource key and filled with the difference
            // type's name and the template's number and name.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("差异处理类型(%1$s)未在抵销模板%2$s(%3$s)中配置对应的抵销方式，请检查。",
                            "UnknownBalanceExecutor_1", "epm-epml-business",
                            new Object[0]), elimGroupData.getDiff().getString("name"),
                    elimGroupData.getElimTmpl().getNumber(),
                    elimGroupData.getElimTmpl().getName()
            ));
        }
        return elimGroupData;
    }

}
