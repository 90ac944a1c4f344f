// Stand-in for the EPBS account service of reconciliation: the accounts of an account table (bd_accountview.accounttable)
// by number, with their type (accounttype) and exchange rate type (exchangetype; average rate for P&L and cash accounts by default).
package kd.epm.epbs.business.check;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.check.ExchangeTypeEnum;

public class AccountServiceHelper {

    public static Map<String, AccountInfo> getAccountListByCatalogId(long accountTableId) {
        Map<String, AccountInfo> accounts = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,number,name,accounttype,exchangetype",
                new QFilter[]{new QFilter("accounttable", "=", accountTableId)})) {
            AccountTypeEnum type = valueOf(AccountTypeEnum.class, row.getString("accounttype"));
            ExchangeTypeEnum exchange = valueOf(ExchangeTypeEnum.class, row.getString("exchangetype"));
            if (exchange == null) {
                exchange = AccountTypeEnum.isLossOrCash(type) ? ExchangeTypeEnum.avgrate : ExchangeTypeEnum.endrate;
            }
            accounts.put(row.getString("number"),
                    new AccountInfo(row.getLong("id"), row.getString("number"), row.getString("name"), type, exchange));
        }
        return accounts;
    }

    private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        for (E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(name.trim().toLowerCase(Locale.ROOT))) {
                return e;
            }
        }
        return null;
    }
}
