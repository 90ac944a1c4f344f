// Stand-in for the EPBS business model save service: writes rows of a business model's data into its cube table, a row
// replacing the stored one with the same dimension members.
package kd.epm.epbs.business.mservice.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.relation.RdOlapStore;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

public class BizModelSaveServiceHelper {

    public static BizDataModelCUDResponse save(BizDataModelCUDRequest request) {
        List<Map<String, Object>> values = request.getValues();
        if (values.isEmpty()) {
            return new BizDataModelCUDResponse(200, "OK");
        }
        try {
            BizModelBean bizModel = RdOlapStore.bizModel(request.getModelId(), request.getBizModelId());
            Set<String> keys = new LinkedHashSet<>();
            values.forEach(v -> keys.addAll(v.keySet()));
            List<String> dims = new ArrayList<>();
            List<String> measures = new ArrayList<>();
            for (String k : keys) {
                IBizModelDim dim = bizModel == null ? null : bizModel.getBizModelDim(k);
                boolean isDim = dim != null ? dim.getMdDimType() == MDDimTypeEnum.NORMAL
                        : values.stream().map(v -> v.get(k)).filter(o -> o != null).findFirst().orElse("") instanceof String;
                (isDim ? dims : measures).add(k);
            }
            List<Object[]> rows = new ArrayList<>(values.size());
            for (Map<String, Object> v : values) {
                Object[] row = new Object[dims.size() + measures.size()];
                for (int i = 0; i < dims.size(); i++) {
                    row[i] = v.get(dims.get(i));
                }
                for (int i = 0; i < measures.size(); i++) {
                    row[dims.size() + i] = v.get(measures.get(i));
                }
                rows.add(row);
            }
            String table = RdOlapStore.table(request.getModelId(), request.getBizModelId());
            BizDataModelCUDResponse response = new BizDataModelCUDResponse(200, "OK");
            response.setCount(RdOlapStore.save(table, dims, measures, rows, true));
            return response;
        } catch (RuntimeException e) {
            return new BizDataModelCUDResponse(500, e.getMessage());
        }
    }
}
