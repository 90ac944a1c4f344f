// Stand-in for the EPBS permission context of an app whose permissions hang on a fixed root (no multidimensional model).
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class NoModelPermContext extends BizPermContext {

    public NoModelPermContext(AppTypeEnum appType, Long modelId, String bizNum, DataPermTypeEnum dataPermType) {
        super(appType, modelId, bizNum, dataPermType);
    }
}
