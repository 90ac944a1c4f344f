// Stand-in for the EPBS account info of reconciliation: an account's number, name, type and the exchange rate that converts it.
package kd.epm.epbs.business.check;

import java.io.Serializable;

import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.check.ExchangeTypeEnum;

public class AccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final AccountTypeEnum accountType;
    private final ExchangeTypeEnum exchangeType;

    public AccountInfo(Long id, String number, String name, AccountTypeEnum accountType, ExchangeTypeEnum exchangeType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.accountType = accountType;
        this.exchangeType = exchangeType;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public AccountTypeEnum getAccountType() {
        return accountType;
    }

    public ExchangeTypeEnum getExchangeType() {
        return exchangeType;
    }
}
