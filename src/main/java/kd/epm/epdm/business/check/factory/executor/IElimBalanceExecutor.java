/*
 * Contract for balancing one elimination group's two sides; each shown implementation returns the
 * group it was given.
 */
package kd.epm.epdm.business.check.factory.executor;

import kd.epm.epdm.business.check.model.elim.ElimDiffInfo;
import kd.epm.epdm.business.check.model.elim.ElimGroupData;

public interface IElimBalanceExecutor {

    //插入平衡数据
    ElimGroupData calcluteBalance(ElimGroupData elimGroupData, ElimDiffInfo diffInfo);

}
