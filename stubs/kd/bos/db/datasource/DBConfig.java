// Stand-in for the Cosmic platform's DBConfig: the connection settings of a DB route (here: its H2 database).
package kd.bos.db.datasource;

import kd.bos.db.DBType;
import kd.bos.db.HostDatabase;

public class DBConfig {

    private String routeKey;
    private DBType dbType = DBType.H2;
    private String url;

    public DBConfig() {
    }

    /** Host-internal: the configuration of a route key's H2 database. */
    public static DBConfig of(String routeKey) {
        DBConfig c = new DBConfig();
        c.setRouteKey(routeKey);
        c.setDBType(HostDatabase.type(routeKey));
        c.setUrl(HostDatabase.url(routeKey));
        return c;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public DBType getDBType() {
        return dbType;
    }

    public void setDBType(DBType dbType) {
        this.dbType = dbType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
