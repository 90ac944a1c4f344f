/*
 * Gives every strategy a default way to turn a member map into a display object: copy its id,
 * number, name and version, and mark the type as S. Implementations may override it.
 */
package kd.epm.epdm.business.di.ctx;

import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.business.di.membermap.model.MemberMap;

/**
 * 按维度映射类型生成成员映射方案的展示对象
 */
public interface DimMappingTypeStrategy {

    default MemAndComVO generateMemAndComVO(MemberMap memberMap) {
        MemAndComVO vo = new MemAndComVO(memberMap.getId(), memberMap.getNumber(), memberMap.getName(), memberMap.getVersion());
        vo.setType(MemAndComVO.VOEnum.S);
        return vo;
    }
}
