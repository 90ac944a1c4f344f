// Stand-in helper of the host (no platform counterpart): gives SQL the tables of the in-memory ORM's entities (t_<entity>, columns f<property>).
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.HostDatabase;

/**
 * On the platform an entity is stored in its table (t_ + entity name; a column f + property name, a reference's
 * column also as f + property + id) and code reads and writes both ways. Here the ORM keeps entities in memory, so
 * while a statement names an entity's table that the route's database lacks, the table is made from the stored
 * objects (head fields), the statement runs on it, changes are written back to the store and the table is dropped.
 * Tables that exist in the database (created by DDL or a seed) are left alone, and so are DDL statements.
 */
public final class HostEntityTables {

    private static final Pattern TABLE = Pattern.compile("(?i)\\bt_[a-z0-9_]+\\b");
    private static final Pattern COLUMN = Pattern.compile("(?i)\\bf[a-z0-9_]+\\b");
    private static final Set<String> KEYWORDS = new java.util.HashSet<>(java.util.Arrays.asList("from", "for", "full", "false",
            "fetch", "first", "following", "foreign", "function", "floor", "float", "format"));
    private static final Pattern DDL = Pattern.compile("(?i)\\s*(create|alter|drop|truncate|comment)\\b");
    private static final ReentrantLock LOCK = new ReentrantLock();

    private HostEntityTables() {
    }

    /** Opens the entity tables a statement names (none when it names none); closing writes back and drops them. */
    public static Bridge open(String routeKey, String sql) {
        if (sql == null || DDL.matcher(sql).lookingAt()) {
            return Bridge.NONE;
        }
        Map<String, String> tables = new LinkedHashMap<>();
        Matcher m = TABLE.matcher(sql);
        while (m.find()) {
            String table = m.group().toLowerCase(Locale.ROOT);
            String entity = tables.containsKey(table) ? null : HostStore.entityOfTable(table);
            if (entity != null) {
                tables.put(table, entity);
            }
        }
        if (tables.isEmpty()) {
            return Bridge.NONE;
        }
        // The lock is held from here until the returned bridge is closed, so one statement's
        // tables are made, used and dropped before another statement's are made. NONE never takes
        // the lock and never releases it.
        LOCK.lock();
        Bridge bridge = new Bridge(routeKey);
        try (Connection c = HostDatabase.connection(routeKey)) {
            for (Map.Entry<String, String> e : tables.entrySet()) {
                if (!exists(c, e.getKey())) {
                    bridge.tables.add(Table.create(c, e.getKey(), e.getValue(), sql));
                }
            }
        } catch (SQLException | RuntimeException e) {
            bridge.close();
            throw new IllegalStateException("cannot make the table of an entity for: " + sql, e);
        }
        return bridge;
    }

    private static boolean exists(Connection c, String table) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("select count(*) from INFORMATION_SCHEMA.TABLES where lower(TABLE_NAME) = ?"
                + " and TABLE_SCHEMA = SCHEMA()")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /** The entity tables made for one statement. */
    public static final class Bridge implements AutoCloseable {
        static final Bridge NONE = new Bridge(null);
        private final String routeKey;
        private final List<Table> tables = new ArrayList<>();

        private Bridge(String routeKey) {
            this.routeKey = routeKey;
        }

        @Override
        public void close() {
            if (this == NONE) {
                return;
            }
            try (Connection c = HostDatabase.connection(routeKey)) {
                for (Table t : tables) {
                    t.writeBack(c);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot write back entity tables", e);
            } finally {
                LOCK.unlock();
            }
        }
    }

    /** One entity's table: its columns and the values it was made with. */
    private static final class Table {
        private final String name;
        private final String entity;
        /** column -> property; reference columns f<p>id map to the same property. */
        private final Map<String, String> columns = new LinkedHashMap<>();
        private final Map<Object, Map<String, Object>> before = new LinkedHashMap<>();
        private final Map<Object, DynamicObject> objects = new LinkedHashMap<>();

