/*
 * Runs one upgrade step by delegating to MainModelCreateServiceHelper.replaceEpdmToDwBySelfCk and
 * returns a new default result.
 */
package kd.epm.epdm.business.upgrade;

import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;

public class EpdmSelfCkUpgrade implements IUpgrade {

    @Override
    public EpbsOperationResult excute() {
        MainModelCreateServiceHelper.replaceEpdmToDwBySelfCk();
        return new EpbsOperationResult();
    }
}
