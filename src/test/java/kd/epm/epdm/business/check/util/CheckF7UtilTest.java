/*
 * Sets up an account table, a currency, a project, a CM model with a member and a scene whose
 * project dimension references bd_project. The test then checks how CheckF7Util names members of
 * each field kind and fills names into multi-dimension results. It also checks flattening those
 * results into one display string and turning rows returned by a picker back into member numbers.
 * Last, it checks which list form openRefFieldF7 shows for the account field, for another base
 * data field and for a field without a reference. One FormView collects every shown form, so the
 * later assertions index into its growing list.
 */
package kd.epm.epdm.business.check.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.HostStore;
import kd.bos.orm.query.QFilter;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.f7.DimParamter;
import kd.epm.epdm.business.check.model.f7.MultiDimF7Result;
import kd.epm.epdm.business.check.model.f7.RefFieldF7Parameter;
import kd.epm.epdm.business.check.model.f7.RefFieldF7Result;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;

/** Dimension member names of a scene's fields, the pickers they open and what they return. */
class CheckF7UtilTest extends HostTest {

    @Test
    void dimensionNamesAndPickers() {
        // Declares cslscheme on entity members as a reference to the scheme entity.
        HostStore.reference("bcm_entitymembertree", "cslscheme", "bcm_cslscheme");
        long catalog = save("epml_accounttable", "number", "AT").getLong("id");
        save("epml_account", "number", "1122", "name", "应收账款", "catalog", catalog);
        // Same account number in a different catalog; the name must come from the scene's own
        // account table.
        save("epml_account", "number", "1122", "name", "别的表", "catalog", catalog + 100);
        DynamicObject usd = save("bd_currency", "number", "USD", "name", "美元");
        save("bd_project", "number", "P1", "name", "项目一");
        long model = save("epbs_model", "number", "CM01", "srcappnum", "cm").getLong("id");
        long scheme = save("bcm_cslscheme", "number", "S").getLong("id");
        save("bcm_entitymembertree", "number", "A", "name", "甲公司", "model", model, "cslscheme", scheme);
        // Same member number under another model; the name must come from the plan's model.
        save("bcm_entitymembertree", "number", "A", "name", "旧甲", "model", model + 100, "cslscheme", scheme);
        long plan = save("epml_effarc_plan", "number", "P", "app", "cm", "tarmodeltype", "epdm_ds_multi", "model", model,
                "orgscheme", "S").getLong("id");
        DynamicObject sceneObj = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("epml_checkscenario");
        sceneObj.set("number", "S1");
        sceneObj.set("accountobject", catalog);
        sceneObj.set("tarmodelplan", plan);
        DynamicObject project = sceneObj.getDynamicObjectCollection("fields").addNew();
        project.set("fieldtype", "dimension");
        project.set("field", "fproject");
        project.set("label", "1");
        project.set("content", "项目");
        project.set("reftype", "Entityobject");
        project.set("ref", "bd_project");
        project.set("refid", "bd_project");
        // The stored value is the project number, while showfields lists only the name, so the
        // project's shown value further down is the name alone, without number or symbol.
        project.set("reffield", "number");
        project.set("showfields", "['name']");
        project.set("refsymbol", "|");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{sceneObj});
        long sceneId = sceneObj.getLong("id");
        SceneInfo scene = CheckSceneServiceHelper.loadSceneInfo(sceneId);

        // names of members, by the kind of field
        Field account = scene.getBalanceModel().getField("faccount");
        // Preset account and entity fields are shown as number, the symbol "|" and name.
        assertEquals("1122|应收账款", CheckF7Util.qryRefShowName(sceneId, 0L, account, "1122"));
        assertEquals("A|甲公司", CheckF7Util.qryRefShowName(sceneId, 0L, scene.getBalanceModel().getField("fentity"), "A"));

