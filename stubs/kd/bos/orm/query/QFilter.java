// Stand-in for the Cosmic platform's QFilter: and/or trees of (property, operator, value), evaluated on the host's store and printed as SQL.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.HostValues;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern CONSTANT = Pattern.compile("-?\\d+(\\.\\d+)?|'.*'");

    private String property;
    private String cp;
    private Object value;
    private QFilterHint hint;
    /** the value is the name of another property (e.g. {@code fidnew = ftraceid}) */
    private boolean valueIsProperty;
    /** a where expression that could not be taken apart: printed as is, not evaluated */
    private String expression;
    private boolean not;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    private QFilter() {
    }

    public static QFilter of(String expression, Object... params) {
        try {
            Parser p = new Parser(expression, params);
            QFilter f = p.parseOr();
            if (p.pos == p.tokens.size()) {
                return f;
            }
        } catch (RuntimeException ignored) {
            // falls back to the raw expression
        }
        QFilter raw = new QFilter();
        raw.expression = Parser.substitute(expression, params);
        raw.property = raw.expression;
        raw.cp = "";
        return raw;
    }

    /** A comparison of two properties (e.g. {@code fbasecurrency = fcurrency}). */
    public static QFilter sqlExpress(String property, String cp, String otherProperty) {
        QFilter f = new QFilter(property, cp, otherProperty);
        f.valueIsProperty = true;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void setQFilterHint(QFilterHint hint) {
        this.hint = hint;
    }

    public void __setProperty(String property) {
        this.property = property;
        this.expression = null;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
        this.valueIsProperty = false;
    }

    /** The nested filters; with {@code includeChildren} also the nests of the nests, depth first. */
    public List<QFilterNest> getNests(boolean includeChildren) {
        if (!includeChildren) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    /** The filter as a list of filters to be and-ed: the leaf and each and-ed nest; itself when it has or / not. */
    public List<QFilter> recombine() {
        List<QFilter> list = new ArrayList<>();
        if (not || nests.stream().anyMatch(n -> !n.isAnd())) {
            list.add(this);
            return list;
        }
        QFilter leaf = new QFilter(property, cp, value);
        leaf.hint = hint;
        leaf.valueIsProperty = valueIsProperty;
        leaf.expression = expression;
        list.add(leaf);
        for (QFilterNest n : nests) {
            list.add(n.filter);
        }
        return list;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.hint = hint;
        c.valueIsProperty = valueIsProperty;
        c.expression = expression;
        c.not = not;
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    // ---------------------------------------------------------------- evaluation on the host's store

    /** Host-internal: whether a stored data entity satisfies this filter (nests are applied left to right). */
    public boolean test(DynamicObject obj) {
        boolean result = testLeaf(obj);
        for (QFilterNest n : nests) {
            if (n.isAnd()) {
                result = result && n.filter.test(obj);
            } else {
                result = result || n.filter.test(obj);
            }
        }
        return not != result;
    }

    private boolean testLeaf(DynamicObject obj) {
        // In this stub, an expression that could not be parsed matches every stored row, whereas
        // in SQL the database would apply the where text; such filters therefore select too much
        // here.
        if (expression != null || property == null) {
            return true;
        }
        String op = op(cp);
        List<Object> lefts = isConstant(property) ? Collections.singletonList(constant(property))
                : HostValues.values(obj, property.trim());
        Object right = valueIsProperty ? HostValues.values(obj, String.valueOf(value)).get(0) : value;
        for (Object left : lefts) {
            if (testOne(op, left, right)) {
                return true;
            }
        }
        return false;
    }

    /** Ordering comparisons with a missing (null) value are false, as in SQL. */
    private boolean testOne(String op, Object left, Object right) {
        switch (op) {
            case "=":
                return HostValues.eq(left, right);
            case "!=":
                return !HostValues.eq(left, right);
            case ">":
                return left != null && right != null && HostValues.compare(left, right) > 0;
            case ">=":
                return left != null && right != null && HostValues.compare(left, right) >= 0;
            case "<":
                return left != null && right != null && HostValues.compare(left, right) < 0;
            case "<=":
                return left != null && right != null && HostValues.compare(left, right) <= 0;
            case "in":
                return inList(left, right);
            case "not in":
                return !inList(left, right);
            case "like":
                return like(left, right);
            case "not like":
                return !like(left, right);
            case "is null":
                return isNullValue(left);
            case "is not null":
                return !isNullValue(left);
            case "ftlike":
            case "match":
                return contains(left, right);
            default:
                throw new IllegalArgumentException("QFilter: unsupported compare type " + cp);
        }
    }

    private static String op(String cp) {
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if ("<>".equals(op)) {
            return "!=";
        }
        if ("==".equals(op)) {
            return "=";
        }
        return op;
    }

    private static boolean isConstant(String property) {
        return property != null && CONSTANT.matcher(property.trim()).matches();
    }

    private static Object constant(String text) {
        String t = text.trim();
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        return HostValues.toBigDecimal(t);
    }

    private static boolean isNullValue(Object v) {
        if (v instanceof DynamicObject) {
            return HostValues.isEmptyPk(((DynamicObject) v).getPkValue());
        }
        Object s = HostValues.scalar(v);
        return s == null || s instanceof String && ((String) s).trim().isEmpty();
    }

    private boolean inList(Object left, Object right) {
        for (Object r : toList(right)) {
            if (HostValues.eq(left, r)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object left, Object right) {
        String s = HostValues.toStr(left);
        String pattern = HostValues.toStr(right);
        if (pattern == null) {
            return false;
        }
        if (hint != null) {
            pattern = hint.pattern(pattern);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s == null ? "" : s).matches();
    }

    private static boolean contains(Object left, Object right) {
        String s = HostValues.toStr(left);
        String r = HostValues.toStr(right);
        if (s == null || r == null) {
            return false;
        }
        return s.toLowerCase(Locale.ROOT).contains(r.replace("%", "").toLowerCase(Locale.ROOT));
    }

    /** A filter value as a list: collections and arrays give their items, anything else itself. */
    static List<Object> toList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    // ---------------------------------------------------------------- printing as SQL

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(leafString());
        String lastOp = null;
        boolean hasOr = false;
        for (QFilterNest n : nests) {
            if (lastOp != null && !lastOp.equals(n.op)) {
                sb.insert(0, '(').append(')');
            }
            lastOp = n.op;
            hasOr |= !n.isAnd();
            String inner = n.filter.toString();
            sb.append(' ').append(n.op).append(' ').append(n.filter.nests.isEmpty() ? inner : "(" + inner + ")");
        }
        String s = hasOr ? "(" + sb + ")" : sb.toString();
        return not ? "NOT (" + s + ")" : s;
    }

    public String toSerializedString() {
        return toString();
    }

    private String leafString() {
        if (expression != null) {
            return expression;
        }
        String op = op(cp);
        String prop = property;
        switch (op) {
            case "is null":
                return prop + " IS NULL";
            case "is not null":
                return prop + " IS NOT NULL";
            case "in":
            case "not in": {
                List<Object> items = toList(value);
                if (items.isEmpty()) {
                    return "in".equals(op) ? prop + " IN (NULL)" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(prop).append("in".equals(op) ? " IN (" : " NOT IN (");
                for (int i = 0; i < items.size(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(literal(items.get(i)));
                }
                return sb.append(')').toString();
            }
            case "like":
            case "not like": {
                String pattern = HostValues.toStr(value);
                if (hint != null) {
                    pattern = hint.pattern(pattern);
                }
                return prop + ("like".equals(op) ? " LIKE " : " NOT LIKE ") + literal(pattern);
            }
            case "ftlike":
            case "match":
                return prop + " LIKE " + literal("%" + HostValues.toStr(value) + "%");
            default:
                return prop + " " + cp.trim() + " " + (valueIsProperty ? String.valueOf(value) : literal(value));
        }
    }

    private static String literal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    // ---------------------------------------------------------------- nests

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "AND".equalsIgnoreCase(op);
        }

        public boolean isOr() {
            return !isAnd();
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    // ---------------------------------------------------------------- parsing QFilter.of expressions

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int paramIndex;
        private int pos;

        Parser(String text, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            tokenize(text);
        }

        private void tokenize(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int j = i + 1;
                    while (j < s.length()) {
                        if (s.charAt(j) == '\'') {
                            if (j + 1 < s.length() && s.charAt(j + 1) == '\'') {
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        j++;
                    }
                    if (j >= s.length()) {
                        throw new IllegalArgumentException("unclosed string");
                    }
                    tokens.add(s.substring(i, j + 1));
                    i = j + 1;
                } else if ("(),?".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if ("=<>!".indexOf(c) >= 0) {
                    int j = i + 1;
                    while (j < s.length() && "=<>".indexOf(s.charAt(j)) >= 0) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' || c == '$') {
                    int j = i + 1;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.$".indexOf(s.charAt(j)) >= 0)) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else {
                    throw new IllegalArgumentException("unexpected " + c);
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean accept(String keyword) {
            if (peek().equalsIgnoreCase(keyword)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String t) {
            if (!accept(t)) {
                throw new IllegalArgumentException("expected " + t);
            }
        }

        QFilter parseOr() {
            QFilter f = parseAnd();
            while (accept("or")) {
                f = combine(f).or(parseAnd());
            }
            return f;
        }

        private QFilter parseAnd() {
            QFilter f = parseUnary();
            while (accept("and")) {
                f = combine(f).and(parseUnary());
            }
            return f;
        }

        /** A negated filter can't take nests after it; it is wrapped instead. */
        private QFilter combine(QFilter f) {
            if (f.not) {
                QFilter wrapper = new QFilter("1", "=", 1);
                return wrapper.and(f);
            }
            return f;
        }

        private QFilter parseUnary() {
            if (accept("not")) {
                QFilter f = parseUnary();
                QFilter wrapper = f.nests.isEmpty() && !f.not ? f : new QFilter("1", "=", 1).and(f);
                wrapper.not = true;
                return wrapper;
            }
            if (accept("(")) {
                QFilter f = parseOr();
                expect(")");
                return f;
            }
            return parsePredicate();
        }

        private QFilter parsePredicate() {
            Object[] left = operand();
            boolean negate = accept("not");
            if (accept("in")) {
                expect("(");
                List<Object> items = new ArrayList<>();
                do {
                    Object[] item = operand();
                    if (!(Boolean) item[1]) {
                        throw new IllegalArgumentException("in list of names");
                    }
                    items.addAll(toList(item[0]));
                } while (accept(","));
                expect(")");
                return leaf(left, negate ? "not in" : "in", new Object[]{items, true});
            }
            if (accept("like")) {
                return leaf(left, negate ? "not like" : "like", operand());
            }
            if (negate) {
                throw new IllegalArgumentException("not without in/like");
            }
            if (accept("is")) {
                boolean isNot = accept("not");
                expect("null");
                return leaf(left, isNot ? "is not null" : "is null", new Object[]{null, true});
            }
            String op = peek();
            if (!op.matches("=|==|!=|<>|>|>=|<|<=")) {
                throw new IllegalArgumentException("expected an operator at " + op);
            }
            pos++;
            return leaf(left, op, operand());
        }

        private QFilter leaf(Object[] left, String op, Object[] right) {
            boolean leftLiteral = (Boolean) left[1];
            boolean rightLiteral = (Boolean) right[1];
            if (!leftLiteral) {
                QFilter f = new QFilter((String) left[0], op, right[0]);
                f.valueIsProperty = !rightLiteral;
                return f;
            }
            if (!rightLiteral) {
                return new QFilter((String) right[0], flip(op), left[0]);
            }
            return new QFilter(constantText(left[0]), op, right[0]);
        }

        private static String flip(String op) {
            switch (op) {
                case ">":
                    return "<";
                case "<":
                    return ">";
                case ">=":
                    return "<=";
                case "<=":
                    return ">=";
                default:
                    return op;
            }
        }

        private static String constantText(Object v) {
            return v instanceof Number ? HostValues.toStr(v) : "'" + String.valueOf(v).replace("'", "''") + "'";
        }

        /** Returns {value, isLiteral}: a literal (number, string, parameter, null) or a property name. */
        private Object[] operand() {
            String t = peek();
            if (t.isEmpty()) {
                throw new IllegalArgumentException("missing operand");
            }
            pos++;
            if ("?".equals(t)) {
                return new Object[]{paramIndex < params.length ? params[paramIndex++] : null, true};
            }
            if (t.startsWith("'")) {
                return new Object[]{t.substring(1, t.length() - 1).replace("''", "'"), true};
            }
            if (t.matches("-?\\d+")) {
                return new Object[]{Long.parseLong(t), true};
            }
            if (t.matches("-?\\d*\\.\\d+")) {
                return new Object[]{new java.math.BigDecimal(t), true};
            }
            if ("null".equalsIgnoreCase(t)) {
                return new Object[]{null, true};
            }
            if (!t.matches("[A-Za-z_$][A-Za-z0-9_.$]*") || "(".equals(peek())) {
                throw new IllegalArgumentException("not a plain operand: " + t);
            }
            return new Object[]{t, false};
        }

        static String substitute(String expression, Object[] params) {
            if (params == null || params.length == 0 || expression == null) {
                return expression;
            }
            StringBuilder sb = new StringBuilder();
            int p = 0;
            boolean inString = false;
            for (char c : expression.toCharArray()) {
                if (c == '\'') {
                    inString = !inString;
                }
                if (c == '?' && !inString && p < params.length) {
                    sb.append(literal(params[p++]));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
