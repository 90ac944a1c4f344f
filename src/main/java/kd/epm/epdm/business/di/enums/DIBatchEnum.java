/*
 * Lists the batch states start, success and failure, with string codes "1" to "3". getName returns
 * the localized name bridge itself rather than text, so callers must load the label.
 */
package kd.epm.epdm.business.di.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum DIBatchEnum {

	START("1", new MultiLangEnumBridge("开始", "EPDMDiBatchEnum_0", "epm-epml-business")),
	SUCCESS("2", new MultiLangEnumBridge("成功", "EPDMDiBatchEnum_1", "epm-epml-business")),
	FAIL("3", new MultiLangEnumBridge("失败", "EPDMDiBatchEnum_2", "epm-epml-business"));
	
	private String code;
	private MultiLangEnumBridge name;
	
	private DIBatchEnum(String code, MultiLangEnumBridge name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public MultiLangEnumBridge getName() {
		return name;
	}

	
	

	
}
