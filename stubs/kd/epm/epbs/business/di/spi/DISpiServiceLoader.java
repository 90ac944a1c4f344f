// Stand-in for the EPBS data integration SPI loader: the target apps' SPI, here one implementation on the stand-in's model store
// (epbs_model, epbs_dimension, epbs_member, emr_bizmodel) and cube tables.
package kd.epm.epbs.business.di.spi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.mservice.AppModelDataService;
import kd.epm.epbs.business.relation.RdOlapStore;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.util.Pair;

public class DISpiServiceLoader {

    private static final DISpiServiceLoader INSTANCE = new DISpiServiceLoader();

    private final IDISpiService service = new ModelStoreSpi();

    public static DISpiServiceLoader getInstance() {
        return INSTANCE;
    }

    /** The SPI of the app (CM, EMR, BGMD, ...): every app keeps its models in the same store here. */
    public IDISpiService getService(String app) {
        return service;
    }

    private static final class ModelStoreSpi implements IDISpiService {

        private final AppModelDataService models = new AppModelDataService();

        @Override
        public Map<String, Object> findMemberByNumber(Long modelId, Long bizModelId, String dimNumber, String memberNumber) {
            return models.findMemberByNumber(modelId, bizModelId, dimNumber, memberNumber).getData();
        }

        @Override
        public Map<Long, Map<String, Object>> getAllDimenNumberByModel(Long modelId, Long bizModelId) {
            return models.getAllDimenNumberByModel(modelId, bizModelId).getData();
        }

        @Override
        public Map<String, Object> getModelInfoById(Long modelId) {
            DynamicObject row = QueryServiceHelper.queryOne("epbs_model", "id,number,name,shownumber",
                    new QFilter[]{new QFilter("id", "=", modelId)});
            Map<String, Object> m = new HashMap<>();
            if (row != null) {
                m.put("id", row.getLong("id"));
                m.put("number", row.getString("number"));
                m.put("name", row.getString("name"));
                m.put("showNumber", row.getString("shownumber"));
            }
            return m;
        }

        @Override
        public Map<String, Object> getBusModelInfoById(Long bizModelId) {
            Map<String, Object> data = models.getExtModelInfoById(bizModelId).getData();
            return data == null ? new HashMap<>() : data;
        }

        @Override
        public MemberDataTypeEnum getMemberDataType(Long modelId, Long bizModelId, Map<String, String> dimMembers) {
            return new BizModelMemberServiceHelper(modelId, bizModelId).getMemberDataType(dimMembers).getMemberDataTypeEnum();
        }

        /** The stand-in has one administrator, no data locks and no flow states, so every check passes for a known model. */
        @Override
        public Pair<Boolean, String> checkData(Long modelId, Long bizModelId, String extModelNumber, Map<String, Object> data,
                                               CheckListEnum[] checks) {
            if (getModelInfoById(modelId).isEmpty()) {
                return Pair.onePair(false, "model not found: " + modelId);
            }
            return Pair.onePair(true, "");
        }

        @Override
        public int saveExBcmData(Long modelId, Long bizModelId, List<String> dimFields, List<String> extendFields,
                                 List<String> metrics, List<Map<String, Object>> rows, boolean merge) {
            List<String> values = new ArrayList<>();
            if (extendFields != null) {
                values.addAll(extendFields);
            }
            if (metrics != null) {
                values.addAll(metrics);
            }
            List<Object[]> data = new ArrayList<>(rows.size());
            for (Map<String, Object> row : rows) {
                Object[] r = new Object[dimFields.size() + values.size()];
                for (int i = 0; i < dimFields.size(); i++) {
                    r[i] = row.get(dimFields.get(i));
                }
                for (int i = 0; i < values.size(); i++) {
                    r[dimFields.size() + i] = row.get(values.get(i));
                }
                data.add(r);
            }
            return RdOlapStore.save(RdOlapStore.table(modelId, bizModelId), dimFields, values, data, merge);
        }
    }
}