        private Table(String name, String entity) {
            this.name = name;
            this.entity = entity;
        }

        static Table create(Connection c, String name, String entity, String sql) throws SQLException {
            Table t = new Table(name, entity);
            Set<String> props = new LinkedHashSet<>();
            Map<String, String> aliases = new HashMap<>();
            for (IDataEntityProperty p : HostStore.type(entity).getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    props.add(p.getName());
                    if (p instanceof DynamicProperty) {
                        aliases.put(p.getName(), ((DynamicProperty) p).getAlias());
                    }
                }
            }
            List<DynamicObject> all = HostStore.all(entity);
            for (DynamicObject o : all) {
                for (String p : o.valueNames()) {
                    if (!(o.get(p) instanceof DynamicObjectCollection)) {
                        props.add(p);
                    }
                }
            }
            props.remove(DynamicObjectType.PK);
            Map<String, String> types = new LinkedHashMap<>();
            types.put("fid", sqlType(all, DynamicObjectType.PK));
            t.columns.put("fid", DynamicObjectType.PK);
            for (String p : props) {
                String col = aliases.getOrDefault(p, "f" + p).toLowerCase(Locale.ROOT);
                if (t.columns.containsKey(col)) {
                    continue;
                }
                String type = sqlType(all, p);
                t.columns.put(col, p);
                types.put(col, type);
                // A BIGINT column whose name does not end in id also gets a twin column, col + id,
                // for the same property. This lets SQL name a reference either way, unless a
                // property named p + id already exists.
                if (!col.endsWith("id") && "BIGINT".equals(type) && !props.contains(p + "id")) {
                    t.columns.put(col + "id", p);
                    types.put(col + "id", type);
                }
            }
            // columns the statement names that no stored object has a value for yet (all null)
            Matcher m = COLUMN.matcher(sql);
            while (m.find()) {
                String col = m.group().toLowerCase(Locale.ROOT);
                if (!t.columns.containsKey(col) && !KEYWORDS.contains(col) && !col.startsWith("t_")) {
                    // A column that no stored value types is made VARCHAR, whatever type the
                    // entity's table on the platform gives it.
                    t.columns.put(col, col.substring(1));
                    types.put(col, "VARCHAR");
                }
            }
            StringBuilder ddl = new StringBuilder("create table ").append(name).append(" (");
            types.forEach((col, type) -> ddl.append(col).append(' ').append(type).append(','));
            ddl.setCharAt(ddl.length() - 1, ')');
            try (Statement st = c.createStatement()) {
                st.execute(ddl.toString());
            }
            List<String> cols = new ArrayList<>(t.columns.keySet());
            String insert = "insert into " + name + " (" + String.join(",", cols) + ") values ("
                    + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")";
            try (PreparedStatement ps = c.prepareStatement(insert)) {
                for (DynamicObject o : all) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 0; i < cols.size(); i++) {
                        Object v = column(o.get(t.columns.get(cols.get(i))));
                        row.put(cols.get(i), v);
                        ps.setObject(i + 1, v);
                    }
                    Object pk = HostValues.key(o.getPkValue());
                    t.before.put(pk, row);
                    t.objects.put(pk, o);
                    ps.addBatch();
                }
                if (!all.isEmpty()) {
                    ps.executeBatch();
                }
            }
            return t;
        }

        /** Writes the table's rows back to the store (changed values, new and removed rows) and drops it. */
        void writeBack(Connection c) throws SQLException {
            Map<Object, Map<String, Object>> after = new LinkedHashMap<>();
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select * from " + name)) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String col = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
                        row.put(col, rs.getObject(i));
                    }
                    after.put(HostValues.key(row.get("fid")), row);
                }
            } finally {
                try (Statement st = c.createStatement()) {
                    st.execute("drop table if exists " + name);
                }
            }
            List<Object> removed = new ArrayList<>();
            List<DynamicObject> changed = new ArrayList<>();
            for (Map.Entry<Object, DynamicObject> e : objects.entrySet()) {
                Map<String, Object> row = after.remove(e.getKey());
                if (row == null) {
                    removed.add(e.getKey());
                } else if (apply(e.getValue(), before.get(e.getKey()), row)) {
                    changed.add(e.getValue());
                }
            }
            for (Map<String, Object> row : after.values()) {
                DynamicObject o = new DynamicObject(HostStore.type(entity));
                apply(o, new HashMap<>(), row);
                changed.add(o);
            }
            if (!removed.isEmpty()) {
                HostStore.delete(entity, removed);
            }
            if (!changed.isEmpty()) {
                HostStore.save(changed.toArray(new DynamicObject[0]));
            }
        }

        private boolean apply(DynamicObject o, Map<String, Object> before, Map<String, Object> row) {
            boolean changed = false;
            for (Map.Entry<String, String> col : columns.entrySet()) {
                Object now = row.get(col.getKey());
                // A column counts as changed only against its value when the table was made. For
                // new rows, whose before map is empty, only non-null values are set.
                if (before.containsKey(col.getKey()) ? same(before.get(col.getKey()), now) : now == null) {
                    continue;
                }
                o.set(col.getValue(), value(o.get(col.getValue()), now));
                changed = true;
            }
            return changed;
        }

        private static boolean same(Object a, Object b) {
            if (a instanceof BigDecimal && b instanceof BigDecimal) {
                return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
            }
            if (a instanceof Number && b instanceof Number) {
                return ((Number) a).longValue() == ((Number) b).longValue();
            }
            if (a instanceof Date && b instanceof Date) {
                return ((Date) a).getTime() == ((Date) b).getTime();
            }
            return a == null ? b == null : a.equals(b);
        }

        /** A column value as the property holds it (the kind of its old value). */
        private static Object value(Object old, Object v) {
            if (v == null) {
                return null;
            }
            if (old instanceof Boolean) {
                return HostValues.toBoolean(v);
            }
            if (old instanceof Integer) {
                return HostValues.toInt(v);
            }
            if (old instanceof Long || old instanceof DynamicObject) {
                return HostValues.toLong(v);
            }
            if (old instanceof BigDecimal) {
                return HostValues.toBigDecimal(v);
            }
            if (old instanceof String || old instanceof ILocaleString) {
                return HostValues.toStr(v);
            }
            if (v instanceof Timestamp) {
                return new Date(((Timestamp) v).getTime());
            }
            return v;
        }
    }

    /** The SQL type of a property's column from the values stored (BIGINT, DECIMAL, TIMESTAMP, else VARCHAR). */
    private static String sqlType(List<DynamicObject> all, String property) {
        String type = null;
        for (DynamicObject o : all) {
            Object v = o.get(property);
            if (v instanceof DynamicObject) {
                v = HostValues.key(((DynamicObject) v).getPkValue());
            }
            String t = v == null ? null : v instanceof Long || v instanceof Integer || v instanceof Short ? "BIGINT"
                    : v instanceof Number ? "DECIMAL(38,10)" : v instanceof Date ? "TIMESTAMP" : "VARCHAR";
            if (t == null || t.equals(type)) {
                continue;
            }
            // Integer and decimal values mixed in one column widen to DECIMAL(38,10), and any
            // other mix falls back to VARCHAR.
            type = type == null ? t : "BIGINT".equals(type) && t.startsWith("DECIMAL") || "BIGINT".equals(t) && type.startsWith("DECIMAL")
                    ? "DECIMAL(38,10)" : "VARCHAR";
        }
        return type == null ? "VARCHAR" : type;
    }

    /** A property value as a column value: references as their pk, texts as their current text, booleans '1'/'0'. */
    private static Object column(Object v) {
        if (v instanceof DynamicObject) {
            return HostValues.key(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Number || v instanceof String || v instanceof Date || v == null) {
            return v;
        }
        return v.toString();
    }
}
