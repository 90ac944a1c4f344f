/*
 * Strategy for code 6: builds the MemAndComVO through the interface default, then sets its type to
 * C2.
 */
package kd.epm.epdm.business.di.ctx;

import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.business.di.membermap.model.MemberMap;

class SpecialMapping implements DimMappingTypeStrategy{
	@Override
	public MemAndComVO generateMemAndComVO(MemberMap memberMap) {
		MemAndComVO result = DimMappingTypeStrategy.super.generateMemAndComVO(memberMap);
		// Setting the type after the default build means C2 replaces whatever type the default
		// assigned.
		result.setType(MemAndComVO.VOEnum.C2);
		return result;
	}
}
