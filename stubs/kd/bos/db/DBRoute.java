// Stand-in for the Cosmic platform's DBRoute: names the database (route key) that SQL runs on; each key is its own H2 database.
package kd.bos.db;

import java.io.Serializable;
import java.util.Locale;

public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && HostDatabase.databaseName(routeKey).equals(HostDatabase.databaseName(((DBRoute) o).routeKey));
    }

    @Override
    public int hashCode() {
        return HostDatabase.databaseName(routeKey).hashCode();
    }

    @Override
    public String toString() {
        return routeKey == null ? "" : routeKey.toLowerCase(Locale.ROOT);
    }
}
