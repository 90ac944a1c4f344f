// Stand-in for the EPM base module's DataModelPresetEnum: the data models EPDM presets (voucher, balance, cash flow, period, accounting organisation): their data model id (epdm_dm), the id of the entity model they refer to, number (table), list form and ClickHouse support.
package kd.epm.epbs.common.enums.epdm;

public enum DataModelPresetEnum {
    T_EPM_VOUCHER(1900000000000000101L, 1900000000000000111L, "t_epm_voucher", "epdm_voucher", true),
    T_EPM_BALANCE(1900000000000000102L, 1900000000000000112L, "t_epm_balance", "epdm_balance", true),
    T_EPM_CASHFLOW(1900000000000000103L, 1900000000000000113L, "t_epm_cashflow", "epdm_cashflow", true),
    T_EPML_PERIOD(1900000000000000104L, 0L, "t_epml_period", "epml_period", false),
    T_EPML_ACCOUNTORG(1900000000000000105L, 0L, "t_epml_accountorg", "epml_accountorg", false);

    private final Long id;
    private final Long refEntityId;
    private final String number;
    private final String formId;
    private final boolean clickhouse;

    DataModelPresetEnum(Long id, Long refEntityId, String number, String formId, boolean clickhouse) {
        this.id = id;
        this.refEntityId = refEntityId;
        this.number = number;
        this.formId = formId;
        this.clickhouse = clickhouse;
    }

    public Long getId() {
        return id;
    }

    public Long getRefEntityId() {
        return refEntityId;
    }

    public String getNumber() {
        return number;
    }

    /** The number the preset's data model really carries (its table name). */
    public String getNumberReal() {
        return number;
    }

    public String getFormId() {
        return formId;
    }

    public boolean isClickhouse() {
        return clickhouse;
    }

    /** The preset with this data model id; null when the model is not a preset. */
    public static DataModelPresetEnum getDataModelPreset(Long id) {
        if (id == null) {
            return null;
        }
        for (DataModelPresetEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
