/*
 * Common table service bound to a ClickHouse data source, routed by the source's route key or,
 * when the source has none, by the default DW route.
 */
package kd.epm.epdm.common.service;

import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;

/**
 * 数据链接为 ClickHouse 的数据模型表读写服务，在链接的数据源上执行
 */
public class EPDMDBClickHouseService extends EPDMDBCommonService {

    private final AbsDataSource ds;

    public EPDMDBClickHouseService(AbsDataSource ds) {
        super(ds.dbRoute() != null ? ds.dbRoute().getRouteKey() : EPDMConstant.getDWRoute());
        this.ds = ds;
    }

    public AbsDataSource getDs() {
        return ds;
    }
}
