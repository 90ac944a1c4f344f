// Stand-in for the EPBS data engine's balance map function: turns period movements (vouchers or check records) grouped by the
// balance dimensions into balance rows, opening balances taken from the initial balances or the cached balances of earlier periods.
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class BalanceMapFunction {

    /** Movement columns of a voucher (local currency); getVKey(f, true) names the base-currency column. */
    public static final List<String> fields_voucher_metric = Collections.unmodifiableList(Arrays.asList("fdebitlocal", "fcreditlocal"));

    /** Amount columns of a balance row; getBKey(f, true) names the base-currency column. */
    public static final List<String> fields_balance_metric = Collections.unmodifiableList(Arrays.asList(
            "finitialbalance", "fdebitlocal", "fcreditlocal", "fendbalance",
            "finitialbalance_ytd", "fdebitlocal_ytd", "fcreditlocal_ytd"));

    /** System columns of a computed balance row, in the order the computation fills them. */
    public static final List<String> fields_system = Collections.unmodifiableList(Arrays.asList(
            "fid", "fsourcetype", "fsourcesystem", "fcollecttime", "fbatchno", "fbasecurrency"));

    /** Check balance columns: opening (bp), period (curperiod) and ending balance, each as debit (_d), credit (_c), net (_s). */
    private static final String[] CHECK_KINDS = {"fbpbalance", "fcurperiod", "fendingbalance"};

    public static String getVKey(String field, boolean base) {
        return base ? "fbase" + field.substring(1) : field;
    }

    public static String getBKey(String field, boolean base) {
        return base ? "fbc" + field.substring(1) : field;
    }

    /** Host-internal: maps grouped movement rows to balance rows; cache holds rows of earlier periods (MEM outputs). */
    public static List<Map<String, Object>> apply(List<Map<String, Object>> rows, Map<String, Object> env,
                                                  List<Map<String, Object>> cache, boolean check) {
        List<String> dims = dims(env, rows, check);
        List<String> keyDims = new ArrayList<>(dims);
        keyDims.removeIf("fperiod"::equalsIgnoreCase);
        Map<String, Map<String, Map<String, Object>>> byPeriod = index(cache, keyDims);
        boolean init = bool(env.get("isInitPeriod"));
        boolean yearFirst = bool(env.get("isYearFirstPeriod"));
        String preClosed = str(env.get("preClosed"));
        String lastYear = str(env.get("lastYearLastClosed"));
        String periodSrc = str(env.get("periodSrcNum"));
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            String key = key(row, keyDims);
            Map<String, Object> prev = null;
            if (!init) {
                if (periodSrc != null) {
                    prev = find(byPeriod, periodSrc, key);
                }
                if (prev == null && !yearFirst && preClosed != null) {
                    prev = find(byPeriod, preClosed, key);
                }
            }
            Map<String, Object> lastYearRow = init ? null : find(byPeriod, lastYear, key);
            Map<String, Object> r = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String d : dims) {
                r.put(d, row.get(d));
            }
            if (check) {
                checkBalance(row, r, init, prev != null ? prev : yearFirst || preClosed == null ? lastYearRow : null);
            } else {
                balance(row, r, init, yearFirst, prev, lastYearRow, false);
                balance(row, r, init, yearFirst, prev, lastYearRow, true);
                Object bc = env.get("fbasecurrency");
                if (bc != null && !bc.toString().isEmpty() && r.get("fbasecurrency") == null) {
                    r.put("fbasecurrency", bc.toString());
                }
            }
            out.add(r);
        }
        return out;
    }

    private static void balance(Map<String, Object> row, Map<String, Object> r, boolean init, boolean yearFirst,
                                Map<String, Object> prev, Map<String, Object> lastYear, boolean base) {
        BigDecimal debit = n(row.get(getVKey("fdebitlocal", base)));
        BigDecimal credit = n(row.get(getVKey("fcreditlocal", base)));
        BigDecimal opening;
        BigDecimal yearOpening;
        BigDecimal ytdDebit = debit;
        BigDecimal ytdCredit = credit;
        if (init) {
            opening = n(row.get(getBKey("finitialbalance", base)));
            yearOpening = row.get(getBKey("finitialbalance_ytd", base)) == null ? opening : n(row.get(getBKey("finitialbalance_ytd", base)));
        } else if (prev != null) {
            opening = n(prev.get(getBKey("fendbalance", base)));
            yearOpening = n(prev.get(getBKey("finitialbalance_ytd", base)));
            ytdDebit = ytdDebit.add(n(prev.get(getBKey("fdebitlocal_ytd", base))));
            ytdCredit = ytdCredit.add(n(prev.get(getBKey("fcreditlocal_ytd", base))));
        } else {
            opening = lastYear == null ? BigDecimal.ZERO : n(lastYear.get(getBKey("fendbalance", base)));
            yearOpening = opening;
        }
        r.put(getBKey("finitialbalance", base), opening);
        r.put(getBKey("fdebitlocal", base), debit);
        r.put(getBKey("fcreditlocal", base), credit);
        r.put(getBKey("fendbalance", base), opening.add(debit).subtract(credit));
        r.put(getBKey("finitialbalance_ytd", base), yearOpening);
        r.put(getBKey("fdebitlocal_ytd", base), ytdDebit);
        r.put(getBKey("fcreditlocal_ytd", base), ytdCredit);
    }

    private static void checkBalance(Map<String, Object> row, Map<String, Object> r, boolean init, Map<String, Object> prev) {
        BigDecimal debit = n(row.get("fdebitlocal"));
        BigDecimal credit = n(row.get("fcreditlocal"));
        BigDecimal net = row.get("fsummarylocal") == null ? debit.subtract(credit) : n(row.get("fsummarylocal"));
        BigDecimal[] opening = new BigDecimal[3];
        if (init) {
            BigDecimal s = n(row.get("finitialbalance"));
            opening[0] = s.signum() > 0 ? s : BigDecimal.ZERO;
            opening[1] = s.signum() < 0 ? s.negate() : BigDecimal.ZERO;
            opening[2] = s;
        } else {
            opening[0] = prev == null ? BigDecimal.ZERO : n(prev.get("fendingbalance_d"));
            opening[1] = prev == null ? BigDecimal.ZERO : n(prev.get("fendingbalance_c"));
            opening[2] = prev == null ? BigDecimal.ZERO : n(prev.get("fendingbalance_s"));
        }
        BigDecimal[] period = {debit, credit, net};
        String[] suffix = {"_d", "_c", "_s"};
        for (int i = 0; i < 3; i++) {
            BigDecimal[] values = {opening[i], period[i], opening[i].add(period[i])};
            for (int k = 0; k < CHECK_KINDS.length; k++) {
                r.put(CHECK_KINDS[k] + suffix[i], values[k]);
                r.put(getBKey(CHECK_KINDS[k] + suffix[i], true), values[k]);
            }
        }
    }

    private static List<String> dims(Map<String, Object> env, List<Map<String, Object>> rows, boolean check) {
        Object d = env.get("dims");
        if (d != null) {
            String s = d.toString().trim();
            if (s.startsWith("[")) {
                return JSON.parseArray(s, String.class);
            }
            return new ArrayList<>(Arrays.asList(s.split(",")));
        }
        List<String> list = new ArrayList<>();
        if (!rows.isEmpty()) {
            for (String k : rows.get(0).keySet()) {
                boolean metric = fields_voucher_metric.contains(k) || fields_balance_metric.contains(k)
                        || k.startsWith("fbase") || k.startsWith("fbc") || "fsummarylocal".equals(k);
                if (!metric) {
                    list.add(k);
                }
            }
        }
        return list;
    }

    private static Map<String, Map<String, Map<String, Object>>> index(List<Map<String, Object>> cache, List<String> keyDims) {
        Map<String, Map<String, Map<String, Object>>> byPeriod = new HashMap<>();
        if (cache == null) {
            return byPeriod;
        }
        for (Map<String, Object> row : cache) {
            String period = str(row.get("fperiod"));
            Map<String, Map<String, Object>> rows = byPeriod.computeIfAbsent(period == null ? "" : period, k -> new HashMap<>());
            String key = key(row, keyDims);
            Map<String, Object> acc = rows.get(key);
            if (acc == null) {
                rows.put(key, new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER) {{
                    putAll(row);
                }});
            } else {
                row.forEach((k, v) -> {
                    if (v instanceof Number && acc.get(k) instanceof Number) {
                        acc.put(k, n(acc.get(k)).add(n(v)));
                    }
                });
            }
        }
        return byPeriod;
    }

    private static Map<String, Object> find(Map<String, Map<String, Map<String, Object>>> byPeriod, String period, String key) {
        if (period == null) {
            return null;
        }
        Map<String, Map<String, Object>> rows = byPeriod.get(period);
        return rows == null ? null : rows.get(key);
    }

    private static String key(Map<String, Object> row, List<String> dims) {
        StringBuilder sb = new StringBuilder();
        for (String d : dims) {
            Object v = row.get(d);
            sb.append(v == null ? "" : v.toString().trim()).append('\u0001');
        }
        return sb.toString();
    }

    private static BigDecimal n(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    /** A period number given as text or as a serialized pair (p1 = id, p2 = number). */
    private static String str(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Map) {
            Object p2 = ((Map<?, ?>) v).get("p2");
            return p2 == null ? null : p2.toString();
        }
        String s = v.toString().trim();
        if (s.startsWith("{")) {
            return str(JSONObject.parseObject(s));
        }
        return s.isEmpty() ? null : s;
    }
}
