/*
 * Field categories of scenario field entries, each holding a lower-case category code.
 */
package kd.epm.epdm.common.check.enums;

/**
 * 对账场景字段的分类（场景字段分录的 fieldtype）
 */
public enum FieldCategoryEnum {
    VOUCHER_HEAD("voucher_head"),
    VOUCHER_LINE("voucher_line"),
    VOUCHER_IT("voucher_it"),
    DIMENSION("dimension"),
    METRIC("metric"),
    BALANCE_IT("balance_it");

    private final String category;

    FieldCategoryEnum(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Ignores case and accepts either the code or the constant name, so "VOUCHER_HEAD" and
     * "voucher_head" both resolve. Null or unmatched text gives null.
     */
    public static FieldCategoryEnum getByCategory(String category) {
        for (FieldCategoryEnum e : values()) {
            if (e.category.equalsIgnoreCase(category) || e.name().equalsIgnoreCase(category)) {
                return e;
            }
        }
        return null;
    }
}
