/*
 * Declares the preset fields of the check scenario's data models. Each constant carries a column
 * code, the categories it is listed under, a preset label, a multilingual caption, a database type
 * with length, and an optional referenced base-data entity. getFieldByField resolves a column code
 * to a constant. getFieldByCategory builds a category-to-fields map from the categories arrays, so
 * the arrays decide which group a field shows up in. Several constants share a column code; lookup
 * by code always returns the first one declared.
 */
package kd.epm.epdm.common.check.enums;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;

/**
 * 对账场景预置字段：凭证模型、余额模型的维度、度量与系统字段
 */
public enum BaseDataFieldEnum {
    /**
     * Primary key. Its empty categories array keeps it out of every group that getFieldByCategory
     * returns.
     */
    PRIMARY_FIELD_FID("fid", new FieldCategoryEnum[]{}, DataModelPresetLabelEnum.SYS,
            new MultiLangEnumBridge("主键", "BaseDataFieldEnum_0", "epm-epml-common"), DbFieldDateTypeEnum.LONG, 19, null),
    /**
     * Voucher header dimensions (organization and period) are listed under both VOUCHER_HEAD and
     * DIMENSION.
     */
    VOUCHER_FIELD_FENTITY("fentity", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_HEAD, FieldCategoryEnum.DIMENSION}, DataModelPresetLabelEnum.DIM,
            new MultiLangEnumBridge("核算组织", "BaseDataFieldEnum_1", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 100, null),
    VOUCHER_FIELD_FPERIOD("fperiod", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_HEAD, FieldCategoryEnum.DIMENSION}, DataModelPresetLabelEnum.DIM,
            new MultiLangEnumBridge("期间", "BaseDataFieldEnum_2", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 50, null),
    /**
     * Voucher line dimensions appear under VOUCHER_LINE and DIMENSION. The balance model reuses
     * these same entries for its dimension grouping.
     */
    VOUCHER_FIELD_FACCOUNT("faccount", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_LINE, FieldCategoryEnum.DIMENSION}, DataModelPresetLabelEnum.DIM,
            new MultiLangEnumBridge("科目", "BaseDataFieldEnum_3", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 100, null),
    VOUCHER_FIELD_FLCP("flcp", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_LINE, FieldCategoryEnum.DIMENSION}, DataModelPresetLabelEnum.DIM,
            new MultiLangEnumBridge("往来单位", "BaseDataFieldEnum_4", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 100, null),
    VOUCHER_FIELD_FCURRENCY("fcurrency", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_LINE, FieldCategoryEnum.DIMENSION}, DataModelPresetLabelEnum.DIM,
            new MultiLangEnumBridge("币别", "BaseDataFieldEnum_5", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 50, null),
    /**
     * Voucher amounts are listed only under VOUCHER_LINE. They carry the METRIC label but not the
     * METRIC category, so they do not appear in the METRIC group.
     */
    VOUCHER_FIELD_FDEBITLOCAL("fdebitlocal", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_LINE}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("借方金额", "BaseDataFieldEnum_6", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    VOUCHER_FIELD_FCREDITLOCAL("fcreditlocal", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_LINE}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("贷方金额", "BaseDataFieldEnum_7", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    VOUCHER_FIELD_FSUMMARYLOCAL("fsummarylocal", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_LINE}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("现金流量金额", "BaseDataFieldEnum_8", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    // 余额模型的组织、往来单位、科目、币别、期间即上面的凭证字段（同一基础资料引用）；以下同名常量只供按名称取字段编码
    BALANCE_FIELD_FENTITY("fentity", new FieldCategoryEnum[]{}, DataModelPresetLabelEnum.DIM,
            new MultiLangEnumBridge("核算组织", "BaseDataFieldEnum_9", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 100, null),
    /**
     * Like the other balance constants with empty categories, this one shares its code with a
     * voucher constant. getFieldByField("flcp") therefore returns VOUCHER_FIELD_FLCP, never this
     * one.
     */
    BALANCE_FIELD_FLCP("flcp", new FieldCategoryEnum[]{}, DataModelPresetLabelEnum.DIM,
            new MultiLangEnumBridge("往来单位", "BaseDataFieldEnum_10", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 100, null),
    BALANCE_FIELD_FACCOUNT("faccount", new FieldCategoryEnum[]{}, DataModelPresetLabelEnum.DIM,
            new MultiLangEnumBridge("科目", "BaseDataFieldEnum_11", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 100, null),
    BALANCE_FIELD_FCURRENCY("fcurrency", new FieldCategoryEnum[]{}, DataModelPresetLabelEnum.DIM,
            new MultiLangEnumBridge("币别", "BaseDataFieldEnum_12", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 50, null),
    /**
     * The only balance-specific dimension with its own category entry, because no voucher constant
     * covers base currency.
     */
    BALANCE_FIELD_FBASECURRENCY("fbasecurrency", new FieldCategoryEnum[]{FieldCategoryEnum.DIMENSION}, DataModelPresetLabelEnum.DIM,
            new MultiLangEnumBridge("本位币", "BaseDataFieldEnum_13", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 50, null),
    BALANCE_FIELD_FPERIOD("fperiod", new FieldCategoryEnum[]{}, DataModelPresetLabelEnum.DIM,
            new MultiLangEnumBridge("期间", "BaseDataFieldEnum_14", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 50, null),
    /**
     * The eighteen balance metrics follow, one for each of opening, current-period and ending
     * balance. Each comes with debit (_d), credit (_c) and total (_s), first in transaction
     * currency and then in base currency (fbc prefix). Only these are in the METRIC category.
     */
    METRIC_FIELD_FBPBALANCE_D("fbpbalance_d", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("期初余额借方", "BaseDataFieldEnum_15", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FBPBALANCE_C("fbpbalance_c", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("期初余额贷方", "BaseDataFieldEnum_16", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FBPBALANCE_S("fbpbalance_s", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("期初余额合计", "BaseDataFieldEnum_17", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FCURPERIOD_D("fcurperiod_d", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("本期发生额借方", "BaseDataFieldEnum_18", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FCURPERIOD_C("fcurperiod_c", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("本期发生额贷方", "BaseDataFieldEnum_19", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FCURPERIOD_S("fcurperiod_s", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("本期发生额合计", "BaseDataFieldEnum_20", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FENDINGBALANCE_D("fendingbalance_d", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("期末余额借方", "BaseDataFieldEnum_21", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FENDINGBALANCE_C("fendingbalance_c", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("期末余额贷方", "BaseDataFieldEnum_22", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FENDINGBALANCE_S("fendingbalance_s", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("期末余额合计", "BaseDataFieldEnum_23", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FBCBPBALANCE_D("fbcbpbalance_d", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("本位币期初余额借方", "BaseDataFieldEnum_24", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FBCBPBALANCE_C("fbcbpbalance_c", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("本位币期初余额贷方", "BaseDataFieldEnum_25", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FBCBPBALANCE_S("fbcbpbalance_s", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("本位币期初余额合计", "BaseDataFieldEnum_26", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FBCCURPERIOD_D("fbccurperiod_d", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("本位币本期发生额借方", "BaseDataFieldEnum_27", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FBCCURPERIOD_C("fbccurperiod_c", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("本位币本期发生额贷方", "BaseDataFieldEnum_28", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FBCCURPERIOD_S("fbccurperiod_s", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("本位币本期发生额合计", "BaseDataFieldEnum_29", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FBCENDINGBALANCE_D("fbcendingbalance_d", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("本位币期末余额借方", "BaseDataFieldEnum_30", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FBCENDINGBALANCE_C("fbcendingbalance_c", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("本位币期末余额贷方", "BaseDataFieldEnum_31", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    METRIC_FIELD_FBCENDINGBALANCE_S("fbcendingbalance_s", new FieldCategoryEnum[]{FieldCategoryEnum.METRIC}, DataModelPresetLabelEnum.METRIC,
            new MultiLangEnumBridge("本位币期末余额合计", "BaseDataFieldEnum_32", "epm-epml-common"), DbFieldDateTypeEnum.BIGDECIMAL, 23, null),
    /**
     * Holds a long id that refers to the base-data entity named in the last argument. Such fields
     * are grouped as dimensions although their label is SYS.
     */
    BALANCE_FIELD_CHECKTMPL("checktmpl", new FieldCategoryEnum[]{FieldCategoryEnum.DIMENSION}, DataModelPresetLabelEnum.SYS,
            new MultiLangEnumBridge("对账模板", "BaseDataFieldEnum_33", "epm-epml-common"), DbFieldDateTypeEnum.LONG, 19, "epml_checktmpl"),
    /**
     * Column code "diff" differs from the constant name; lookups by code must use "diff".
     */
    BALANCE_FIELD_DIFFETC("diff", new FieldCategoryEnum[]{FieldCategoryEnum.DIMENSION}, DataModelPresetLabelEnum.SYS,
            new MultiLangEnumBridge("差异类型", "BaseDataFieldEnum_34", "epm-epml-common"), DbFieldDateTypeEnum.LONG, 19, "epml_checkdifftype"),
    /**
     * Free-text column listed only with voucher-side system fields, not under BALANCE_IT.
     */
    SYSTEM_FIELD_DIFFETC("diffetc", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_IT}, DataModelPresetLabelEnum.SYS,
            new MultiLangEnumBridge("差异原因及说明", "BaseDataFieldEnum_35", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 255, null),
    /**
     * The system columns from here to the end go into both the VOUCHER_IT and the BALANCE_IT
     * groups.
     */
    SYSTEM_FIELD_FSCENE("scene", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_IT, FieldCategoryEnum.BALANCE_IT}, DataModelPresetLabelEnum.SYS,
            new MultiLangEnumBridge("对账场景", "BaseDataFieldEnum_36", "epm-epml-common"), DbFieldDateTypeEnum.LONG, 19, null),
    SYSTEM_FIELD_FSRCPERIOD("srcperiod", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_IT, FieldCategoryEnum.BALANCE_IT}, DataModelPresetLabelEnum.SYS,
            new MultiLangEnumBridge("来源期间", "BaseDataFieldEnum_37", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 50, null),
    SYSTEM_FIELD_FGROUPKEY("fgroupkey", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_IT, FieldCategoryEnum.BALANCE_IT}, DataModelPresetLabelEnum.SYS,
            new MultiLangEnumBridge("分组键", "BaseDataFieldEnum_38", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 255, null),
    SYSTEM_FIELD_FGROUPDIM("fgroupdim", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_IT, FieldCategoryEnum.BALANCE_IT}, DataModelPresetLabelEnum.SYS,
            new MultiLangEnumBridge("分组维度", "BaseDataFieldEnum_39", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 255, null),
    SYSTEM_FIELD_F_BATCHNO("fbatchno", new FieldCategoryEnum[]{FieldCategoryEnum.VOUCHER_IT, FieldCategoryEnum.BALANCE_IT}, DataModelPresetLabelEnum.SYS,
            new MultiLangEnumBridge("批次号", "BaseDataFieldEnum_40", "epm-epml-common"), DbFieldDateTypeEnum.VARCHAR, 50, null);

    /**
     * Column code. Matched case-insensitively by getFieldByField and not unique across constants.
     */
    private final String field;
    /**
     * No getter; read only by getFieldByCategory, where each listed category adds this field to
     * that category's list.
     */
    private final FieldCategoryEnum[] categories;
    private final DataModelPresetLabelEnum label;
    private final MultiLangEnumBridge content;
    private final DbFieldDateTypeEnum datatype;
    /**
     * Column length paired with datatype: 19 for LONG, 23 for BIGDECIMAL, and 50, 100 or 255 for
     * VARCHAR columns.
     */
    private final int dataLen;
    /**
     * Null for plain value columns; otherwise the entity whose ids the column stores.
     */
    private final String entityName;

    BaseDataFieldEnum(String field, FieldCategoryEnum[] categories, DataModelPresetLabelEnum label,
                      MultiLangEnumBridge content, DbFieldDateTypeEnum datatype, int dataLen, String entityName) {
        this.field = field;
        this.categories = categories;
        this.label = label;
        this.content = content;
        this.datatype = datatype;
        this.dataLen = dataLen;
        this.entityName = entityName;
    }

    public String getField() {
        return field;
    }

    public DataModelPresetLabelEnum getLabel() {
        return label;
    }

    public MultiLangEnumBridge getContent() {
        return content;
    }

    public DbFieldDateTypeEnum getDatatype() {
        return datatype;
    }

    public int getDataLen() {
        return dataLen;
    }

    /**
     * 字段引用的基础资料；为空时为普通字段
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * 按字段编码取，编码相同时取先声明的
     */
    public static BaseDataFieldEnum getFieldByField(String field) {
        // Scans in declaration order and returns on the first match. For "fentity" that is
        // VOUCHER_FIELD_FENTITY. A null or unknown code matches nothing and yields null.
        for (BaseDataFieldEnum e : values()) {
            if (e.field.equalsIgnoreCase(field)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 按分类分组的预置字段，每个分类都有（可能为空的）列表
     */
    public static Map<FieldCategoryEnum, List<BaseDataFieldEnum>> getFieldByCategory() {
        // Every category is seeded with an empty list first, so result.get(category) below is
        // never null and callers can read any key. The EnumMap keeps keys in FieldCategoryEnum
        // order.
        Map<FieldCategoryEnum, List<BaseDataFieldEnum>> result = new EnumMap<>(FieldCategoryEnum.class);
        for (FieldCategoryEnum category : FieldCategoryEnum.values()) {
            result.put(category, new ArrayList<>(16));
        }
        // Lists keep declaration order, and a field with two categories lands in both. For
        // example, VOUCHER_HEAD ends up as [VOUCHER_FIELD_FENTITY, VOUCHER_FIELD_FPERIOD], and
        // fields with empty arrays land nowhere. Each call builds fresh lists, so callers may
        // change them.
        for (BaseDataFieldEnum e : values()) {
            for (FieldCategoryEnum category : e.categories) {
                result.get(category).add(e);
            }
        }
        return result;
    }
}
