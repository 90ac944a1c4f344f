// Stand-in for the EPM base module's AccountTypeEnum: account types that reconciliation and elimination distinguish.
package kd.epm.epbs.common.check;

public enum AccountTypeEnum {
    asset,
    liab,
    equity,
    loss,
    cash_in,
    cash_out;

    /** Whether the type is a profit-and-loss or a cash-flow account (converted at the average rate). */
    public static boolean isLossOrCash(AccountTypeEnum type) {
        return type == loss || type == cash_in || type == cash_out;
    }
}
