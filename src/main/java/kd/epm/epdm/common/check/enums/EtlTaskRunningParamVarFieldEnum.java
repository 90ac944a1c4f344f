/*
 * Filter variables for the elimination collection task. Each has a column, a localized label and a
 * type name; ORGSTRUCTPLAN is typed "long" and every other constant "varchar".
 */
package kd.epm.epdm.common.check.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 抵销分录采集任务的运行参数（变量过滤条件）
 */
public enum EtlTaskRunningParamVarFieldEnum {
    ORGSTRUCTPLAN("forgstructplanid", new MultiLangEnumBridge("组织架构方案", "EtlTaskRunningParamVarFieldEnum_0", "epm-epml-common"), "long"),
    PERIOD("fperiod", new MultiLangEnumBridge("期间", "EtlTaskRunningParamVarFieldEnum_1", "epm-epml-common"), "varchar"),
    BATCHNO("fbatchno", new MultiLangEnumBridge("批次号", "EtlTaskRunningParamVarFieldEnum_2", "epm-epml-common"), "varchar"),
    PUSHSTATUS("fpushstatus", new MultiLangEnumBridge("推送状态", "EtlTaskRunningParamVarFieldEnum_3", "epm-epml-common"), "varchar"),
    REPORTTYPE("freporttype", new MultiLangEnumBridge("报表类型", "EtlTaskRunningParamVarFieldEnum_4", "epm-epml-common"), "varchar");

    /**
     * Column the filter applies to; every code here starts with "f".
     */
    private final String filterColumn;
    private final MultiLangEnumBridge filterLabel;
    /**
     * Type name kept as plain text ("long" or "varchar") rather than as an enum.
     */
    private final String filterType;

    EtlTaskRunningParamVarFieldEnum(String filterColumn, MultiLangEnumBridge filterLabel, String filterType) {
        this.filterColumn = filterColumn;
        this.filterLabel = filterLabel;
        this.filterType = filterType;
    }

    public String getFilterColumn() {
        return filterColumn;
    }

    public MultiLangEnumBridge getFilterLabel() {
        return filterLabel;
    }

    public String getFilterType() {
        return filterType;
    }

    /**
     * 比较符均为等于，参数编码为 列名_eq
     */
    public String getFilterCompare() {
        // Fixed for every constant, so there is no per-constant comparison to configure.
        return "=";
    }
}
