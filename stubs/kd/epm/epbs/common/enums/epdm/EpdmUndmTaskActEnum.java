// Stand-in for the EPM base module's EpdmUndmTaskActEnum: how an integrated-model storage scheme runs (on schedule or once).
package kd.epm.epbs.common.enums.epdm;

public enum EpdmUndmTaskActEnum {
    SCHEDULE("1"),
    ONCE("2");

    private final String code;

    EpdmUndmTaskActEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
