// Stand-in helper of the host (no platform counterpart): select/where/order by over the store, giving flat query rows.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Runs a query on the store: {@code select} is a list of {@code path [as alias]} or {@code func(path) [as alias]}
 * (max, min, sum, count, avg; the other items are grouped by) or {@code *}; a path through an entry collection gives
 * one row per entry row. Result rows hold the selected paths (or aliases) as property names, references as their pk.
 */
public final class HostQuery {
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*?)\\s+as\\s+([\\w.]+)$");
    /**
     * The optional DISTINCT keyword is matched and then dropped, so count(distinct x),
     * sum(distinct x) and avg(distinct x) here count or add every non-null value, duplicates
     * included. In SQL, DISTINCT makes them use each distinct non-null value only once.
     */
    private static final Pattern FUNC = Pattern.compile("(?is)^(max|min|sum|count|avg)\\s*\\(\\s*(?:distinct\\s+)?(.*?)\\s*\\)$");

    private HostQuery() {
    }

    /** One selected item. */
    public static final class Item {
        final String path;
        final String name;
        final String func;

        Item(String path, String name, String func) {
            this.path = path;
            this.name = name;
            this.func = func;
        }

        public String getName() {
            return name;
        }
    }

    /** Result rows together with their result names, in select order. */
    public static final class Result {
        public final List<String> names;
        public final List<Object[]> rows;

        Result(List<String> names, List<Object[]> rows) {
            this.names = names;
            this.rows = rows;
        }
    }

    public static List<Item> parseSelect(String entity, String select) {
        List<Item> items = new ArrayList<>();
        for (String part : splitTopLevel(select == null ? "" : select)) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String alias = null;
            Matcher am = ALIAS.matcher(text);
            if (am.matches()) {
                text = am.group(1).trim();
                alias = am.group(2);
            } else {
                int sp = aliasSpace(text);
                if (sp > 0) {
                    alias = text.substring(sp + 1).trim();
                    text = text.substring(0, sp).trim();
                }
            }
            Matcher fm = FUNC.matcher(text);
            if (fm.matches()) {
                items.add(new Item(fm.group(2), alias != null ? alias : text, fm.group(1).toLowerCase(Locale.ROOT)));
            } else if ("*".equals(text)) {
                for (String name : allNames(entity)) {
                    items.add(new Item(name, name, null));
                }
            } else {
                items.add(new Item(text, alias != null ? alias : text, null));
            }
        }
        return items;
    }

    private static List<String> allNames(String entity) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : HostStore.type(entity).getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                names.add(p.getName());
            }
        }
        names.remove(DynamicObjectType.PK);
        names.add(0, DynamicObjectType.PK);
        return names;
    }

    /** The position of the blank before a trailing alias ({@code expr alias}), outside parentheses; -1 if none. */
    private static int aliasSpace(String text) {
        int depth = 0;
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (Character.isWhitespace(c) && depth == 0) {
                last = i;
            }
        }
        return last > 0 && text.substring(last + 1).matches("[A-Za-z_]\\w*") ? last : -1;
    }

    static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    public static Result run(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<Item> items = parseSelect(entity, select);
        DynamicObject probe = new DynamicObject(HostStore.type(entity));
        String explode = null;
        for (Item item : items) {
            explode = HostValues.entryOf(probe, item.path);
            if (explode != null) {
                break;
            }
        }
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject o : HostStore.select(entity, explode == null ? filters : null)) {
            if (explode == null) {
                views.add(o);
                continue;
            }
            Object entries = o.get(explode);
            List<DynamicObject> rows = entries instanceof DynamicObjectCollection ? (DynamicObjectCollection) entries : new ArrayList<>();
            if (rows.isEmpty()) {
                addIfMatches(views, view(o, explode, null), filters);
            }
            for (DynamicObject e : rows) {
                addIfMatches(views, view(o, explode, e), filters);
            }
        }
        List<String> names = new ArrayList<>();
        for (Item item : items) {
            names.add(item.name);
        }
        boolean aggregate = items.stream().anyMatch(i -> i.func != null);
        List<Object[]> rows = new ArrayList<>();
        List<DynamicObject> rowViews = new ArrayList<>();
        if (aggregate) {
            Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
            for (DynamicObject v : views) {
                List<Object> key = new ArrayList<>();
                for (Item item : items) {
                    if (item.func == null) {
                        key.add(value(v, item.path));
                    }
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(v);
            }
            if (groups.isEmpty() && items.stream().allMatch(i -> i.func != null)) {
                groups.put(new ArrayList<>(), new ArrayList<>());
            }
            for (List<DynamicObject> group : groups.values()) {
                Object[] row = new Object[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    Item item = items.get(i);
                    row[i] = item.func == null ? value(group.get(0), item.path) : aggregate(item, group);
                }
                rows.add(row);
                rowViews.add(group.isEmpty() ? probe : group.get(0));
            }
        } else {
            for (DynamicObject v : views) {
                Object[] row = new Object[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    row[i] = value(v, items.get(i).path);
                }
                rows.add(row);
                rowViews.add(v);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                order.add(i);
            }
            order.sort(comparator(orderBy, (Integer i, String key) -> {
                int col = names.indexOf(key);
                return col >= 0 ? rows.get(i)[col] : value(rowViews.get(i), key);
            }));
            List<Object[]> sorted = new ArrayList<>();
            for (Integer i : order) {
                sorted.add(rows.get(i));
            }
            rows.clear();
            rows.addAll(sorted);
        }
        if (top > 0 && rows.size() > top) {
            rows.subList(top, rows.size()).clear();
        }
        return new Result(names, rows);
    }

    /** The result as a collection of flat rows. */
    public static DynamicObjectCollection toCollection(String entity, Result result) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Object[] row : result.rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                o.putValue(result.names.get(i), row[i]);
            }
            out.add(o);
        }
        return out;
    }

    private static void addIfMatches(List<DynamicObject> views, DynamicObject view, QFilter[] filters) {
        if (HostStore.matches(view, filters)) {
            views.add(view);
        }
    }

    /** The object as seen through one of its entry rows: the entry collection holds only that row. */
    private static DynamicObject view(DynamicObject o, String entry, DynamicObject row) {
        DynamicObject v = new DynamicObject(o.getDynamicObjectType());
        for (String name : new ArrayList<>(o.valueNames())) {
            v.putValue(name, o.get(name));
        }
        DynamicObjectCollection only = new DynamicObjectCollection(
                o.getDynamicObjectCollection(entry).getDynamicObjectType(), v);
        if (row != null) {
            only.add(row);
        }
        v.putValue(entry, only);
        return v;
    }

    private static Object value(DynamicObject o, String path) {
        Object v = HostValues.values(o, path).get(0);
        return v instanceof DynamicObjectCollection ? null : HostValues.scalar(v);
    }

    private static Object aggregate(Item item, List<DynamicObject> group) {
        boolean all = "*".equals(item.path) || item.path.matches("\\d+");
        List<Object> vals = new ArrayList<>();
        for (DynamicObject v : group) {
            Object x = all ? 1 : value(v, item.path);
            if (x != null) {
                vals.add(x);
            }
        }
        switch (item.func) {
            case "count":
                return (long) vals.size();
            case "max":
                return vals.stream().max(HostValues::compare).orElse(null);
            case "min":
                return vals.stream().min(HostValues::compare).orElse(null);
            case "sum":
            case "avg": {
                if (vals.isEmpty()) {
                    return null;
                }
                BigDecimal sum = BigDecimal.ZERO;
                boolean integral = true;
                for (Object x : vals) {
                    BigDecimal d = HostValues.toBigDecimal(x);
                    if (d != null) {
                        sum = sum.add(d);
                    }
                    integral &= x instanceof Long || x instanceof Integer;
                }
                if ("avg".equals(item.func)) {
                    return sum.divide(BigDecimal.valueOf(vals.size()), 10, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
                }
                return integral ? (Object) sum.longValue() : sum;
            }
            default:
                return null;
        }
    }

    /** Sorts data entities by an order by text ({@code a desc, b}). */
    public static void sort(List<DynamicObject> rows, String orderBy, Object unused) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy, HostQuery::value));
        }
    }

    static <T> Comparator<T> comparator(String orderBy, BiFunction<T, String, Object> getter) {
        Comparator<T> result = null;
        for (String part : splitTopLevel(orderBy)) {
            String[] words = part.trim().split("\\s+");
            if (words.length == 0 || words[0].isEmpty()) {
                continue;
            }
            String key = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> c = (a, b) -> HostValues.compare(getter.apply(a, key), getter.apply(b, key));
            if (desc) {
                c = c.reversed();
            }
            result = result == null ? c : result.thenComparing(c);
        }
        return result == null ? (a, b) -> 0 : result;
    }
}
