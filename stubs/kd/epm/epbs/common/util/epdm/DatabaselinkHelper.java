// Stand-in for the EPBS base module's DatabaselinkHelper: reads the API connection data of a database link (isc_database_link).
package kd.epm.epbs.common.util.epdm;

import kd.bos.dataentity.entity.DynamicObject;

public final class DatabaselinkHelper {

    private DatabaselinkHelper() {
    }

    /**
     * Connection data of the link: server_ip (service url), account_id, user, app_id, app_secret.
     * Null when there is no link or it has no service url.
     */
    public static DatabaselinkInfo getDatabaselinkInfoByAPI(DynamicObject dbLink) {
        if (dbLink == null) {
            return null;
        }
        String url = value(dbLink, "server_ip");
        if (url == null || url.isEmpty()) {
            return null;
        }
        DatabaselinkInfo info = new DatabaselinkInfo();
        info.setContextUrl(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
        info.setAccountId(value(dbLink, "account_id"));
        info.setUser(value(dbLink, "user"));
        info.setAppId(value(dbLink, "app_id"));
        info.setAppSecret(value(dbLink, "app_secret"));
        return info;
    }

    private static String value(DynamicObject dy, String property) {
        if (!dy.getDynamicObjectType().getProperties().containsKey(property)) {
            return null;
        }
        Object v = dy.get(property);
        return v == null ? null : v.toString();
    }
}
