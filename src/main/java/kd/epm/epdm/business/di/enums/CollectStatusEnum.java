/*
 * Tracks the states of a collection run. Each constant has a string number, an integer value and a
 * localized display label. The two getEnum overloads turn a stored value or number back into a
 * constant. The values are not contiguous: they run 1 to 4, then 8 and 9.
 */
package kd.epm.epdm.business.di.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum CollectStatusEnum {

	/**
	 * 未开始
	 */
	READY("Ready", 1, new MultiLangEnumBridge("未开始", "EPDMCollectStatusEnum_0", "epm-epml-business")),

	/**
	 * 执行中
	 */
	RUNNING("Running", 2, new MultiLangEnumBridge("执行中", "EPDMCollectStatusEnum_1", "epm-epml-business")),

	/**
	 * 执行成功
	 */
	SUCCESS("Success", 3, new MultiLangEnumBridge("执行成功", "EPDMCollectStatusEnum_2", "epm-epml-business")),

	/**
	 * 执行失败
	 */
	FAIL("Fail", 4, new MultiLangEnumBridge("执行失败", "EPDMCollectStatusEnum_3", "epm-epml-business")),

	/**
	 * 排队中
	 */
	LINEUP("Lineup", 8, new MultiLangEnumBridge("排队中", "EPDMCollectStatusEnum_7", "epm-epml-business")),

	/**
	 * 执行完成
	 */
	COMPLETE("Complete", 9, new MultiLangEnumBridge("执行完成", "EPDMCollectStatusEnum_8", "epm-epml-business")),

	;

	private String number;

	private int value;

	private String name;

	private MultiLangEnumBridge bridge;

	/**
	 * Only the bridge is stored for display, and getName resolves it through loadKDString on every
	 * call, so the label follows the language in effect at that moment.
	 */
	CollectStatusEnum(String number, int value, MultiLangEnumBridge bridge) {
		this.number = number;
		this.value = value;
		this.bridge = bridge;
	}

	public String getNumber() {
		return number;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * Returns null for a null value and throws for any integer that no constant carries; for
	 * example, 8 yields LINEUP while 5 throws.
	 */
	public static CollectStatusEnum getEnum(Integer type) {
		if (type == null) {
			return null;
		}
		for (CollectStatusEnum e : CollectStatusEnum.values()) {
			if (e.getValue() == type) {
				return e;
			}
		}
		throw new RuntimeException(CollectStatusEnum.class.getName() + "error value:" + type);
	}

	/**
	 * Matching is case-sensitive, so "Success" yields SUCCESS but "success" falls through to the
	 * exception; null yields null.
	 */
	public static CollectStatusEnum getEnum(String number) {
		if (number == null) {
			return null;
		}
		for (CollectStatusEnum e : CollectStatusEnum.values()) {
			if (e.getNumber().equals(number)) {
				return e;
			}
		}
		throw new RuntimeException(CollectStatusEnum.class.getName() + "error value:" + number);
	}

}
