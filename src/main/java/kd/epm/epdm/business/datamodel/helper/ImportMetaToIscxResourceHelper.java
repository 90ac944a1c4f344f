/*
 * Opens the right resource editor form for an imported model, then shows a notification asking the
 * user to review and save. showImportModel has two paths. A new-model path picks the edit form
 * from Model_Type. An update path hands off to openResourceEditorByImport, which loads the
 * existing epdm_dm record to find its type's edit form. The caller's map is passed to the opened
 * form as its parameters, and on the update path it first gains the id and readOnly values.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;

public class ImportMetaToIscxResourceHelper {

    public static void showImportModel(Map<String, Object> data, AbstractFormPlugin form, String callback) {
        // The add-new flag is checked first, so when both flags pass D.x only the new-model path
        // runs; when neither passes, nothing is opened.
        if (D.x(data.get("IsByImport_addNew"))) {
            // A Model_Type other than ENTITY, TABLE or VIEW opens no form and shows no message.
            if ("ENTITY".equals(D.s(data.get("Model_Type")))) {
                FormOpener.showForm(form, ResourceTypeEnum.DataEntity.getEditFormId(), null, data, callback);
                // ENTITY gets a tip notification rather than a success message, because field data
                // types and sub-fields must be checked before saving; all messages stay for 3500
                // ms.
                form.getView().showTipNotification(ResManager.loadKDString("请校验属性分录中各字段的“数据类型”及各字段的“下级字段”是否正确，并保存。", "ImportMetaToIscxResourceHelper_1", "epm-epml-business", new Object[0]), 3500);
            } else if ("TABLE".equals(D.s(data.get("Model_Type")))) {
                FormOpener.showForm(form, ResourceTypeEnum.DataTable.getEditFormId(), null, data, callback);
                form.getView().showSuccessNotification(ResManager.loadKDString("导入模型成功，请编辑后进行保存。", "ImportMetaToIscxResourceHelper_2", "epm-epml-business", new Object[0]), 3500);
            } else if ("VIEW".equals(D.s(data.get("Model_Type")))) {
                FormOpener.showForm(form, "iscx_res_data_view", null, data, callback);
                form.getView().showSuccessNotification(ResManager.loadKDString("导入模型成功，请编辑后进行保存。", "ImportMetaToIscxResourceHelper_2", "epm-epml-business", new Object[0]), 3500);
            }

        } else if (D.x(data.get("IsByImport_update"))) {
            openResourceEditorByImport(D.l(data.get("iscx_resource_ID")), form, data, callback);
            form.getView().showSuccessNotification(ResManager.loadKDString("导入覆盖模型成功，请编辑修改后重新保存。", "ImportMetaToIscxResourceHelper_3", "epm-epml-business", new Object[0]), 3500);
        }
    }

    public static void openResourceEditorByImport(long id, AbstractFormPlugin form, Map<String, Object> params, String callback) {
        // Only type, dev_tenant and name are loaded; the type id picks the ResourceTypeEnum whose
        // edit form is opened.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "epdm_dm", "type,dev_tenant,name");
        String typeId = res.getString("type.id");
        ResourceTypeEnum type = ResourceTypeEnum.get(typeId);
        // params is the same map the caller passed in, so these keys are added to the caller's map
        // as well.
        params.put("id", id);
        params.put("openResourceEditor2", Boolean.TRUE);
        // The readOnly state is taken from the current form's show parameter, so an editor opened
        // from a read-only view stays read-only.
        boolean readOnly = D.x(form.getView().getFormShowParameter().getCustomParam("readOnly"));
        params.put("readOnly", readOnly);
        FormOpener.showForm(form, type.getEditFormId(), null, params, callback);
    }
}
