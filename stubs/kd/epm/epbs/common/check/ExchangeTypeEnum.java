// Stand-in for the EPM base module's ExchangeTypeEnum: which exchange rate converts an account (average or closing rate).
package kd.epm.epbs.common.check;

public enum ExchangeTypeEnum {
    avgrate,
    endrate
}
