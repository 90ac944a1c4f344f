/*
 * Checks that updateValueTree writes the given detail JSON into the one value tree named by id,
 * leaving its other fields and other trees unchanged. Input without an id or without a detail is
 * refused with a KDBizException carrying a fixed message.
 */
package kd.epm.epdm.business.valuetree.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.HostTest;

class ValueTreeHelperTest extends HostTest {

    @Test
    void updateValueTreeStoresTheDesignedTreeOfTheRecord() {
        DynamicObject tree = save("epdm_valuetree", "number", "VT01", "name", "利润树", "status", "1", "detail", "{}");
        DynamicObject other = save("epdm_valuetree", "number", "VT02", "detail", "{\"nodes\":[]}");
        String detail = "{\"nodes\":[{\"id\":\"n1\",\"quota\":\"Q01\"},{\"id\":\"n2\",\"parent\":\"n1\",\"quota\":\"Q02\"}]}";

        // The id is passed as the string form of the long key, and a successful update returns
        // true.
        assertTrue(ValueTreeHelper.updateValueTree(map("id", String.valueOf(tree.getLong("id")), "detail", detail)));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(tree.getPkValue(), "epdm_valuetree");
        assertEquals(detail, stored.getString("detail"));
        assertEquals("利润树", stored.getString("name"));
        assertEquals("{\"nodes\":[]}", BusinessDataServiceHelper.loadSingle(other.getPkValue(), "epdm_valuetree").getString("detail"));
        // Without an id the call fails with "id is empty". The next call passes the id as a Long
        // and leaves out the detail, and it fails with "detail is empty".
        assertEquals("id is empty", assertThrows(KDBizException.class, () -> ValueTreeHelper.updateValueTree(map("detail", detail))).getMessage());
        assertEquals("detail is empty", assertThrows(KDBizException.class,
                () -> ValueTreeHelper.updateValueTree(map("id", tree.getLong("id")))).getMessage());
    }
}
