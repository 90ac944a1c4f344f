/*
 * Turns one data model's permission items into a record filter and a set of remaining fields. init
 * loads the model's fields once into fieldMap, keyed by "field", and copies them into the
 * inherited fields map. Each handle call then removes the item's fields from that copy and ORs the
 * item's filter into the inherited qf, which getQFilter returns.
 */
package kd.epm.epdm.business.dataperm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.AbstractRefModelHanler;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;

public class DataModelPermHandler extends AbstractRefModelHanler<Map<String, JSONObject>> {

	Map<String, JSONObject> fieldMap;

	@Override
	public void init(IPermContext _ctx, Long refModelId) {
		super.init(_ctx, refModelId);
		fieldMap = getFieldMap();
	}

	/**
	 * The null check builds the map once per handler, and duplicate "field" keys keep the first
	 * entry. fields is a separate copy, so removals in handle leave fieldMap intact.
	 */
	private Map<String, JSONObject> getFieldMap() {
		if (fieldMap == null) {
			JSONArray jsonArray = DataModelServiceHelper.get().getDataModelFields(Long.valueOf(refModelId));
			fieldMap = jsonArray.stream().map(e -> (JSONObject) e).collect(Collectors.toMap(k -> k.getString("field"), k -> k, (k1, k2) -> k1));
			fields = new HashMap<>(fieldMap);
		}
		return fieldMap;
	}


	public void handle(RefModelPermValItem item) {
		//权限项中的字段从fields中移除
		if (MapUtils.isNotEmpty(item.getFields())) {
			item.getFields().forEach((id, field) -> {
				JSONObject object = fields.remove(field);
			});
		}
		QFilter itemQf = item.getQf();
		if (itemQf != null) {
			//权限过滤 滤出字段在 data_types 才赋值
			for (QFilter.QFilterNest e : itemQf.getNests(true)) {
				String property = e.getFilter().getProperty();
				// If any nested condition uses a property outside this model's fields, the early
				// return drops the whole item's filter; for example a filter on org and amount,
				// where org is no model field, adds nothing.
				if (!fieldMap.containsKey(property)) {
					return;
				}
			}
			// The first accepted item's filter becomes qf and later ones are joined with or, so a
			// record passes when any item allows it.
			if (qf == null) {
				qf = itemQf;
			} else {
				qf.or(itemQf);
			}
		}
	}

	public QFilter getQFilter() {
		return qf;
	}
}
