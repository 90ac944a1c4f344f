// Stand-in for the Cosmic platform's ResultSetHandler: turns the ResultSet of DB.query into the caller's result.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
