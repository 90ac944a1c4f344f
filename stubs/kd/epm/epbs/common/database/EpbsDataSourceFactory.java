// Stand-in for the EPBS base module's EpbsDataSourceFactory: data sources of DB routes and data links.
package kd.epm.epbs.common.database;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

public final class EpbsDataSourceFactory {

    /** Entity of the data links. */
    public static final String LINK_ENTITY = "isc_database_link";

    private EpbsDataSourceFactory() {
    }

    /**
     * The data source of a DB route's own database. A new instance on every call (callers change its route
     * and defaults), whatever {@code cache} says.
     */
    public static AbsDataSource getDataSource(String routeKey, boolean cache) {
        return newDataSource(DBTypeEnum.SELF, null, routeKey);
    }

    /**
     * The data source of the data link with that number, running on the route; the route's own database when
     * no link number is given or no such link exists.
     */
    public static AbsDataSource getDataSource(String linkNumber, String routeKey, boolean cache) {
        if (StringUtils.isEmpty(linkNumber)) {
            return getDataSource(routeKey, cache);
        }
        DynamicObject link = QueryServiceHelper.queryOne(LINK_ENTITY, "id,number,name,database_type",
                new QFilter("number", "=", linkNumber).toArray());
        return link == null ? getDataSource(routeKey, cache) : DbQueryUtils.getDataSource(link, routeKey);
    }

    /** Whether the route's database is ClickHouse. */
    public static boolean isClickhouse(String routeKey) {
        List<DBConfig> configs = loadDBConfigs(routeKey);
        return !configs.isEmpty() && configs.get(0).getDBType() == DBType.ClickHouse;
    }

    /** The connection settings of the route. */
    public static List<DBConfig> loadDBConfigs(String routeKey) {
        return StringUtils.isEmpty(routeKey) ? Collections.emptyList() : Collections.singletonList(DBConfig.of(routeKey));
    }

    static AbsDataSource newDataSource(DBTypeEnum type, String linkNumber, String routeKey) {
        return new AbsDataSource(type, linkNumber, StringUtils.isEmpty(routeKey) ? null : DBRoute.of(routeKey)) {
        };
    }
}
