// Stand-in for the EPBS base module's OperationMsgUtil: standard operation-log messages.
package kd.epm.epbs.common.util;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public final class OperationMsgUtil {

    private OperationMsgUtil() {
    }

    public static MultiLangEnumBridge getSaveSucTipWithNumber(String number) {
        return new MultiLangEnumBridge("编码为%s的数据保存成功。", "OperationMsgUtil_0", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getSaveFialTipWithNumber(String number) {
        return new MultiLangEnumBridge("编码为%s的数据保存失败。", "OperationMsgUtil_1", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getException(String message) {
        return new MultiLangEnumBridge("操作异常：%s", "OperationMsgUtil_2", "epm-epbs-common", message);
    }
}
