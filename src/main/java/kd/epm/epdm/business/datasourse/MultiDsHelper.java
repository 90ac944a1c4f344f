/*
 * Reads multi-source data set records (entity epdm_ds_multi) and reshapes them for callers. It
 * produces a field list from the entry rows, an MDModel of app, model id and business model id,
 * and a map of business model names and domains keyed by app and id. getBizModelInfo runs one
 * query per app, reading emr_bizmodel for EMR and eb_dataset otherwise. Keys into its map must be
 * rebuilt with getBizModelInfoKey. Instances hold no state.
 */
package kd.epm.epdm.business.datasourse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.common.enums.form.EpdmDsMultiEnum;

/**
 * 多源数据集帮助类
 */
public class MultiDsHelper {

    public static MultiDsHelper get() {
        // Returns a fresh instance on every call; nothing is shared between instances.
        return new MultiDsHelper();
    }

    public List<FieldInfo> getMultiDsFields(long multiDsId) {
        // Loads the whole record on every call; unlike getMultiDsMDModel, no cache is used here.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(multiDsId, "epdm_ds_multi");
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
        List<FieldInfo> fields = new ArrayList<>(entryentity.size());
        // Produces one FieldInfo per entry row, in row order, in a list sized to the entry count.
        for (DynamicObject dy : entryentity) {
            FieldInfo r = new FieldInfo();
            r.setNumber(dy.getString("dimnumber"));
            r.setName(dy.getString("dimname"));
            r.setId(dy.getLong("dimensionid"));
            r.setType(dy.getString("dimtype"));
            fields.add(r);
        }
        return fields;
    }

    public  MDModel getMultiDsMDModel(long multiDsId) {
        // The key includes the id, so within the thread cache each data set id is loaded once and
        // later calls reuse the same MDModel.
        return (MDModel) ThreadCache.get("getMultiDsMDModel_" +multiDsId,() -> {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(multiDsId, "epdm_ds_multi");
            String app = dyn.getString("app");
            Long modelId = dyn.getLong("model.id");
            Long busModelId = dyn.getLong("bizmodelid");
            return new MDModel(app, modelId, busModelId);
        });
    }

    public Map<String, Tuple<String, String, String>> getBizModelInfo(DynamicObjectCollection pageData) {
        Map<String, Tuple<String, String, String>> infoMap = new HashMap<>(pageData.size());
        Map<String, Set<Long>> appBizModelIds = new HashMap<>(2);
        // Groups business model ids per app so each app costs one query. Duplicate ids collapse in
        // the set, and rows whose id IDUtils treats as null are skipped.
        for (DynamicObject row : pageData) {
            Long bizModelId = row.getLong("bizmodelid");
            String app = row.getString("app");
            if (IDUtils.isNotNull(bizModelId)) {
                appBizModelIds.computeIfAbsent(app, k->new HashSet<>(16)).add(bizModelId);
            }
        }
        for (Map.Entry<String, Set<Long>> entry : appBizModelIds.entrySet()) {
            // Only the EMR app number selects emr_bizmodel and the domain columns; any other app,
            // including a null one, reads eb_dataset.
            boolean isEmr = AppTypeEnum.EMR.getAppNum().equals(entry.getKey());
            String entityName = isEmr ? "emr_bizmodel" : "eb_dataset";
            String selectFields = isEmr ? "id,name,businessdomainid.number,businessdomainid.name" : "id,name";

            DynamicObjectCollection bizModelColl = QueryServiceHelper.query(entityName, selectFields,
                new QFilter[] {new QFilter(EpdmDsMultiEnum.id.s(), "in", entry.getValue())});
            bizModelColl.stream().forEach(e -> {
                // 非 EMR 的数据集没有领域，所以赋值为空
                String domainNum = isEmr ? e.getString("businessdomainid.number") : "";
                String domainName = isEmr ? e.getString("businessdomainid.name") : "";
                // Example: app "eb" with id 42 gives key "eb_42", mapped to (name, "", "") because
                // non-EMR rows have no domain.
                infoMap.put(getBizModelInfoKey(entry.getKey(), e.getLong("id")),
                        Tuple.create(e.getString("name"), domainNum, domainName));
            });
        }
        return infoMap;
    }

    public String getBizModelInfoKey(String app, Long bizModelId) {
        // String concatenation turns a null app or id into the text "null", e.g. "null_42".
        String key = app + "_" + bizModelId;
        return key;
    }
}
