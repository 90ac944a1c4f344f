/*
 * Defines the mapping-scope operators: equals, range, like, include and their negations. Each has
 * a string index "1" to "8", a lowercase number and a localized label. Static helpers translate
 * between index, label and constant, and getAllName gathers every label. The label lookups compare
 * against loadKDString output, so they only match labels in the current language.
 */
package kd.epm.epdm.business.di.enums;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum MapScopeEnum {

    EQUALS("1", new MultiLangEnumBridge("等于", "EPDMMapScopeEnum_0", "epm-epml-business"), "equals"),
    RANGE("2", new MultiLangEnumBridge("区间", "EPDMMapScopeEnum_1", "epm-epml-business"), "range"),
    LIKE("3", new MultiLangEnumBridge("相似", "EPDMMapScopeEnum_2", "epm-epml-business"), "like"),
	INCLUDE("4", new MultiLangEnumBridge("包含", "EPDMMapScopeEnum_3", "epm-epml-business"), "include"),
    NOT_EQUALS("5", new MultiLangEnumBridge("不等于", "EPDMMapScopeEnum_4", "epm-epml-business"), "not_equals"),
	NOT_RANGE("6", new MultiLangEnumBridge("不在区间", "EPDMMapScopeEnum_5", "epm-epml-business"), "not_range"),
	NOT_LIKE("7", new MultiLangEnumBridge("不相似", "EPDMMapScopeEnum_6", "epm-epml-business"), "not_like"),
	NOT_INCLUDE("8", new MultiLangEnumBridge("不包含", "EPDMMapScopeEnum_7", "epm-epml-business"), "not_include"),

    ;

    MapScopeEnum(String index, MultiLangEnumBridge bridge, String number) {
        this.bridge = bridge;
		this.number = number;
		this.index = index;
    }

    private String index;

    private String number;


    private MultiLangEnumBridge bridge;

    public String getName() {
        return bridge.loadKDString();
    }

	public String getNumber() {
		return number;
	}

	public String getIndex() {
		return index;
	}

	/**
	 * Parses the stored string index, so NOT_LIKE gives 7.
	 */
	public int getIndexNum() {
		return Integer.parseInt(index);
	}

    /**
     * Compares against the localized label, so a name in another language finds nothing and
     * returns null.
     */
    public static MapScopeEnum getEnumByName(String name) {
        for (MapScopeEnum c : MapScopeEnum.values()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }
    /**
     * Matches through getIndexNum, so 1 gives EQUALS and 0 or 9 gives null.
     */
    public static MapScopeEnum getEnumByindex(int index) {
        for (MapScopeEnum c : MapScopeEnum.values()) {
            if (c.getIndexNum() == index) {
                return c;
            }
        }
        return null;
    }

	/**
	 * Exact string match on the index, so "05" does not find NOT_EQUALS, whose index is "5".
	 */
	public static String getNameByIndex(String index) {
		for (MapScopeEnum c : MapScopeEnum.values()) {
			if (c.getIndex().equals(index)) {
				return c.getName();
			}
		}
		return null;
	}

	public static String getIndexByName(String Name) {
		for (MapScopeEnum c : MapScopeEnum.values()) {
			if (c.getName().equals(Name)) {
				return c.getIndex();
			}
		}
		return null;
	}

	/**
	 * The labels are collected into a set, so the result has eight entries only when all labels
	 * differ, and no order is kept.
	 */
	public static Set<String> getAllName(){
		return Stream.of(MapScopeEnum.values()).map(MapScopeEnum::getName).collect(Collectors.toSet());
	}


}
