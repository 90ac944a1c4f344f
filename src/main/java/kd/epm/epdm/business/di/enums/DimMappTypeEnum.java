/*
 * Lists the dimension mapping kinds, keyed by string codes "2" and "4" to "8", with no "1" or "3",
 * and each with a localized label. Two static lookups go from a code to a label or to a constant.
 */
package kd.epm.epdm.business.di.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum DimMappTypeEnum {

	TARGET_DEFAULT("2",new MultiLangEnumBridge("目标缺省", "EPDMDimMappTypeEnum_1", "epm-epml-business")),
	COMBO("4",new MultiLangEnumBridge("组合(多对多)", "EPDMDimMappTypeEnum_3", "epm-epml-business")),
	SIMPLE("5",new MultiLangEnumBridge("简单映射(一对一、一对多)", "EPDMDimMappTypeEnum_4", "epm-epml-business")),
	SPECIAL("6",new MultiLangEnumBridge("特殊映射(取数)", "EPDMDimMappTypeEnum_5", "epm-epml-business")),
	EXDEND("7",new MultiLangEnumBridge("拓展映射", "EPDMDimMappTypeEnum_6", "epm-epml-business")),
	MEASURE("8",new MultiLangEnumBridge("度量映射", "EPDMDimMappTypeEnum_7", "epm-epml-business")),

	
	;
	private String code;
	private MultiLangEnumBridge bridge = null;
	
	DimMappTypeEnum(String code, MultiLangEnumBridge bridge) {
		this.code = code;
		this.bridge = bridge;
	}

	/**
	 * Case-sensitive match that returns null for a null or unknown code, so callers must handle a
	 * missing label.
	 */
	public static String getName(String code) {
		if (code == null) {
			return null;
		}
		DimMappTypeEnum[] values = DimMappTypeEnum.values();
		for (DimMappTypeEnum se : values) {
			if (code.equals(se.getCode())) {
				return se.getName();
			}
		}
		return null;
	}
	
	/**
	 * Case-insensitive and never returns null: an unknown code such as "3", or null, yields
	 * TARGET_DEFAULT.
	 */
	public static DimMappTypeEnum getByCode(String code) {
		for (DimMappTypeEnum type : DimMappTypeEnum.values()) {
			if (type.getCode().equalsIgnoreCase(code)) {
				return type;
			}
		}
		return DimMappTypeEnum.TARGET_DEFAULT;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return bridge.loadKDString();
	}

}
