/*
 * Lists the execute operations; ACTION_COLLECT is the only constant. Each has a number, a
 * one-letter value and a localized label, and getEnum maps a stored value back to its constant.
 */
package kd.epm.epdm.business.di.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epdm.business.di.util.StringUtils;

public enum ExecuteOperationEnum {

	/**
	 * 执行采集
	 */
	ACTION_COLLECT("ActionCollect", "A", new MultiLangEnumBridge("执行采集", "EPDMExecuteOperationEnum_0", "epm-epml-business")),

	;

	private String number;

	private String value;

	private MultiLangEnumBridge bridge;

	ExecuteOperationEnum(String number, String value, MultiLangEnumBridge bridge) {
		this.number = number;
		this.value = value;
		this.bridge = bridge;
	}

	public String getNumber() {
		return number;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * Returns null when StringUtils.isEmpty reports the input empty and ACTION_COLLECT for "A". It
	 * throws for any other value, including lowercase "a", since the match is case-sensitive.
	 */
	public static ExecuteOperationEnum getEnum(String type) {
		if (StringUtils.isEmpty(type)) {
			return null;
		}
		for (ExecuteOperationEnum e : ExecuteOperationEnum.values()) {
			if (e.getValue().equals(type)) {
				return e;
			}
		}
		throw new RuntimeException(ExecuteOperationEnum.class.getName() + "error value:" + type);
	}

}
