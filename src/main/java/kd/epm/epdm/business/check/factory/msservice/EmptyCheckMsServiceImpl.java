/*
 * Answers every ICheckMsService call with an empty result and makes no remote or database call;
 * all arguments, including null, are ignored.
 */
package kd.epm.epdm.business.check.factory.msservice;

import java.util.Collection;
import java.util.Collections;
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
 * 空实现
 */
public class EmptyCheckMsServiceImpl implements ICheckMsService {

    @Override
    public Map<Long, MemberTreeNode> invokeQueryEntityMember(QueryMemberDTO queryMemberDTO){
        // Collections.emptyMap is immutable, so a caller that adds to the result gets an
        // UnsupportedOperationException.
        return Collections.emptyMap();
    }

    @Override
    public List<String> invokeQueryProcssMember(QueryMemberDTO queryMemberDTO) {
        return Collections.emptyList();
    }
    @Override
    public Map<String, Map<String, MemberTreeNode>> invokeQueryMinCommonParentEntity(QueryMemberDTO queryMemberDTO,Collection<Pair<String,String>> orgNumPair) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Object> invokePushAdjustEntry(QueryMemberDTO queryMemberDTO, Map<String, Object> createParam) {
        return Collections.emptyMap();
    }

    @Override
    public OperationResult invokeBackAdjustEntry(QueryMemberDTO queryMemberDTO, Map<String, Object> createParam) {
        // A fresh OperationResult is built on each call, so a caller may change it without
        // affecting other callers.
        return new OperationResult();
    }

    @Override
    public Map<String, Field> getEntryModelSyncFields(String modeltype, long modelid,String modelbasetype,MDModel epbsModel) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Pair<String,String>> getPeriodMapping(OrgStructPlan orgStructPlan) {
        // Unlike the null-plan case in CMCheckMsServiceImpl, which returns a new HashMap, this
        // result cannot be modified.
        return Collections.emptyMap();
    }
}
