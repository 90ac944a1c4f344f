/*
 * String keys for the integration context's custom parameter map, used with putCustomParam and
 * getCustomParam. The batch consumer, for example, stores the execution id under EXEID.
 */
package kd.epm.epdm.business.di.ctx;

/**
 * @Description 定义上下文参数key,此处定义的key可能并不是全部
 *
 */
public class DIContextParam {
    public static String DIM_FIELD_LIST = "dimFieldList";
    public static String EXTEND_FIELD_LIST = "extendFieldList";
    public static String METRIC_LIST = "metricList";
    public static String EXEID = "exeId";
    public static String INSERTOLAP_COUNT = "InsertOlapCount";
    public static String OLAP_TIME = "OlapTime";
    public static String TAR_TABLE = "tarTable";
    public static String AGGR_FIELD_LIST = "aggrFieldList";
    public static String GROUP_FIELD_LIST = "groupFieldList";
}
