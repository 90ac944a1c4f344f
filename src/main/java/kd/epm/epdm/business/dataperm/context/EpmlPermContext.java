/*
 * Permission context tied to AppTypeEnum.EPML, where the two constructors decide which model and
 * business number the parent receives.
 */
package kd.epm.epdm.business.dataperm.context;

import kd.epm.epbs.business.permission.data.DataRoleDynamicTreeBuilder;
import kd.epm.epbs.business.permission.data.context.NoModelPermContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class EpmlPermContext extends NoModelPermContext {

    public EpmlPermContext(DataPermTypeEnum dataPermType) {
        // Uses the EPML tree root id and the epml_checkscenario number instead of a
        // caller-supplied model.
        super(AppTypeEnum.EPML, DataRoleDynamicTreeBuilder.EPML_TREE_ROOT_ID, "epml_checkscenario", dataPermType);
    }

    public EpmlPermContext(Long modelId, String bizNum, DataPermTypeEnum dataPermType) {
        // The caller supplies both the model id and the business number.
        super(AppTypeEnum.EPML, modelId, bizNum, dataPermType);
    }
}
