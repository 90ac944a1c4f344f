/*
 * Seeds two multi-source datasets and checks two readers of them. Dataset 40 belongs to app emr
 * and points at a business model inside a business domain; dataset 41 belongs to app eb and points
 * at a dataset. The member-map helper is expected to read dataset 40's dimension entries as
 * fields, and its app, model and business model ids as an MDModel. MultiDsHelper is expected to
 * return, for each app and business model id, a triple of model name, domain number and domain
 * name.
 */
package kd.epm.epdm.business.datasourse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.HostStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;

class MultiDsHelperTest extends HostTest {

    @Test
    void multiSourceDatasetGivesItsModelFieldsAndListInfo() {
        // Links the business model's domain id to the domain entity in the test store, so the
        // domain's number and name can be reached.
        HostStore.reference("emr_bizmodel", "businessdomainid", "emr_businessdomain");
        save("emr_businessdomain", "id", 3L, "number", "D01", "name", "财务域");
        save("emr_bizmodel", "id", 8L, "name", "利润表", "businessdomainid", 3L);
        save("eb_dataset", "id", 9L, "name", "预算数据集");
        // Dataset 40 of app emr, model 5 and business model 8. Its dimension entries are added
        // below and saved with it.
        DynamicObject ds = save("epdm_ds_multi", "id", 40L, "app", "emr", "model", 5L, "bizmodelid", 8L);
        DynamicObject entity = ds.getDynamicObjectCollection("entryentity").addNew();
        entity.set("dimnumber", "Entity");
        entity.set("dimname", "组织");
        entity.set("dimensionid", 71L);
        DynamicObject account = ds.getDynamicObjectCollection("entryentity").addNew();
        account.set("dimnumber", "Account");
        account.set("dimname", "科目");
        account.set("dimensionid", 72L);
        SaveServiceHelper.save(new DynamicObject[]{ds});
        // Dataset 41 of app eb points its bizmodelid at dataset 9.
        save("epdm_ds_multi", "id", 41L, "app", "eb", "model", 6L, "bizmodelid", 9L);

        // a member map whose source is the dataset reads its dimensions and model through the helper
        List<FieldInfo> fields = DIMemberMapHelper.get().getDataModelFields("epdm_ds_multi", 40L, "epdm_ds_multi", null);
        // Fields follow entry order, and each carries its entry's dimension id, so Account has 72.
        assertEquals(List.of("Entity", "Account"), fields.stream().map(FieldInfo::getNumber).collect(Collectors.toList()));
        assertEquals(72L, fields.get(1).getId());
        MDModel model = DIMemberMapHelper.get().getMdModel(40L, "epdm_ds_multi");
        assertEquals("emr", model.getApp());
        assertEquals(5L, model.getModelId());
        assertEquals(8L, model.getBusModelId());

        // the dataset list shows each row's business model with its domain
        MultiDsHelper helper = MultiDsHelper.get();
        // Keys are built by getBizModelInfoKey, so lookups must use the same builder with the same
        // app and id.
        Map<String, Tuple<String, String, String>> info = helper.getBizModelInfo(QueryServiceHelper.query("epdm_ds_multi", "id,app,bizmodelid", null));
        Tuple<String, String, String> emr = info.get(helper.getBizModelInfoKey("emr", 8L));
        assertEquals(List.of("利润表", "D01", "财务域"), List.of(emr.p1, emr.p2, emr.p3));
        Tuple<String, String, String> eb = info.get(helper.getBizModelInfoKey("eb", 9L));
        // The eb row has no domain, so its number and name come back as empty strings rather than
        // null.
        assertEquals(List.of("预算数据集", "", ""), List.of(eb.p1, eb.p2, eb.p3));
    }
}
