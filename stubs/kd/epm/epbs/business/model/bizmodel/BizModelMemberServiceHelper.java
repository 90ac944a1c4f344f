// Stand-in for the EPBS business model member service: facts about members of a business model's dimensions (epbs_member).
package kd.epm.epbs.business.model.bizmodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BizModelMemberServiceHelper {

    private final Long modelId;
    private final Long bizModelId;

    public BizModelMemberServiceHelper(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    /** The data type of the cell the members address: the first member carrying a data type (epbs_member.datatype); DEFAULT if none. */
    public MemberDataType getMemberDataType(Map<String, String> dimMembers) {
        EpbsModelCache model = EpbsModelCacheHelper.get(modelId);
        if (model != null && dimMembers != null) {
            for (Map.Entry<String, String> e : dimMembers.entrySet()) {
                DimensionBean dim = model.getDimensionByNumber(e.getKey());
                if (dim == null || e.getValue() == null) {
                    continue;
                }
                QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dim.getId()))
                        .and(new QFilter("number", "=", e.getValue()));
                for (DynamicObject m : BusinessDataServiceHelper.load("epbs_member", "id,number", new QFilter[]{filter})) {
                    if (m.getDataEntityType().getProperties().containsKey("datatype")) {
                        MemberDataTypeEnum type = MemberDataTypeEnum.getByCode(m.getString("datatype"));
                        if (type != null && type != MemberDataTypeEnum.DEFAULT) {
                            return new MemberDataType(type);
                        }
                    }
                }
            }
        }
        return new MemberDataType(MemberDataTypeEnum.DEFAULT);
    }

    /** The data type found for a member combination. */
    public static class MemberDataType {
        private final MemberDataTypeEnum type;

        public MemberDataType(MemberDataTypeEnum type) {
            this.type = type;
        }

        public MemberDataTypeEnum getMemberDataTypeEnum() {
            return type;
        }
    }
}
