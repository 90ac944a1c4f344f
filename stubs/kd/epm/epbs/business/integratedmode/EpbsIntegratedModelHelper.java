// Stand-in for the EPBS integrated-mode helper: the data engine type name of a field data type (e.g. "decimal" -> "BigDecimalType").
package kd.epm.epbs.business.integratedmode;

import kd.bos.algo.DataType;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

public class EpbsIntegratedModelHelper {

    /** The spec type name of a database, field or algo type name; text when unknown. */
    public static String getParamTypeString(String dataType) {
        DataType type = ScheduleUtils.toDataType(dataType);
        return ScheduleUtils.typeName(type == null ? DataType.StringType : type);
    }
}
