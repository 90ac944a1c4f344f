// Stand-in for the EPBS base module's AbsDataSource: a database reached through a data link or a DB route. On the stand-in host every data source runs its SQL on the H2 database of its DB route (kd.bos.db.DB).
package kd.epm.epbs.common.database;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.epm.epbs.common.enums.DBTypeEnum;

public abstract class AbsDataSource {

    private final DBTypeEnum type;
    private final String linkNumber;
    private DBRoute dbRoute;
    private boolean defaultNull;

    /**
     * @param type       kind of database (of the data link, SELF for a route's own database)
     * @param linkNumber number of the data link (isc_database_link), null for a route's own database
     * @param dbRoute    the DB route the SQL runs on
     */
    protected AbsDataSource(DBTypeEnum type, String linkNumber, DBRoute dbRoute) {
        this.type = type;
        this.linkNumber = linkNumber;
        this.dbRoute = dbRoute;
    }

    public DBTypeEnum getType() {
        return type;
    }

    public DBRoute dbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    /** Whether new columns default to NULL (true) or to an empty value of their type (false). */
    public boolean isDefaultNull() {
        return defaultNull;
    }

    public void setDefaultNull(boolean defaultNull) {
        this.defaultNull = defaultNull;
    }

    public boolean isClickhouse() {
        return type == DBTypeEnum.KD_CLICKHOUSE;
    }

    /** False only for the platform's own ClickHouse database (a ClickHouse data source without data link). */
    public boolean isNotSelfClickhouse() {
        return !(isClickhouse() && linkNumber == null);
    }

    public boolean tableExists(String table, String schema) throws SQLException {
        return DbMetaDataUtils.tableExists(this, table);
    }

    /** Runs a query with '?' parameters on this data source. */
    public <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(requireRoute(), sql, params, handler);
    }

    /** Runs one statement with '?' parameters; returns the number of rows it changed. */
    public int update(String sql, Object[] params) {
        int[] counts = DB.executeBatch(requireRoute(), sql, Collections.singletonList(params == null ? new Object[0] : params));
        return counts.length == 0 ? 0 : Math.max(counts[0], 0);
    }

    /** Runs one statement once per parameter row; returns the row count of each. */
    public int[] executeBatch(String sql, List<Object[]> paramsList) {
        return DB.executeBatch(requireRoute(), sql, paramsList);
    }

    /** Runs one statement (DDL) without parameters. */
    public void execute(String sql) {
        DB.execute(requireRoute(), sql);
    }

    private DBRoute requireRoute() {
        if (dbRoute == null) {
            throw new IllegalStateException("data source " + (linkNumber == null ? type : linkNumber) + " has no DB route");
        }
        return dbRoute;
    }

    @Override
    public String toString() {
        return "DataSource[" + type + (linkNumber == null ? "" : ", link=" + linkNumber)
                + ", route=" + (dbRoute == null ? null : dbRoute.getRouteKey()) + "]";
    }
}
