// Stand-in for the EPBS data model helper: links between resource models (epdm_dm), main models (epdm_datamodel) and the
// business models behind them (epdm_datamodel.bizext "modelId,type,bizModelId"), and ETL task parameters.
package kd.epm.epbs.business.datamodel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.Pair;

public class DataModelHelper {

    /** Main model id -> resource model id (from the models' presets). */
    public static Map<Long, Long> getDataModelResMainIdMap(Collection<Long> dmMainIds) {
        Map<Long, Long> map = new HashMap<>();
        if (dmMainIds == null || dmMainIds.isEmpty()) {
            return map;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                String.join(",", EpdmDmPresetEnum.datamodel.s(), EpdmDmPresetEnum.mainmodel.s()),
                new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.s(), "in", dmMainIds)});
        for (DynamicObject row : rows) {
            map.putIfAbsent(row.getLong(EpdmDmPresetEnum.mainmodel.s()), row.getLong(EpdmDmPresetEnum.datamodel.s()));
        }
        return map;
    }

    /** (model id, business model id) of a data model (resource or main) built on a business model; null when it is not. */
    public static Pair<Long, Long> getBizModelInfo(Long dataModelId) {
        if (dataModelId == null) {
            return null;
        }
        Pair<Long, Long> info = bizExt(dataModelId);
        if (info != null) {
            return info;
        }
        DynamicObject preset = QueryServiceHelper.queryOne(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.mainmodel.s(),
                new QFilter[]{new QFilter(EpdmDmPresetEnum.datamodel.s(), "=", dataModelId)});
        return preset == null ? null : bizExt(preset.getLong(EpdmDmPresetEnum.mainmodel.s()));
    }

    private static Pair<Long, Long> bizExt(Long mainId) {
        DynamicObject dm = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.bizext.s(),
                new QFilter[]{new QFilter(EpdmDatamodelEnum.id.s(), "=", mainId)});
        String bizExt = dm == null ? null : dm.getString(EpdmDatamodelEnum.bizext.s());
        if (bizExt == null || bizExt.trim().isEmpty()) {
            return null;
        }
        String[] parts = bizExt.split(",");
        if (parts.length < 3) {
            return null;
        }
        try {
            return Pair.onePair(Long.valueOf(parts[0].trim()), Long.valueOf(parts[2].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The parameters (entry params) of ETL tasks, one row per parameter. */
    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds) {
        return QueryServiceHelper.query("epdm_etl_task",
                "id,number,params.param_number,params.param_name,params.param_type,params.param_value,params.param_desc",
                new QFilter[]{new QFilter("id", "in", taskIds)});
    }

    /** The stored label of a field from the label code an API gives: "1" dimension, "2" measure, anything else system ("3"). */
    public static String transLabelValueByApi(String apiLabel) {
        return "1".equals(apiLabel) || "2".equals(apiLabel) ? apiLabel : "3";
    }
}
