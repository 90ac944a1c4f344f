/*
 * Resolves data model permissions into list filters, visible field sets and record conditions. The
 * record and field lookups first map the given data model id to its main model through
 * DataModelPresetHelper. They then ask a new DataModelPermSerivce for that main model's permission
 * bean, and without a main model they return no restriction. getDataModelTreePermContext builds
 * the catalog-based context used for the data model list. With SQL printing on, the record and
 * field lookups log the main id and the result.
 */
package kd.epm.epdm.business.dataperm;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.context.EpdmBizCataLogBillListPermHandler;
import kd.epm.epdm.business.dataperm.context.EpdmBizTreeListPermContext;
import kd.epm.epdm.common.util.DebugLogUtil;

public class DataModelPermHelper {
	private static final Log log = LogFactory.getLog(DataModelPermHelper.class);

	public static QFilter getDataModelListPermQFilter(Collection<Long> catalogIds) {

		Collection<Long> ids = BizDataPermHelper.getRightListsWithCatalog(getDataModelTreePermContext(DataPermTypeEnum.READ_WRITE, null), catalogIds);
		// A null id collection leads to a null filter; otherwise the ids are mapped to their main
		// models and the list is filtered on those main ids.
		if (ids != null) {
			//资源模型dataModel 关联的主模型 resModel的权限过滤
			return new QFilter("id", "in", DataModelPresetHelper.getDataModelResMainIdMap(ids).values());
		}

		return null;
	}

	public static BizTreeListPermContext getDataModelTreePermContext(DataPermTypeEnum dataPermType, DynamicTreeContext context) {
		// bizNum:           业务类型
		// billFormId  业务含义：表单标识
		String billFormId = EpdmDatamodelEnum.getFormId();
		BizTreeListPermContext bizTreeListPermContext = new EpdmBizTreeListPermContext("epdm_dm", dataPermType);
		bizTreeListPermContext.setCustomParam(context);
		// The catalog handler is given the form's catalog reference field and "creater_id" as its
		// creator key.
		EpdmBizCataLogBillListPermHandler hander = new EpdmBizCataLogBillListPermHandler<>("iscx_catalog", billFormId);
		hander.setRefField(EpdmDatamodelEnum.catalog.s());
		hander.setCreatorIdKey("creater_id");
		bizTreeListPermContext.setHandler(hander);

		return bizTreeListPermContext;
	}

	/**
	 * 字段权限
	 *
	 * @return 所有可见字段
	 */
	public static Map<String, Object> filterFields(Long dataModelId) {

		// 字段过滤， 只对主模型生效
		Map<Long, Long> dmMainIds = DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList(dataModelId));
		Long dmMainId = dmMainIds.get(dataModelId);
		Map<String, Object> permFields = null;
		// A missing main model leaves permFields null, which the list overload treats as no
		// restriction.
		if (IDUtils.isNotNull(dmMainId)) {
			RefModelPermBean<Object> permBean = new DataModelPermSerivce<Object>().get(dmMainId);
			permFields = (Map) permBean.getHiddenFields();
		}
		if (DebugLogUtil.isPrintSQL()) {
			log.info(String.format("filterFields: dmMainId:%s, permFields:%s", dmMainId, permFields));
		}
		return permFields;
	}

	/**
	 * 字段权限
	 *
	 * @param fields
	 * @param <T>
	 */
	public static <T> void filterFields(Long dataModelId, List<T> fields) {
		if (CollectionUtils.isEmpty(fields)) {
			return;
		}
		Map<String, Object> permFields = filterFields(dataModelId);
		if (null != permFields) {
			// For a non-null map, an empty one clears every field; otherwise only fields whose
			// "field" key is in the map stay. For example, map {amount, org} with fields [amount,
			// memo] leaves [amount]. Elements that are not maps get an empty key and are removed
			// unless the map holds it.
			if (MapUtils.isEmpty(permFields)) {
				// 没有要显示的字段
				fields.clear();
			} else {
				fields.removeIf(field -> {
					String fieldKey = "";
					if (field instanceof Map) {
						fieldKey = (String) ((Map) field).get("field");
					}
					return !permFields.containsKey(fieldKey);
				});
			}
		}
	}

	/**
	 * 数据记录权限
	 *
	 * @param where
	 * @return
	 */
	public static String filterRecords(Long dataModelId, String where) {
		return filterRecords(dataModelId, where, true);
	}

	public static String filterRecords(Long dataModelId, String where, boolean isResModelId) {
		// 过滤， 只对主模型生效
		Long dmMainId;
		// When isResModelId is true, the id is mapped to its main model first, and where comes
		// back unchanged if there is none; when false, the id is used as the main model directly.
		if (isResModelId) {
			Map<Long, Long> dmMainIds = DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList(dataModelId));
			dmMainId = dmMainIds.get(dataModelId);
			if (IDUtils.isNull(dmMainId)) {
				return where;
			}
		} else {
			dmMainId = dataModelId;
		}
		StringBuilder wherePerm = new StringBuilder(where);
		RefModelPermBean<Object> permBean = new DataModelPermSerivce<Object>().get(dmMainId);
		//权限查询条件
		QFilter filter = permBean.getQFilter();
		if (null != filter) {
			// The condition is appended in parentheses, so where "a = 1" with filter f becomes "a
			// = 1 and (f)"; without a filter the original text is returned.
			wherePerm.append(" and (").append(filter).append(")");
		}
		if (DebugLogUtil.isPrintSQL()) {
			log.info(String.format("filterRecords: dmMainId:%s, where:%s, wherePerm:%s", dmMainId, where, wherePerm));
		}
		return wherePerm.toString();
	}

	/***
	 * 获取filter
	 * @param dataModelId
	 * @return
	 */
	public static QFilter filterRecords(Long dataModelId) {
		QFilter filter = null;
		// Either a null id or a missing main model leaves the result null.
		if (IDUtils.isNotNull(dataModelId)) {
			Map<Long, Long> dmMainIds = DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList(dataModelId));
			Long dmMainId = dmMainIds.get(dataModelId);
			if (IDUtils.isNotNull(dmMainId)) {
				RefModelPermBean<Object> permBean = new DataModelPermSerivce<Object>().get(dmMainId);
				filter = permBean.getQFilter();
			}
		}
		if (DebugLogUtil.isPrintSQL()) {
			log.info(String.format("filterRecords: dataModel:%s, wherePerm:%s", dataModelId, filter));
		}
		return filter;
	}

}
