// Host-internal (no platform counterpart): one in-process H2 database per DB route key, in SQL Server mode for KSQL.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HostDatabase {

    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();
    private static final java.util.Map<String, DBType> TYPES = new ConcurrentHashMap<>();

    private HostDatabase() {
    }

    /** The H2 database name of a route key: lower case, letters, digits and '_' only. */
    public static String databaseName(String routeKey) {
        String key = routeKey == null || routeKey.trim().isEmpty() ? "default" : routeKey.trim().toLowerCase(Locale.ROOT);
        return key.replaceAll("[^a-z0-9_]", "_");
    }

    public static String url(String routeKey) {
        return "jdbc:h2:mem:" + databaseName(routeKey)
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1;NON_KEYWORDS=ROWNUM";
    }

    /** A new connection (autocommit) to the route's database, created on first use; the caller closes it. */
    public static Connection connection(String routeKey) {
        try {
            Connection c = DriverManager.getConnection(url(routeKey), "sa", "");
            CREATED.add(databaseName(routeKey));
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open the H2 database of route " + routeKey + ": " + e.getMessage(), e);
        }
    }

    /** The database type the host configures for a route (DBConfig reports it); H2 unless declared. */
    public static DBType type(String routeKey) {
        return TYPES.getOrDefault(databaseName(routeKey), DBType.H2);
    }

    /** Configures a route as another type of database (e.g. a ClickHouse data warehouse); SQL still runs on H2. */
    public static void declareType(String routeKey, DBType type) {
        TYPES.put(databaseName(routeKey), type);
    }

    /** The databases opened so far (by database name, which is also a route key that opens it). */
    public static Set<String> databases() {
        return new java.util.TreeSet<>(CREATED);
    }

    /** Drops every table, view and sequence of every database opened so far; forgets declared types. */
    public static void reset() {
        TYPES.clear();
        for (String name : CREATED) {
            try (Connection c = connection(name); Statement st = c.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot reset the H2 database " + name + ": " + e.getMessage(), e);
            }
        }
    }
}
