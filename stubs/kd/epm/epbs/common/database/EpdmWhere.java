// Stand-in for the EPBS base module's EpdmWhere: a SQL where condition with its '?' values.
package kd.epm.epbs.common.database;



public class EpdmWhere {

    /** The condition of a request without filters (everything). */
    public static final String DEFAULT_CONDITION = "1=1";

    private final String condition;
    private final Object[] vars;

    /** @param condition the condition without the WHERE keyword; '?' placeholders take the vars in order */
    public EpdmWhere(String condition, Object... vars) {
        this.condition = condition == null || condition.trim().isEmpty() ? DEFAULT_CONDITION : condition.trim();
        this.vars = vars == null ? new Object[0] : vars;
    }

    public String getCondition() {
        return condition;
    }

    public Object[] getVars() {
        return vars;
    }

    /** The condition with the values written in, for logs and messages. */
    public String printString() {
        StringBuilder sb = new StringBuilder();
        int v = 0;
        boolean quoted = false;
        for (char c : condition.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted && v < vars.length) {
                Object value = vars[v++];
                sb.append(value instanceof Number || value == null ? String.valueOf(value) : "'" + value + "'");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** " WHERE condition", ready to append to a statement. */
    @Override
    public String toString() {
        return " WHERE " + condition;
    }
}
