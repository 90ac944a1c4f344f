/*
 * Defines the database indexes of the check-scenario model tables, each as a name prefix plus an
 * ordered column list. Static getters hand out the index set for each table kind: check summary,
 * check detail, voucher, balance and elimination.
 */
package kd.epm.epdm.common.check.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 对账场景数据模型表的索引
 */
public enum BaseDataTableIndexEnum {
    /**
     * Summary and detail indexes use the same column lists but keep distinct name prefixes, so
     * their names stay distinguishable.
     */
    CHECK_SUM_PERIOD("idx_chksum_prd_", "scene", "checktmpl", "fperiod"),
    CHECK_SUM_ENTITY("idx_chksum_ent_", "fentity", "flcp", "fcurrency"),
    CHECK_DETAIL_PERIOD("idx_chkdtl_prd_", "scene", "checktmpl", "fperiod"),
    CHECK_DETAIL_ENTITY("idx_chkdtl_ent_", "fentity", "flcp", "faccount"),
    VOUCHER_ENTITY_PERIOD("idx_voucher_ent_", "fentity", "fperiod", "faccount"),
    BALANCE_ENTITY_PERIOD("idx_balance_ent_", "fentity", "fperiod", "faccount"),
    BALANCE_TMPL("idx_balance_tmpl_", "scene", "checktmpl", "fgroupkey"),
    /**
     * The only index with two columns; the others have three.
     */
    ELIM_PERIOD("idx_elim_prd_", "fperiod", "fbatchno");

    private final String indexName;
    private final List<String> fieldKeys;

    BaseDataTableIndexEnum(String indexName, String... fieldKeys) {
        this.indexName = indexName;
        // Arrays.asList keeps the varargs order and gives a fixed-size list, so callers of
        // getFieldKeys cannot add or remove columns.
        this.fieldKeys = Arrays.asList(fieldKeys);
    }

    /**
     * 索引名前缀
     */
    public String getIndexName() {
        return indexName;
    }

    /**
     * 索引字段，按索引中的顺序
     */
    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    /**
     * Each getter returns a new array, so a caller that changes it does not affect other callers.
     */
    public static BaseDataTableIndexEnum[] getCheckRecordSumIndex() {
        return new BaseDataTableIndexEnum[]{CHECK_SUM_PERIOD, CHECK_SUM_ENTITY};
    }

    public static BaseDataTableIndexEnum[] getCheckRecordIndex() {
        return new BaseDataTableIndexEnum[]{CHECK_DETAIL_PERIOD, CHECK_DETAIL_ENTITY};
    }

    public static BaseDataTableIndexEnum[] getVoucherIndex() {
        return new BaseDataTableIndexEnum[]{VOUCHER_ENTITY_PERIOD};
    }

    public static BaseDataTableIndexEnum[] getBalanceIndex() {
        return new BaseDataTableIndexEnum[]{BALANCE_ENTITY_PERIOD, BALANCE_TMPL};
    }

    public static BaseDataTableIndexEnum[] getElimIndex() {
        return new BaseDataTableIndexEnum[]{ELIM_PERIOD};
    }
}
