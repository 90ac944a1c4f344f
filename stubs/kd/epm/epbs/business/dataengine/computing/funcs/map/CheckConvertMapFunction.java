// Host-internal part of the EPBS data engine stand-in: the CHECK_CONVERT map function, converting check balance rows of a base
// currency into the target currency with the rate plan's latest exchange rate (platform entity bd_exrate_tree).
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CheckConvertMapFunction {

    /** Converted rows: base-currency amounts (fbc*) times the rate, fbasecurrency = the target currency. */
    public static List<Map<String, Object>> apply(List<Map<String, Object>> rows, Map<String, Object> env,
                                                  List<Map<String, Object>> cache) {
        String target = env.get("tarCurrencyNum") == null ? null : env.get("tarCurrencyNum").toString();
        Object ratePlan = env.get("ratePlanId");
        Map<String, BigDecimal> rates = new HashMap<>();
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Object cur = row.get("fbasecurrency") != null ? row.get("fbasecurrency") : row.get("fcurrency");
            String from = cur == null ? null : cur.toString();
            BigDecimal rate = from == null || from.equals(target) ? BigDecimal.ONE
                    : rates.computeIfAbsent(from, f -> rate(ratePlan, f, target));
            Map<String, Object> r = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            r.putAll(row);
            row.forEach((k, v) -> {
                if (k.toLowerCase().startsWith("fbc") && v instanceof Number) {
                    r.put(k, new BigDecimal(v.toString()).multiply(rate).setScale(2, RoundingMode.HALF_UP));
                }
            });
            r.put("fbasecurrency", target);
            out.add(r);
        }
        return out;
    }

    private static BigDecimal rate(Object ratePlan, String from, String to) {
        QFilter filter = new QFilter("orgcur.number", "=", from).and(new QFilter("cur.number", "=", to));
        if (ratePlan != null && !"0".equals(ratePlan.toString())) {
            filter.and(new QFilter("exctable", "=", Long.valueOf(ratePlan.toString())));
        }
        DynamicObjectCollection list = QueryServiceHelper.query("bd_exrate_tree", "excval,effectdate", new QFilter[]{filter});
        DynamicObject best = null;
        for (DynamicObject d : list) {
            Date date = d.getDate("effectdate");
            if (best == null || date != null && (best.getDate("effectdate") == null || date.after(best.getDate("effectdate")))) {
                best = d;
            }
        }
        if (best == null || best.getBigDecimal("excval") == null) {
            throw new IllegalStateException(String.format("no exchange rate from %s to %s in rate plan %s", from, to, ratePlan));
        }
        return best.getBigDecimal("excval");
    }
}
