/*
 * Lists the operations this app records in operation logs. Each has a key and a localized name,
 * exposed through the shared operation type interface.
 */
package kd.epm.epdm.common.enums;

import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 本应用写操作日志用的操作
 */
public enum OperationTypeEnum implements IOperationTypeInfo<MultiLangEnumBridge> {
    BALANCE_COMPUTE("balance_compute", new MultiLangEnumBridge("余额计算", "OperationTypeEnum_0", "epm-epml-common")),
    COLLECT_ETL("collect_etl", new MultiLangEnumBridge("执行采集任务", "OperationTypeEnum_1", "epm-epml-common")),
    OPEN_PERIOD("open_period", new MultiLangEnumBridge("打开期间", "OperationTypeEnum_2", "epm-epml-common")),
    CLOSE_PERIOD("close_period", new MultiLangEnumBridge("关闭期间", "OperationTypeEnum_3", "epm-epml-common"));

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
        // The interface's type is the same key that getOpKey returns, for example balance_compute.
        return opKey;
    }

    @Override
    public MultiLangEnumBridge getName() {
        // Returns the bridge itself rather than loaded text.
        return name;
    }
}
