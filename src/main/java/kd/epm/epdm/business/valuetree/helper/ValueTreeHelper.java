/*
 * Overwrites the detail text of one saved value-tree record, looked up by id from a parameter map.
 */
package kd.epm.epdm.business.valuetree.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.valuetree.ValueTreeConstant;

/**
 * value-tree helper
 */
public class ValueTreeHelper {

    public static boolean updateValueTree(Map<String, Object> params) {

        // Only the key's presence is checked, so a key mapped to null passes both guards and is
        // handed to the D conversions.
        if (!params.containsKey("id")) {
            throw new KDBizException("id is empty");
        }

        if (!params.containsKey("detail")) {
            throw new KDBizException("detail is empty");
        }

        Long id = D.l(params.get("id"));
        String detail = D.s(params.get("detail"));

        // The record is loaded by id from the epdm_valuetree form, and only the detail field is
        // changed before the single save; the method returns true whenever no exception occurs.
        DynamicObject valueTree = BusinessDataServiceHelper.loadSingle(id, ValueTreeConstant.FORM_ID);

        valueTree.set("detail", detail);

        SaveServiceHelper.save(new DynamicObject[]{valueTree});

        return true;
    }
}
