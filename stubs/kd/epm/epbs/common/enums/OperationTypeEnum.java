// Stand-in for the EPM base module's OperationTypeEnum: the operations EPM writes to the operation log.
package kd.epm.epbs.common.enums;

import kd.epm.epbs.common.bean.IOperationTypeInfo;

public enum OperationTypeEnum implements IOperationTypeInfo<MultiLangEnumBridge> {
    SAVE("save", new MultiLangEnumBridge("保存", "OperationTypeEnum_0", "epm-epbs-common")),
    UPDATE("update", new MultiLangEnumBridge("修改", "OperationTypeEnum_1", "epm-epbs-common")),
    IMPORT("import", new MultiLangEnumBridge("引入", "OperationTypeEnum_2", "epm-epbs-common")),
    EXPORT("export", new MultiLangEnumBridge("引出", "OperationTypeEnum_3", "epm-epbs-common")),
    COLLECTION("collection", new MultiLangEnumBridge("采集", "OperationTypeEnum_4", "epm-epbs-common")),
    COLLECT_ETL("collect_etl", new MultiLangEnumBridge("执行采集任务", "OperationTypeEnum_5", "epm-epbs-common")),
    BALANCE_COMPUTE("balance_compute", new MultiLangEnumBridge("余额计算", "OperationTypeEnum_6", "epm-epbs-common")),
    OPEN_PERIOD("open_period", new MultiLangEnumBridge("打开期间", "OperationTypeEnum_7", "epm-epbs-common")),
    CLOSE_PERIOD("close_period", new MultiLangEnumBridge("关闭期间", "OperationTypeEnum_8", "epm-epbs-common"));

    private final String opKey;
    private final MultiLangEnumBridge name;

    OperationTypeEnum(String opKey, MultiLangEnumBridge name) {
        this.opKey = opKey;
        this.name = name;
    }

    public String getOpKey() {
        return opKey;
    }

    @Override
    public String getType() {
        return opKey;
    }

    @Override
    public MultiLangEnumBridge getName() {
        return name;
    }
}
