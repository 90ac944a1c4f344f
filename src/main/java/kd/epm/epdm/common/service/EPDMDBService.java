/*
 * Picks the table service for a data model. get checks the model's database link first and returns
 * a ClickHouse service when the link is ClickHouse; otherwise it routes preset models by their
 * form's metadata and all other models by the model's own route. getByDs makes the same kind of
 * choice from an explicit data source, and falls back to get when the source or its route is
 * missing.
 */
package kd.epm.epdm.common.service;

import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 数据模型表的读写服务（平台自身的库）及按模型取服务：模型的数据链接是 ClickHouse 时用 ClickHouse 服务
 */
public class EPDMDBService extends EPDMDBCommonService {

    public EPDMDBService(String dbRoute) {
        super(dbRoute);
    }

    /**
     * 凭证表的服务
     */
    public static EPDMDBCommonService getVoucher() {
        return get(DataModelPresetEnum.T_EPM_VOUCHER.getId());
    }

    /**
     * 余额表的服务
     */
    public static EPDMDBCommonService getBalance() {
        return get(DataModelPresetEnum.T_EPM_BALANCE.getId());
    }

    /**
     * 数据模型的服务：预置模型的数据在其表单的路由上，其他模型在模型所在的路由上
     */
    public static EPDMDBCommonService get(Long dataModelId) {
        // The link check comes first, so a preset model linked to ClickHouse still gets the
        // ClickHouse service.
        String link = EPDMConstant.getDatabaseLink(dataModelId);
        if (link != null && EPDMConstant.isClickHouse(link)) {
            return new EPDMDBClickHouseService(EPDMConstant.getClickHouseDs(link));
        }
        DataModelPresetEnum preset = DataModelPresetEnum.getDataModelPreset(dataModelId);
        if (preset != null) {
            return new EPDMDBService(MetadataUtil.getDBRouteByMeta(preset.getFormId()).getRouteKey());
        }
        return new EPDMDBService(EPDMConstant.getDBRoute(dataModelId).getRouteKey());
    }

    /**
     * 按给定数据源取服务（导入时按导入目标库）
     */
    public static EPDMDBCommonService getByDs(Long dataModelId, AbsDataSource ds) {
        // Without a usable route the choice goes to get, which decides from the model id alone.
        if (ds == null || ds.dbRoute() == null) {
            return get(dataModelId);
        }
        String routeKey = ds.dbRoute().getRouteKey();
        if (EpbsDataSourceFactory.isClickhouse(routeKey)) {
            return new EPDMDBClickHouseService(ds);
        }
        return new EPDMDBService(routeKey);
    }

    public static boolean isClickHouse(EPDMDBCommonService service) {
        return service instanceof EPDMDBClickHouseService;
    }
}
