/*
 * Lists numeric units, each holding a string code, an exact BigDecimal rate and an optional
 * localized name; get finds a unit by code with a linear scan over values and returns null when
 * none matches. From U_3 on, each rate is ten times smaller than the one before, starting at 0.01.
 * U_1 and U_2 carry 1000 and 100 and use fixed symbols in place of localized names.
 */
package kd.epm.epdm.business.quota.enums;

import java.math.BigDecimal;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 数字单位
 */
public enum NumericUnitEnum {
    U_1("1", "1000", null),
    U_2("2", "100", null),
    U_3("3", "0.01", new MultiLangEnumBridge("百", "NumericUnitEnum_1", "epm-epml-business")),
    U_4("4", "0.001", new MultiLangEnumBridge("千", "NumericUnitEnum_2", "epm-epml-business")),
    U_5("5", "0.0001", new MultiLangEnumBridge("万", "NumericUnitEnum_3", "epm-epml-business")),
    U_6("6", "0.00001", new MultiLangEnumBridge("十万", "NumericUnitEnum_4", "epm-epml-business")),
    U_7("7", "0.000001", new MultiLangEnumBridge("百万", "NumericUnitEnum_5", "epm-epml-business")),
    U_8("8", "0.0000001", new MultiLangEnumBridge("千万", "NumericUnitEnum_6", "epm-epml-business")),
    U_9("9", "0.00000001", new MultiLangEnumBridge("亿", "NumericUnitEnum_7", "epm-epml-business")),
    U_10("10", "0.000000001", new MultiLangEnumBridge("十亿", "NumericUnitEnum_8", "epm-epml-business")),
    U_11("11", "0.0000000001", new MultiLangEnumBridge("百亿", "NumericUnitEnum_9", "epm-epml-business")),
    U_12("12", "0.00000000001", new MultiLangEnumBridge("千亿", "NumericUnitEnum_10", "epm-epml-business")),
    U_13("13", "0.000000000001", new MultiLangEnumBridge("万亿", "NumericUnitEnum_11", "epm-epml-business"));

    NumericUnitEnum(String code, String rateStr, MultiLangEnumBridge name) {
        this.code = code;
        // Parsing from the string keeps the rate exact, so 0.0001 stays 0.0001 rather than
        // becoming a binary double approximation.
        this.rate = new BigDecimal(rateStr);
        this.name = name;
    }

    private String code;


    private BigDecimal rate;

    private volatile MultiLangEnumBridge name;

    public String getCode() {
        return code;
    }

    public String getName() {
        // Codes 1 and 2 have no localized name and return fixed symbols instead; for the rest, a
        // null name yields null.
        if("1".equals(code)){
            return "‰";
        }
        if("2".equals(code)){
            return "%";
        }
        return null != name?name.loadKDString():null;
    }

    public BigDecimal getRate() {
        return rate;
    }

    /**
     * A null or unknown code matches nothing and returns null.
     */
    public static NumericUnitEnum get(String code){
        for(NumericUnitEnum type : NumericUnitEnum.values()){
            if(type.getCode().equals(code)){
                return type;
            }
        }
        return null;
    }
}
