/*
 * Catalogs the functions the query designer offers. Each function carries its parameter type list,
 * its return field type and the help texts shown to users. The caption getters load localized
 * headings, and invokeBy calls any getter by name through reflection. Static helpers check a name
 * exactly, search names by substring and spot field names generated from a function.
 */
package kd.epm.epdm.common.enums;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;

/**
 * 查询设计器支持的函数
 */
public enum EpdmQueryFuncsEnum {
    /**
     * The arguments are the parameter types, the return type, and then the remarks for function,
     * usage, parameters, return value and example.
     */
    LOWER("varchar", DbFieldDateTypeEnum.VARCHAR, "转换为小写", "LOWER(str)", "str：字符串字段",
            "小写后的字符串", "LOWER('ABC') 返回 abc"),
    UPPER("varchar", DbFieldDateTypeEnum.VARCHAR, "转换为大写", "UPPER(str)", "str：字符串字段",
            "大写后的字符串", "UPPER('abc') 返回 ABC"),
    TRIM("varchar", DbFieldDateTypeEnum.VARCHAR, "去掉首尾空格", "TRIM(str)", "str：字符串字段",
            "去掉首尾空格的字符串", "TRIM(' abc ') 返回 abc"),
    LEN("varchar", DbFieldDateTypeEnum.INTEGER, "字符串长度", "LEN(str)", "str：字符串字段",
            "字符个数", "LEN('abc') 返回 3"),
    /**
     * NOW takes no arguments and so has an empty parameter type list.
     */
    NOW("", DbFieldDateTypeEnum.DATETIME, "当前时间", "NOW()", "无",
            "当前日期时间", "NOW() 返回 2024-01-01 12:00:00"),
    ABS("number", DbFieldDateTypeEnum.DECIMAL, "绝对值", "ABS(number)", "number：数值字段",
            "数值的绝对值", "ABS(-1.5) 返回 1.5"),
    ROUND("number,number", DbFieldDateTypeEnum.DECIMAL, "四舍五入", "ROUND(number, number_digits)",
            "number：数值字段；number_digits：保留的小数位数", "四舍五入后的数值", "ROUND(1.234, 2) 返回 1.23"),
    /**
     * The trailing ... marks further numeric arguments of the same kind.
     */
    COLASMD("number,...", DbFieldDateTypeEnum.DECIMAL, "多列求和作为度量", "COLASMD(number1[, number2, ...])",
            "number1、number2…：数值字段", "各字段之和", "COLASMD(fdebit+fcredit) 返回借贷方之和"),
    /**
     * Every IF argument is typed other, and its result is declared varchar whatever the branches
     * hold.
     */
    IF("other,other,other", DbFieldDateTypeEnum.VARCHAR, "条件取值", "IF(condition, value1, value2)",
            "condition：条件；value1：条件成立时的值；value2：条件不成立时的值", "按条件取的值",
            "IF(famount>0, 'Y', 'N')");

    private final String paramTypes;
    private final DbFieldDateTypeEnum rType;
    private final String funcRemark;
    private final String useRemark;
    private final String paramsRemark;
    private final String returnsRemark;
    private final String exampleRemark;

    EpdmQueryFuncsEnum(String paramTypes, DbFieldDateTypeEnum rType, String funcRemark, String useRemark,
                       String paramsRemark, String returnsRemark, String exampleRemark) {
        this.paramTypes = paramTypes;
        this.rType = rType;
        this.funcRemark = funcRemark;
        this.useRemark = useRemark;
        this.paramsRemark = paramsRemark;
        this.returnsRemark = returnsRemark;
        this.exampleRemark = exampleRemark;
    }

    /**
     * 参数类型，逗号分隔；"..." 表示可变参数
     */
    public String getParamTypes() {
        return paramTypes;
    }

    public DbFieldDateTypeEnum getrType() {
        return rType;
    }

    public String getFunc() {
        return ResManager.loadKDString("函数", "EpdmQueryFuncsEnum_0", "epm-epml-common");
    }

    /**
     * Prefixes the constant name, so ABS gives its name, a full-width colon and then its remark.
     */
    public String getFuncRemark() {
        return name() + "：" + funcRemark;
    }

    public String getUse() {
        return ResManager.loadKDString("用法", "EpdmQueryFuncsEnum_1", "epm-epml-common");
    }

    public String getUseRemark() {
        return useRemark;
    }

    public String getParams() {
        return ResManager.loadKDString("参数", "EpdmQueryFuncsEnum_2", "epm-epml-common");
    }

    public String getParamsRemark() {
        return paramsRemark;
    }

    public String getReturns() {
        return ResManager.loadKDString("返回值", "EpdmQueryFuncsEnum_3", "epm-epml-common");
    }

    public String getReturnsRemark() {
        return returnsRemark;
    }

    public String getExample() {
        return ResManager.loadKDString("示例", "EpdmQueryFuncsEnum_4", "epm-epml-common");
    }

    public String getExampleRemark() {
        return exampleRemark;
    }

    /**
     * 按方法名取说明文本
     */
    public String invokeBy(String methodName) {
        try {
            // Only public methods are found, and none is passed arguments, so getExampleRemark or
            // getReturns work. An unknown name throws and yields an empty string, and getrType's
            // enum is returned through toString.
            Method method = EpdmQueryFuncsEnum.class.getMethod(methodName);
            Object value = method.invoke(this);
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    public static boolean exists(String name) {
        if (name == null) {
            return false;
        }
        for (EpdmQueryFuncsEnum e : values()) {
            // Case-sensitive, so "abs" does not exist but "ABS" does.
            if (e.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 名称包含匹配串的函数
     */
    public static List<EpdmQueryFuncsEnum> search(String match) {
        List<EpdmQueryFuncsEnum> result = new ArrayList<>(8);
        // The match is trimmed and uppercased to compare with constant names. Null or blank input
        // becomes the empty string, which every name contains, so all nine functions are returned.
        String m = match == null ? "" : match.trim().toUpperCase(Locale.ROOT);
        for (EpdmQueryFuncsEnum e : values()) {
            if (e.name().contains(m)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * 字段名是否为函数自动生成的名称（f_函数名...）
     */
    public static boolean inString(String field) {
        if (field == null) {
            return false;
        }
        // Lowercasing both sides makes the prefix check ignore case.
        String f = field.toLowerCase(Locale.ROOT);
        for (EpdmQueryFuncsEnum e : values()) {
            // This is a prefix test, so any field starting with f_if, such as f_iffy, counts as
            // generated by IF.
            if (f.startsWith("f_" + e.name().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
