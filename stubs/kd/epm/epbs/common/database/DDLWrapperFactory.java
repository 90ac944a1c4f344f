// Stand-in for the EPBS base module's DDLWrapperFactory: the DDL dialect of a data source.
package kd.epm.epbs.common.database;

public final class DDLWrapperFactory {

    private DDLWrapperFactory() {
    }

    public static DDLWrapper factory(AbsDataSource ds) {
        return DDLWrapper.factory(ds);
    }
}
