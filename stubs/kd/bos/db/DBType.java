// Stand-in for the Cosmic platform's DBType: the kind of database behind a route (the stand-in host runs H2).
package kd.bos.db;

public enum DBType {
    H2,
    SQLServer,
    MySQL,
    Oracle,
    PostgreSQL,
    ClickHouse
}
