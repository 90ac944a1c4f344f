// Stand-in for the EPM base module's CataLogPresetEnum: the preset data model catalogs, by long number.
package kd.epm.epbs.common.enums.epdm;

public enum CataLogPresetEnum {
    SOURCE("epdm!source"),
    TARGET("epdm!target"),
    COMMON("epdm!common"),
    EPM_THEME("epdm!epmtheme");

    private final String longNumber;

    CataLogPresetEnum(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }
}
