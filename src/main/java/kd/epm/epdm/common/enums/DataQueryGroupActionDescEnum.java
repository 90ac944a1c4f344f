/*
 * Describes the data query aggregate functions SUM, COUNT, MAX, MIN and AVG for display. Each
 * constant stores its remark texts, while the caption getters load localized headings for
 * function, usage, parameters and example. invokeBy picks any of these texts by getter name
 * through reflection, and exists checks a function name.
 */
package kd.epm.epdm.common.enums;

import java.lang.reflect.Method;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据查询汇总函数的说明
 */
public enum DataQueryGroupActionDescEnum {
    SUM("求和", "SUM(number)", "number：数值字段", "SUM(famount)：金额合计"),
    COUNT("计数", "COUNT(field)", "field：任意字段", "COUNT(fid)：记录数"),
    MAX("最大值", "MAX(field)", "field：数值或日期字段", "MAX(famount)：最大金额"),
    MIN("最小值", "MIN(field)", "field：数值或日期字段", "MIN(famount)：最小金额"),
    AVG("平均值", "AVG(number)", "number：数值字段", "AVG(famount)：平均金额");

    private final String funcRemark;
    private final String useRemark;
    private final String paramsRemark;
    private final String exampleRemark;

    DataQueryGroupActionDescEnum(String funcRemark, String useRemark, String paramsRemark, String exampleRemark) {
        this.funcRemark = funcRemark;
        this.useRemark = useRemark;
        this.paramsRemark = paramsRemark;
        this.exampleRemark = exampleRemark;
    }

    public String getFunc() {
        return ResManager.loadKDString("函数", "DataQueryGroupActionDescEnum_0", "epm-epml-common");
    }

    public String getFuncRemark() {
        // Prefixes the constant name, so SUM yields its name, a full-width colon and then its
        // remark.
        return name() + "：" + funcRemark;
    }

    public String getUse() {
        return ResManager.loadKDString("用法", "DataQueryGroupActionDescEnum_1", "epm-epml-common");
    }

    public String getUseRemark() {
        return useRemark;
    }

    public String getParams() {
        return ResManager.loadKDString("参数", "DataQueryGroupActionDescEnum_2", "epm-epml-common");
    }

    public String getParamsRemark() {
        return paramsRemark;
    }

    public String getExample() {
        return ResManager.loadKDString("示例", "DataQueryGroupActionDescEnum_3", "epm-epml-common");
    }

    public String getExampleRemark() {
        return exampleRemark;
    }

    /**
     * 按方法名取说明文本
     */
    public String invokeBy(String methodName) {
        try {
            // getMethod finds only public methods, and invoke passes no arguments. A name such as
            // getUseRemark works, while an unknown name, or one that needs parameters, throws and
            // is caught below as an empty string.
            Method method = DataQueryGroupActionDescEnum.class.getMethod(methodName);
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
        for (DataQueryGroupActionDescEnum e : values()) {
            // Matching is case-sensitive, so "sum" is not found but "SUM" is.
            if (e.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
