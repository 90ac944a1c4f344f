// Stand-in for the EPBS permission context of a catalog tree with a bill list (e.g. data models by catalog).
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class BizTreeListPermContext extends BizPermContext {

    public BizTreeListPermContext(Long modelId, String bizNum, DataPermTypeEnum dataPermType) {
        super(AppTypeEnum.EPDM, modelId, bizNum, dataPermType);
    }
}
