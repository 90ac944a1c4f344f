// Stand-in for the EPM base module's EPDMConstant: EPDM's database routes and data links (isc_database_link) and the lookups of a data model's route and link, including whether a link is a ClickHouse link.
package kd.epm.epbs.common.constant.epdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;

public class EPDMConstant {

    /** Route of EPDM's own tables. */
    public static final String EPDM_ROUTE_KEY = "epm.epdm";
    /** Route of the data warehouse tables (ClickHouse when configured). */
    public static final String DW_ROUTE_KEY = "epdm_dw";
    /** The data link EPDM uses when a model names none. */
    public static final String DEFAULT_LINK = "epdm_epml";

    public static final DBRoute ISCB_ROUTE = DBRoute.of("iscb");
    public static final DBRoute EIP_DB_ROUTE = DBRoute.of("eip");
    /** The catalog of data models created by ETL tasks. */
    public static final Long ETL_CATALOG_ID = 7686577343970153157L;

    private static final String LINK_ENTITY = "isc_database_link";

    private EPDMConstant() {
    }

    public static DBRoute getDBRoute() {
        return DBRoute.of(EPDM_ROUTE_KEY);
    }

    /** The route of a data model: the part after "@" in its number ("table@route"), else EPDM's route. */
    public static DBRoute getDBRoute(Long dataModelId) {
        DynamicObject dm = dataModelId == null ? null
                : QueryServiceHelper.queryOne("epdm_dm", "number", new QFilter[]{new QFilter("id", "=", dataModelId)});
        String number = dm == null ? "" : dm.getString("number");
        int at = number.indexOf('@');
        return at >= 0 && at < number.length() - 1 ? DBRoute.of(number.substring(at + 1)) : getDBRoute();
    }

    public static String getDWRoute() {
        return DW_ROUTE_KEY;
    }

    /** A model number moved to the data warehouse route: "table" or "table@epdm" becomes "table@epdm_dw". */
    public static String replaceEpdmToDw(String number) {
        if (number == null) {
            return null;
        }
        int at = number.indexOf('@');
        String table = at >= 0 ? number.substring(0, at) : number;
        return table + "@" + DW_ROUTE_KEY;
    }

    /** The data link number of a data model (a field-definition model is followed to its main model); null when none. */
    public static String getDatabaseLink(Long dataModelId) {
        if (dataModelId == null || dataModelId == 0L) {
            return null;
        }
        Long mainId = dataModelId;
        DynamicObject preset = QueryServiceHelper.queryOne("epdm_dm_preset", "mainmodel",
                new QFilter[]{new QFilter("datamodel", "=", dataModelId)});
        if (preset != null && preset.getLong("mainmodel") != 0L) {
            mainId = preset.getLong("mainmodel");
        }
        DynamicObject dm = QueryServiceHelper.queryOne("epdm_dm", "databaselink",
                new QFilter[]{new QFilter("id", "=", mainId)});
        String link = dm == null ? "" : dm.getString("databaselink");
        return link.isEmpty() ? null : link;
    }

    /**
     * The data link with this number (EPDM's default link when empty); null when there is none.
     * With checkState a disabled link is refused.
     */
    public static DynamicObject getLink(String number, boolean checkState, boolean loadFull) {
        String linkNumber = number == null || number.trim().isEmpty() ? DEFAULT_LINK : number.trim();
        QFilter[] filters = {new QFilter("number", "=", linkNumber)};
        DynamicObject link = loadFull ? BusinessDataServiceHelper.loadSingle(LINK_ENTITY, filters)
                : QueryServiceHelper.queryOne(LINK_ENTITY, "id,number,name,database_type,server_ip,enable", filters);
        if (checkState) {
            checkState(link);
        }
        return link;
    }

    /** The link to the platform's own database (database_type "self"). */
    public static DynamicObject getSelfLink(boolean checkState) {
        DynamicObject link = BusinessDataServiceHelper.loadSingle(LINK_ENTITY,
                new QFilter[]{new QFilter("database_type", "=", DBTypeEnum.SELF.getValue())});
        if (checkState) {
            checkState(link);
        }
        return link;
    }

    /** Refuses a missing or disabled link. */
    public static void checkLink(DynamicObject cfg) {
        if (cfg == null) {
            throw new KDBizException("数据链接无效。");
        }
        checkState(cfg);
    }

    private static void checkState(DynamicObject link) {
        if (link != null && link.containsProperty("enable") && link.get("enable") != null && !link.getBoolean("enable")) {
            throw new KDBizException(String.format("数据链接“%s”已禁用。", link.getString("number")));
        }
    }

    public static boolean isClickHouse(String linkNumber) {
        if (linkNumber == null || linkNumber.trim().isEmpty()) {
            return false;
        }
        return isClickHouse(getLink(linkNumber, false, false));
    }

    public static boolean isClickHouse(DynamicObject link) {
        return link != null && DBTypeEnum.getBy(link.getString("database_type")) == DBTypeEnum.KD_CLICKHOUSE;
    }

    /** Whether a preset data model is kept in ClickHouse: a ClickHouse-capable preset whose link is a ClickHouse link. */
    public static boolean isClickHouseByPreset(Long dataModelId) {
        DataModelPresetEnum preset = DataModelPresetEnum.getDataModelPreset(dataModelId);
        return preset != null && preset.isClickhouse() && isClickHouse(getDatabaseLink(dataModelId));
    }

    /** Whether a ClickHouse data warehouse link is configured. */
    public static boolean enableClickHouse() {
        return isClickHouse(DW_ROUTE_KEY);
    }

    /** The data source of a ClickHouse link; refused when the link is missing. */
    public static AbsDataSource getClickHouseDs(String linkNumber) {
        DynamicObject link = getLink(linkNumber, false, true);
        if (link == null) {
            throw new KDBizException(String.format("数据链接“%s”不存在。", linkNumber));
        }
        return DbQueryUtils.getDataSource(link, EPDM_ROUTE_KEY);
    }
}
