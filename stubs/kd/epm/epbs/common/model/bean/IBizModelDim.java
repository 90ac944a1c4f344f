// Stand-in for the EPM base module's IBizModelDim: a field of a business model (dimension, extended field or measure).
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

public interface IBizModelDim extends IBean {

    /** The column of the field in the business model's table. */
    String getDbFieldName();

    MDDimTypeEnum getMdDimType();

    BizModelErDataTypeEnum getDataType();

    boolean getMustInput();

    /** Whether the field comes from the business domain (must be given a member range). */
    boolean isFromDomain();

    /** The model dimension behind the field; 0 when none. */
    Long getDimensionId();

    /** The preset type of the dimension behind the field; null when none. */
    DimTypeEnum getDimType();

    /** The member with this number of the dimension behind the field; null when none. */
    MemberBean getMember(String number);
}
