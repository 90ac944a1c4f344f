// Stand-in for the Cosmic platform's DB: runs SQL on the route's database (here the route's in-process H2 database).
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.HostDataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.HostEntityTables;

public class DB {

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /** Runs a query with '?' parameters (plain values or SqlParameter) and hands its ResultSet to the handler. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (HostEntityTables.Bridge tables = HostEntityTables.open(key(route), sql);
             Connection c = HostDatabase.connection(key(route)); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw failure(route, sql, e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** Runs a query and returns its rows as an in-memory DataSet. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, HostDataSet::of);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Runs one statement (DDL or DML) with '?' parameters; true when it produced a result set. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (HostEntityTables.Bridge tables = HostEntityTables.open(key(route), sql);
             Connection c = HostDatabase.connection(key(route)); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw failure(route, sql, e);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    /** Runs one statement once per parameter row; returns the update count of each. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        try (HostEntityTables.Bridge tables = HostEntityTables.open(key(route), sql);
             Connection c = HostDatabase.connection(key(route)); PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw failure(route, sql, e);
        }
    }

    /** Whether the route's database has a table or view of that name (any case). */
    public static boolean exitsTable(DBRoute route, String tableName) {
        if (tableName == null || tableName.trim().isEmpty()) {
            return false;
        }
        String sql = "select count(*) from INFORMATION_SCHEMA.TABLES where lower(TABLE_NAME) = lower(?)"
                + " and TABLE_SCHEMA = SCHEMA()";
        return query(route, sql, new Object[]{tableName.trim()}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static String genStringId(String tableName) {
        return ID.genStringId();
    }

    private static String key(DBRoute route) {
        return route == null ? null : route.getRouteKey();
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, jdbcValue(params[i]));
        }
    }

    /** KSQL parameter conventions: booleans are '1'/'0', java.util.Date is a timestamp. */
    static Object jdbcValue(Object v) {
        if (v instanceof SqlParameter) {
            v = ((SqlParameter) v).getValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp) && !(v instanceof java.sql.Time)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static RuntimeException failure(DBRoute route, String sql, SQLException e) {
        return new KDException(BosErrorCode.systemError,
                new SQLException("SQL failed on route " + key(route) + ": " + e.getMessage() + " [" + sql + "]", e));
    }
}