        MultiDimF7Result picked = new MultiDimF7Result();
        picked.addSelectRangeScope("faccount", new DimParamter("1122", null));
        picked.addSelectRangeScope("fcurrency", new DimParamter("USD", null));
        picked.addSelectRangeScope("fproject", new DimParamter("P1", null));
        // No period 2099-01 exists, so its shown name stays the number.
        picked.addSelectRangeScope("fperiod", new DimParamter("2099-01", null));
        CheckF7Util.fillMultiDimF7ResultShowName(sceneId, 0L, List.of(picked));
        assertEquals("USD|美元", picked.getDimParamter("fcurrency").getShowname());
        assertEquals("项目一", picked.getDimParamter("fproject").getShowname());
        assertEquals("2099-01", picked.getDimParamter("fperiod").getShowname());   // unknown member keeps its number
        // Each dimension becomes its field label followed by its shown name, joined by "|" and
        // wrapped in brackets, in the order the dimensions were added, separated by spaces.
        assertEquals("【科目|1122|应收账款】 【币别|USD|美元】 【项目|项目一】 【期间|2099-01】",
                CheckF7Util.toPlantString(sceneId, picked));

        // what a picker returns becomes the member number with its name
        RefFieldF7Result result = CheckF7Util.buildRefFieldF7Result(sceneId, 0L, scene.getBalanceModel().getField("fcurrency"),
                List.of(Map.of("id", usd.getPkValue())));
        // The picker row carries only the currency's id; the helper maps it back to the number
        // USD.
        assertEquals("USD", result.getParamters().get(0).getRefNumber());
        assertEquals("USD|美元", result.toPlantString());

        // the account picker opens the account tree list of the scene's account table
        FormMetadata accountForm = new FormMetadata();
        accountForm.setKey("epml_account");
        accountForm.setBizappId("APP1");
        // The account form is saved under app id APP1, and AppReader maps that id to epml so the
        // helper can find the form's app.
        MetadataDao.save(accountForm);
        AppReader.put("APP1", "epml");
        FormView view = new FormView(new FormShowParameter(), null);
        QFilter filter = new QFilter("number", "like", "11%");
        // true requests multi-select; the filter and the preselected row id 7 must reach the list
        // unchanged.
        CheckF7Util.openRefFieldF7(view, new RefFieldF7Parameter(sceneId, null, account, filter, List.of(7L)), true, null);
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("epml_account_treebill", shown.getFormId());
        // The list receives the scene's account table id as its catalog parameter.
        assertEquals(catalog, ((Number) shown.getCustomParam("catalog")).longValue());
        assertEquals(List.of(filter), shown.getListFilterParameter().getQFilters());
        assertEquals(7L, shown.getSelectedRows()[0]);
        assertTrue(shown.isMultiSelect());

        // another base-data entity opens the F7 list form that its list design names
        FormMetadata projectList = new FormMetadata();
        FormAp projectListAp = new FormAp();
        // The list design names bd_project_f7list as the F7 form, which the helper must open in
        // place of a default list.
        projectListAp.setF7ListFormId("bd_project_f7list");
        projectList.getItems().add(projectListAp);
        BasedataFormAp projectAp = new BasedataFormAp();
        projectAp.setListMeta(projectList);
        FormMetadata projectForm = new FormMetadata();
        projectForm.setKey("bd_project");
        projectForm.setBizappId("APP1");
        projectForm.getItems().add(projectAp);
        MetadataDao.save(projectForm);
        CheckF7Util.openRefFieldF7(view, new RefFieldF7Parameter(sceneId, null, scene.getBalanceModel().getField("fproject"),
                null, null), false, null);
        ListShowParameter projectShown = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("bd_project_f7list", projectShown.getFormId());
        // The bill form stays the referenced entity, while the form shown is the F7 list.
        assertEquals("bd_project", projectShown.getBillFormId());
        assertFalse(projectShown.isMultiSelect());

        // a field without a referenced entity is typed in: the picker says so and opens nothing
        Field text = new Field();
        text.setField("fnote");
        text.setContent(new LocaleString("备注"));
        CheckF7Util.openRefFieldF7(view, new RefFieldF7Parameter(sceneId, null, text, null, null), false, null);
        // Still two shown forms, so nothing was opened; the only trace is one notification.
        assertEquals(2, view.getShownForms().size());
        assertEquals(1, view.getNotifications().size());
    }
}
