/*
 * Copies a data model's permission settings onto bill list services before they query or export.
 * The query path takes the record filter and field permissions from DataModelPermHelper, builds a
 * property-to-label map of all model fields, and sets the model name on a QueryBillListService.
 * The export path sets only the entity number and the record filter. Afterwards a caller can show
 * a tip when checkPermFields reports fields the user has no permission for.
 */
package kd.epm.epdm.business.dataperm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherHelper;
import kd.epm.epdm.common.service.EPDMBillListService;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.service.QueryBillListService;

public class BillListServicePermHelper {

	/**
	 * 设置查询后台服务数据权限
	 *
	 * @param presetEnum
	 */
	public static void setPermQfilter(EPDMBillListService queryBillListService, DataModelPresetEnum presetEnum) {
		//业务对象id 单据数据权限
		setPermQfilter(queryBillListService, presetEnum.getId());
		// 凭证特殊处理，唯一性校验字段忽略字段权限
		if (DataModelPresetEnum.T_EPM_VOUCHER == presetEnum) {
			// Runs after the id-based setup, so the voucher's unique-key fields are added on top
			// of the record and field permissions; turning the list into a set collapses repeated
			// keys.
			queryBillListService.setIgnorePermFields(EPMDVoucherHelper.filterUniKeyList.stream().collect(Collectors.toSet()));
		}
	}


	/**
	 * 设置查询后台服务数据权限
	 *
	 * @param queryBillListService
	 * @param dataModelId
	 */
	public static void setPermQfilter(EPDMBillListService queryBillListService, Long dataModelId) {
		// filterRecords yields null when the id is null or has no main model, so the service may
		// receive a null filter.
		queryBillListService.setPermQfilter(DataModelPermHelper.filterRecords(dataModelId));
		//预设字段权限
		queryBillListService.setPermFields(DataModelPermHelper.filterFields(dataModelId));
		//所有预设字段：属性名 -> label
		Map<String, String> aliasToPropertyName = queryBillListService.getAliasToPropertyName();
		JSONArray fields = DataModelServiceHelper.get().getDataModelFields(dataModelId);
		// Each model field is keyed by the property name its "field" alias maps to, with its label
		// as the value; for example alias f1 mapped to amount with label Amount gives amount ->
		// Amount. When two fields map to the same key, the first one is kept.
		queryBillListService.setAllPresetFields(fields.stream().collect(
				Collectors.toMap(e -> aliasToPropertyName.get(((JSONObject) e).getString(EpdmDmPresetEnum.field.s())), e -> ((JSONObject) e).getString(EpdmDmPresetEnum.label.s()), (e1, e2) -> e1)
		));
		// 查询服务设置模型名称
		if (queryBillListService instanceof QueryBillListService){
			((QueryBillListService) queryBillListService).setDataModelName(DataModelServiceHelper.get().queryDataModel(dataModelId).getString("name"));
		}
	}
	/**
	 * 导出功能
	 * 设置表单 和 权限
	 *
	 * @param exportBillListService 导出
	 * @param presetEnum
	 */
	public static void setPermQfilterExportConfirm(ExportBillListService exportBillListService, DataModelPresetEnum presetEnum) {
		// The preset supplies both the data model id and the form id that becomes the entity
		// number.
		setPermQfilterExportConfirm(exportBillListService, presetEnum.getId(), presetEnum.getFormId());
	}


	/**
	 * 设置查询后台服务 所在表单 和 数据权限
	 *  @param exportBillListService
	 * @param dataModelId
	 * @param entityNumbe
	 */
	public static void setPermQfilterExportConfirm(ExportBillListService  exportBillListService, Long dataModelId, String entityNumbe) {
		// 设置此次调用接口表单元数据
		exportBillListService.setEntityNumber(entityNumbe);
		// Only the record filter is applied on this path; no field permissions are set on the
		// export service.
		exportBillListService.setPermQfilter(DataModelPermHelper.filterRecords(dataModelId));

	}


	public static void noPermFieldsTip(IFormView formView, QueryBillListService queryBillListService) {
		// checkPermFields returns a message only when some fields lack permission; an empty result
		// shows nothing.
		Optional<String> noPermFields = queryBillListService.checkPermFields();
		if (noPermFields.isPresent()) {
			formView.showTipNotification(noPermFields.get());
		}
	}
}
