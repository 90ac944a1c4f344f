// Stand-in for the EPM base module's EpbsModelCache: a model with its dimensions and business models, read from the store (epbs_model, epbs_dimension, emr_bizmodel with its "fields" entries).
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;

public class EpbsModelCache {

    private final ModelBean model;
    private final Map<Long, DimensionBean> dimensions = new LinkedHashMap<>();
    private final Map<Long, BizModelBean> bizModels = new ConcurrentHashMap<>();

    private EpbsModelCache(ModelBean model) {
        this.model = model;
    }

    /** The model with this id as stored now; null when there is no such model. */
    public static EpbsModelCache load(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("epbs_model", "id,number,name,shownumber",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if (row == null) {
            return null;
        }
        EpbsModelCache cache = new EpbsModelCache(new ModelBean(row.getLong("id"), row.getString("number"),
                row.getString("name"), row.getString("shownumber")));
        QueryServiceHelper.query("epbs_dimension", "id,number,name,dimtype", new QFilter[]{new QFilter("model", "=", modelId)})
                .forEach(d -> cache.dimensions.put(d.getLong("id"), new DimensionBean(d.getLong("id"), d.getString("number"),
                        d.getString("name"), new DimTypeBean(d.getString("dimtype")))));
        return cache;
    }

    public ModelBean getModel() {
        return model;
    }

    public DimensionBean getDimensionById(Long id) {
        return id == null ? null : dimensions.get(id);
    }

    public DimensionBean getDimensionByNumber(String number) {
        return dimensions.values().stream().filter(d -> d.getNumber().equalsIgnoreCase(number)).findFirst().orElse(null);
    }

    /** A business model of this model; null when there is none. */
    public BizModelBean getBizModelById(Long bizModelId) {
        if (bizModelId == null || bizModelId == 0L) {
            return null;
        }
        return bizModels.computeIfAbsent(bizModelId, id -> {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("emr_bizmodel", new QFilter[]{new QFilter("id", "=", id)});
            if (row == null) {
                return null;
            }
            List<BizModelFieldBean> fields = new ArrayList<>();
            row.getDynamicObjectCollection("fields").forEach(f -> fields.add(new BizModelFieldBean(this, f)));
            return new BizModelBean(row, fields);
        });
    }
}
