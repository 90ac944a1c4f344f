/*
 * Wraps one row to be reconciled, tagged with whether it came from voucher data or a
 * previous-period detail report. isVourch compares the tag with the voucher constant, so any other
 * tag, including null, counts as detail.
 */
package kd.epm.epdm.business.check.model.record;

import kd.bos.algo.Row;

/**
 * 待核对数据行：来源类型（凭证数据或上期差异明细）与数据行
 */
public class CheckData {

    public static final String dataTypeVoucherData = "voucher";
    public static final String dataTypeDetailReport = "detail";

    private static final String FIELD_CURRENCY = "fcurrency";

    private final String dataType;
    private final Row row;

    public CheckData(String dataType, Row row) {
        this.dataType = dataType;
        this.row = row;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * 是否凭证数据（否则为上期差异明细）
     */
    public boolean isVourch() {
        return dataTypeVoucherData.equals(dataType);
    }

    public Row getRow() {
        return row;
    }

    /**
     * 币别，为空时归入空分组
     */
    public String getCurrency() {
        String currency = row.getString(FIELD_CURRENCY);
        return currency == null ? "" : currency;
    }
}
