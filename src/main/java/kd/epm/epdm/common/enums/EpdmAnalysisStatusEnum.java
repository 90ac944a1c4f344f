/*
 * Maps the formal, temporary and deleted states of a query scheme to stored codes 1, 2 and 3.
 */
package kd.epm.epdm.common.enums;

/**
 * 查询方案状态
 */
public enum EpdmAnalysisStatusEnum {
    Formal("1"),
    Temp("2"),
    Delete("3");

    private final String code;

    EpdmAnalysisStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
