// Stand-in for the EPBS data integration SPI of a target app: member lookup, model info, data checks and writes.
package kd.epm.epbs.business.di.spi;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.util.Pair;

public interface IDISpiService {

    /** The member {id, number, name} of a dimension by number; null when there is none. */
    Map<String, Object> findMemberByNumber(Long modelId, Long bizModelId, String dimNumber, String memberNumber);

    Map<Long, Map<String, Object>> getAllDimenNumberByModel(Long modelId, Long bizModelId);

    /** {id, number, name, showNumber} of a model. */
    Map<String, Object> getModelInfoById(Long modelId);

    /** {id, number, name} of a business model. */
    Map<String, Object> getBusModelInfoById(Long bizModelId);

    MemberDataTypeEnum getMemberDataType(Long modelId, Long bizModelId, Map<String, String> dimMembers);

    /** Whether the row may be written (p1) and why not (p2). */
    Pair<Boolean, String> checkData(Long modelId, Long bizModelId, String extModelNumber, Map<String, Object> data,
                                    CheckListEnum[] checks);

    /** Writes rows of an extended model: dimension fields as the key, extended fields and measures as values. */
    int saveExBcmData(Long modelId, Long bizModelId, List<String> dimFields, List<String> extendFields, List<String> metrics,
                      List<Map<String, Object>> rows, boolean merge);
}
