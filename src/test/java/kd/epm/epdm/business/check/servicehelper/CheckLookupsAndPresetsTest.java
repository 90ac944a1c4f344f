/*
 * Tests the lookups that read a scene's configuration, check templates, template catalogue,
 * difference types and elimination plans, and the presets these lookups create when data is
 * missing. Each part saves plain records, reads them through the helper, and compares the helper's
 * typed model with the stored values. Presets are checked by calling the helper twice and counting
 * the records, so duplicates would show up. Lookups of ids that do not exist return shared empty
 * instances.
 */
package kd.epm.epdm.business.check.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.HostStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.model.elim.ElimDiffInfo;
import kd.epm.epdm.business.check.model.elim.ElimTmpl;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.common.check.enums.CheckBlanceTypeEnum;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;
import kd.epm.epdm.common.check.enums.ElimTypeEnum;

/** Scene configuration, check template, elimination plan lookups and the presets they create. */
class CheckLookupsAndPresetsTest extends HostTest {

    @Test
    void scenePresetsAndLookups() {
        // Links the scene and difference-type fields to their referenced entities, so saved ids
        // can be loaded as referenced records.
        HostStore.reference("epml_checktmpl", "checkscenario", "epml_checkscenario");
        HostStore.reference("epml_elinplan", "checkscenario", "epml_checkscenario");
        HostStore.reference("epml_elinplan", "diffs.diff", "epml_checkdifftype");
        long sceneId = save("epml_checkscenario", "number", "S1", "name", "scene", "billstatus", "1").getLong("id");
        // A stored configuration for another scene, 999. Its work area size is 0 and its et
        // parallelism is 8.
        save("epml_checkconfig", "scene", 999L, "work_area_size", 0, "et_parallelism", 8);

        // scene configuration: created with the defaults on first use, read back as stored
        JSONObject config = CheckSceneServiceHelper.getSceneConfig(sceneId);
        assertEquals(50, config.getJSONObject("bl").getIntValue("work_area_size"));
        assertEquals(50, CheckSceneServiceHelper.getSceneVLConfig(sceneId).getIntValue("work_area_size"));
        assertEquals(5, CheckSceneServiceHelper.getScenePushEntriesConfig(sceneId).getIntValue("parallelism"));
        assertEquals(10000, CheckSceneServiceHelper.getScenePushEntriesConfig(sceneId).getIntValue("work_area_size"));
        assertEquals(1, QueryServiceHelper.query("epml_checkconfig", "id", new QFilter("scene", "=", sceneId).toArray()).size());
        // For scene 999 the stored parallelism 8 comes back. Its stored work area size 0 is read
        // as 1, and the et work area takes the default 10000.
        JSONObject other = CheckSceneServiceHelper.getSceneConfig(999L);
        assertEquals(1, other.getJSONObject("bl").getIntValue("work_area_size"));
        assertEquals(8, other.getJSONObject("et").getIntValue("parallelism"));
        assertEquals(10000, other.getJSONObject("et").getIntValue("work_area_size"));

        // check template with its entries and accounts
        DynamicObject a1 = save("epml_account", "number", "1122");
        DynamicObject a2 = save("epml_account", "number", "2202");
        DynamicObject tmpl = BusinessDataServiceHelper.newDynamicObject("epml_checktmpl");
        tmpl.set("number", "T1");
        tmpl.set("name", "tmpl");
        tmpl.set("checkscenario", sceneId);
        // checkdims is a comma list with empty items. The template returns only faccount and
        // fcurrency, in that order.
        tmpl.set("checkdims", "fcurrency,,faccount,");
        // checktype "2" maps to CheckTmplTypeEnum.cash.
        tmpl.set("checktype", "2");
        tmpl.set("myentity", "fentity");
        tmpl.set("opentity", "flcp");
        tmpl.set("status", true);
        DynamicObject entry = tmpl.getDynamicObjectCollection("entryentity").addNew();
        entry.set("entrymyop", "1");
        // The entry's amountfield is split into two amount fields. The accounts in its sub-entries
        // become a set of account numbers.
        entry.set("amountfield", "fdebitlocal,fcreditlocal");
        entry.getDynamicObjectCollection("subentryentity").addNew().set("entryaccount", a1);
        entry.getDynamicObjectCollection("subentryentity").addNew().set("entryaccount", a2);
        SaveServiceHelper.save(new DynamicObject[]{tmpl});

        CheckTmpl checkTmpl = CheckTmplHelper.getCheckTmpl(tmpl.getLong("id"));
        assertEquals("T1", checkTmpl.getNumber());
        assertEquals(sceneId, checkTmpl.getScenarioId());
        assertEquals(List.of("faccount", "fcurrency"), checkTmpl.getCheckdims());
        assertEquals(CheckTmplTypeEnum.cash, checkTmpl.getChecktype());
        assertEquals(1, checkTmpl.getEntries().size());
        assertEquals(Set.of("1122", "2202"), checkTmpl.getEntries().get(0).getAccounts());
        assertEquals(List.of("fdebitlocal", "fcreditlocal"), checkTmpl.getEntries().get(0).getCheckAmountFields());
        // An unknown template id gives the shared EMPTY_DATA instance, not null.
        assertSame(CheckTmpl.EMPTY_DATA, CheckTmplHelper.getCheckTmpl(-1L));

        // template catalogue root: created once per scene
        long rootId = CheckTmplHelper.initRootNode(sceneId).getLong("id");
        assertEquals(rootId, CheckTmplHelper.initRootNode(sceneId).getLong("id"));
        assertEquals(1, QueryServiceHelper.query("epml_checktmplcatalog", "id,number", null).size());

        // preset difference types: the missing ones are added
        save("epml_checkdifftype", "number", "timeDiff", "name", "mine");
        CheckRecordHelper.initDiffType();
        CheckRecordHelper.initDiffType();
        Map<String, String> diffs = QueryServiceHelper.query("epml_checkdifftype", "number,name", null).stream()
                .collect(Collectors.toMap(d -> d.getString("number"), d -> d.getString("name")));
        assertEquals(Map.of("timeDiff", "mine", "rateDiff", "汇率差异", "otherDiff", "其他差异"), diffs);

        // elimination plan with its difference rules
        long rateDiff = QueryServiceHelper.queryOne("epml_checkdifftype", "id",
                new QFilter("number", "=", "rateDiff").toArray()).getLong("id");
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("epml_elinplan");
        plan.set("number", "E1");
        plan.set("billstatus", "1");
        // elimtype "1" maps to ElimTypeEnum.TRANSACTION, and blancetype "3" maps to
        // CheckBlanceTypeEnum.ABS_MAX.
        plan.set("elimtype", "1");
        plan.set("checkscenario", sceneId);
        DynamicObject diff = plan.getDynamicObjectCollection("diffs").addNew();
        diff.set("diff", rateDiff);
        diff.set("blancetype", "3");
        // Balance dimensions become a map from dimension to member, here faccount to 6603.
        DynamicObject dim = diff.getDynamicObjectCollection("balancedim").addNew();
        dim.set("dimnum", "faccount");
        dim.set("membernum", "6603");
        SaveServiceHelper.save(new DynamicObject[]{plan});

        ElimTmpl elimTmpl = CheckElimServiceHelper.loadElimTmpl(plan.getLong("id"));
        assertEquals("E1", elimTmpl.getNumber());
        assertEquals(ElimTypeEnum.TRANSACTION, elimTmpl.getElimType());
        assertEquals(sceneId, elimTmpl.getSceneId());
        ElimDiffInfo info = elimTmpl.getDiffInfoByType(rateDiff);
        assertEquals(rateDiff, info.getDiff());
        assertEquals(CheckBlanceTypeEnum.ABS_MAX, info.getBlancetype());
        assertEquals(Map.of("faccount", "6603"), info.getDims());
        // An unknown plan id gives the shared EMPTY_TMPL instance.
        assertSame(ElimTmpl.EMPTY_TMPL, CheckElimServiceHelper.loadElimTmpl(-5L));
    }
}
