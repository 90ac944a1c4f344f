package kd.epm.epdm.business.check.factory.msservice;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;
import kd.epm.epdm.business.di.membermap.model.MDModel;

/**
 * 对账抵销依赖的目标体系服务：组织架构、过程成员、调整分录与期间映射
 */
public interface ICheckMsService {

    /**
     * 架构方案下有效且有权限的组织：成员id -> 组织节点
     */
    Map<Long, MemberTreeNode> invokeQueryEntityMember(QueryMemberDTO queryMemberDTO);

    /**
     * 过程维度成员编码
     */
    List<String> invokeQueryProcssMember(QueryMemberDTO queryMemberDTO);

    /**
     * 组织对的最小公共上级：本方组织 -> (对方组织 -> 合并组织)
     */
    Map<String, Map<String, MemberTreeNode>> invokeQueryMinCommonParentEntity(QueryMemberDTO queryMemberDTO,
                                                                              Collection<Pair<String, String>> orgNumPair);

    /**
     * 推送抵销结果生成调整分录，返回 successCount、errorMsg
     */
    Map<String, Object> invokePushAdjustEntry(QueryMemberDTO queryMemberDTO, Map<String, Object> createParam);

    /**
     * 撤回已生成的调整分录
     */
    OperationResult invokeBackAdjustEntry(QueryMemberDTO queryMemberDTO, Map<String, Object> createParam);

    /**
     * 分录模型需要同步的字段
     */
    Map<String, Field> getEntryModelSyncFields(String modeltype, long modelid, String modelbasetype, MDModel epbsModel);

    /**
     * 会计期间 -> (财年, 期间)
     */
    Map<String, Pair<String, String>> getPeriodMapping(OrgStructPlan orgStructPlan);
}
