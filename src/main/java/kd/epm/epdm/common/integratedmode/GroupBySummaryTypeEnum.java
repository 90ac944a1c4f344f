/*
 * Summary methods paired with lowercase function codes; Average's code is "avg", not its
 * lowercased name.
 */
package kd.epm.epdm.common.integratedmode;

/**
 * 汇总方式；编码是汇总函数名，也是汇总后字段编码的后缀
 */
public enum GroupBySummaryTypeEnum {
    Sum("sum"),
    Count("count"),
    Max("max"),
    Min("min"),
    Average("avg");

    private final String code;

    GroupBySummaryTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
