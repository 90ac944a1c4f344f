// Stand-in for the EPBS permission context of an EPBS model.
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class EpbsPermContext extends BizPermContext {

    public EpbsPermContext(Long modelId, DataPermTypeEnum dataPermType) {
        super(AppTypeEnum.EPBS, modelId, null, dataPermType);
    }
}
