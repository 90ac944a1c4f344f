/*
 * Tests two kinds of field range item. EbDimension goes through a polymorphic JSON round trip and
 * builds its member picker parameters from page params. Picked rows are stored as MemberRange
 * values, and their display strings are left out of the JSON. BcmDimension looks up its dimension
 * id by page model id and dimension number for its picker, and passes the picked rows back as the
 * selection.
 */
package kd.epm.epdm.business.fieldrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.HostTest;

class ItemTest extends HostTest {

    @Test
    void ebClearRangeIsPickedSetAndSerialised() {
        // Nested serialisation with Item as the element type writes a type tag, so parsing
        // restores the EbDimension subclass.
        String json = ObjectSerialUtil.toJson4Nested(List.of(new EbDimension("Entity", "组织", true)), List.class, Item.class);
        List<Item> items = ObjectSerialUtil.parseObject4Nested(json, List.class, Item.class);
        EbDimension entity = assertInstanceOf(EbDimension.class, items.get(0));
        assertEquals("dimension", entity.getType());

        FormShowParameter page = new FormShowParameter();
        page.setCustomParam("modelNumber", "EB01");
        page.setCustomParam("bizModelNumber", "CUBE1");
        // The page params modelNumber and bizModelNumber are what buildF7 reads; bizModelNumber is
        // passed on as cubeNumber.
        FormView view = new FormView(page, null);
        FormShowParameter f7 = entity.buildF7(view);
        assertEquals("eb_mulmemberf7", f7.getFormId());
        assertEquals("Entity", f7.getCustomParam("dimensionNumber"));
        assertEquals("CUBE1", f7.getCustomParam("cubeNumber"));
        // Before any value is set, no "selected" param is sent to the picker.
        assertFalse(f7.getCustomParams().containsKey("selected"));

        // the picker returns members; the range keeps them with their scope and view
        ListSelectedRow east = new ListSelectedRow(101L);
        east.setNumber("E01");
        east.setName("华东");
        // The picked row's data map supplies the member type, view id and scope kept in the range.
        east.setDataMap(Map.of("type", "1", "viewid", 7L, "scope", "40"));
        entity.setValue(List.of(east));
        // With the flag true, the display string puts the dimension name before the bracketed
        // member names.
        assertEquals("组织[华东]", entity.getValShowStr(true));
        assertEquals(7L, entity.getViewId());

        String saved = ObjectSerialUtil.toJson4Nested(items, List.class, Item.class);
        assertTrue(saved.contains("\"@type\":\"EbDimension\"") && saved.contains("\"@type\":\"MemberRange\""));
        // Display strings are derived and not persisted.
        assertFalse(saved.contains("valShowStr") || saved.contains("showStr"));
        EbDimension back = (EbDimension) ObjectSerialUtil.<List<Item>>parseObject4Nested(saved, List.class, Item.class).get(0);
        MemberRange range = assertInstanceOf(MemberRange.class, back.getValList().get(0));
        assertEquals(101L, range.getMemberId());
        // The scope, given as the string "40", reads back as the int 40.
        assertEquals(40, range.getScope());
        assertTrue(range.isMember());
        assertEquals(7L, back.getViewId());

        // Once a value exists, the picker gets a JSON "selected" array whose dataMap carries the
        // member id 101.
        JSONArray selected = JSON.parseArray((String) entity.buildF7(view).getCustomParam("selected"));
        assertEquals(101L, selected.getJSONObject(0).getJSONObject("dataMap").getLongValue("id"));
    }

    @Test
    void bcmRangeFindsItsDimensionForThePicker() {
        // Two dimensions share model 5, so the lookup must match on number as well to return 77
        // for Account.
        save("epbs_dimension", "id", 77L, "model", 5L, "number", "Account", "name", "科目");
        save("epbs_dimension", "id", 78L, "model", 5L, "number", "Entity", "name", "组织");
        BcmDimension account = new BcmDimension("Account", "科目", false);
        // Picked rows come as objects of the picker's own entity, with numbered member fields.
        DynamicObject picked = BusinessDataServiceHelper.newDynamicObject("bcm_mulmemberf7base");
        picked.set("mid1", 301L);
        picked.set("mnum1", "1001");
        picked.set("mname1", "现金");
        picked.set("filltypevalue1", "10");
        account.setValue(List.of(picked));
        // With the flag false, only the member name is shown.
        assertEquals("现金", account.getValShowStr(false));

        FormShowParameter page = new FormShowParameter();
        page.setCustomParam("modelId", 5L);
        FormShowParameter f7 = account.buildF7(new FormView(page, null));
        assertEquals("bcm_mulmemberf7base", f7.getFormId());
        // The dimension id is resolved from the page's modelId (5) together with the number
        // Account, and the caption is the dimension's name.
        assertEquals((Object) 77L, f7.getCustomParam("dimensionId"));
        assertEquals("科目", f7.getCaption().toString());
        JSONObject sel = JSON.parseArray((String) f7.getCustomParam("selected")).getJSONObject(0);
        // The selection sent back holds the picked row's own field values.
        assertEquals("1001", sel.getString("mnum1"));
        assertEquals("10", sel.getString("filltypevalue1"));
    }
}
