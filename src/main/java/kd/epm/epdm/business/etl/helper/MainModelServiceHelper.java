/*
 * Fetches a data link by number through EPDMConstant.getLink; the state check is on by default,
 * and the third argument is always true.
 */
package kd.epm.epdm.business.etl.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;

public class MainModelServiceHelper {

    public static DynamicObject getLink(String number){
        return getLink(number, true);
    }

    /**
     * Pass checkState false to skip the state check.
     */
    public static DynamicObject getLink(String number, boolean checkState){
        return EPDMConstant.getLink(number, checkState, true);
    }
}
