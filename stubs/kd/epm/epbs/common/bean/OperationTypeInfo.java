// Stand-in for the EPM base module's OperationTypeInfo: an ad-hoc operation (key and multi-language name) for the operation log.
package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationTypeInfo implements IOperationTypeInfo<MultiLangEnumBridge> {

    private final String type;
    private final MultiLangEnumBridge name;

    public OperationTypeInfo(String type, MultiLangEnumBridge name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public MultiLangEnumBridge getName() {
        return name;
    }
}
