/*
 * Adapts the check service layer to the management-report system by extending
 * CMCheckMsServiceImpl. Five calls throw a KDBizException from unsupported instead of returning
 * anything: entity member lookup, process member lookup, minimum common parent lookup, and pushing
 * or returning adjustment entries. getEntryModelSyncFields builds the entry-model field set from
 * the dimension fields of the given model, which it reads through DIMemberMapHelper. Every method
 * not overridden here keeps the parent's behaviour.
 */
package kd.epm.epdm.business.check.factory.msservice;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;

/**
 * 管理报告(EMR)体系：期间映射与合并体系相同取自成员映射；分录模型同步 EMR 模型的维度；
 * EMR 没有组织架构服务和调整分录，相关调用明确报错
 */
public class EmrCheckMsServiceImpl extends CMCheckMsServiceImpl {

    @Override
    public Map<Long, MemberTreeNode> invokeQueryEntityMember(QueryMemberDTO queryMemberDTO) {
        throw unsupported("invokeQueryEntityMember");
    }

    @Override
    public List<String> invokeQueryProcssMember(QueryMemberDTO queryMemberDTO) {
        throw unsupported("invokeQueryProcssMember");
    }

    @Override
    public Map<String, Map<String, MemberTreeNode>> invokeQueryMinCommonParentEntity(QueryMemberDTO queryMemberDTO,
                                                                                     Collection<Pair<String, String>> orgNumPair) {
        throw unsupported("invokeQueryMinCommonParentEntity");
    }

    @Override
    public Map<String, Object> invokePushAdjustEntry(QueryMemberDTO queryMemberDTO, Map<String, Object> createParam) {
        throw unsupported("invokePushAdjustEntry");
    }

    @Override
    public OperationResult invokeBackAdjustEntry(QueryMemberDTO queryMemberDTO, Map<String, Object> createParam) {
        throw unsupported("invokeBackAdjustEntry");
    }

    /**
     * 分录模型同步 EMR 模型的全部维度字段
     */
    @Override
    public Map<String, Field> getEntryModelSyncFields(String modeltype, long modelid, String modelbasetype, MDModel epbsModel) {
        // The LinkedHashMap keeps fields in the order the model returns them, keyed by field
        // number. A later field with the same number overwrites the earlier one.
        Map<String, Field> entrySyncFields = new LinkedHashMap<>(16);
        // Reads the model's fields through the Olap preset form and the epbs_model entity, passing
        // 0L and the given model.
        List<FieldInfo> dimFields = DIMemberMapHelper.get().getDataModelFields(DISrcrangePresetEnum.Olap.getForm(),
                0L, "epbs_model", epbsModel);
        // A null field list yields an empty map rather than an error.
        if (dimFields == null) {
            return entrySyncFields;
        }
        for (FieldInfo dimField : dimFields) {
            Field field = new Field();
            field.setField(dimField.getNumber());
            // Every synced field gets the same localized label. Only the field number and the
            // caption differ from one dimension to the next.
            field.setLabel(ResManager.loadKDString("分录行", "EmrCheckMsServiceImpl_1", "epm-epml-business"));
            field.setContent(new LocaleString(dimField.getName()));
            // Every dimension is stored as VARCHAR of length 500, not primary and flagged as
            // preset, whatever type it has in the source model.
            field.setDataType(DbFieldDateTypeEnum.VARCHAR.getNumber());
            field.setDataLen(500);
            field.setPrimary(false);
            field.setPreset(true);
            // Creator and creation time are stamped when this method runs, so each call produces
            // fresh values.
            field.setCreater(RequestContext.getOrCreate().getCurrUserId());
            field.setCreatetime(new Date());
            entrySyncFields.put(field.getField(), field);
        }
        return entrySyncFields;
    }

    /**
     * Returns the exception instead of throwing it, so each override can write throw
     * unsupported(...) and visibly end in a throw. The method name fills the %s in the localized
     * message.
     */
    private static KDBizException unsupported(String method) {
        return new KDBizException(String.format(ResManager.loadKDString("管理报告体系不支持组织架构与调整分录服务（%s）。",
                "EmrCheckMsServiceImpl_2", "epm-epml-business"), method));
    }
}
