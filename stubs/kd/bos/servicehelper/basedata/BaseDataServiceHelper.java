// Stand-in for the Cosmic platform's BaseDataServiceHelper: the filter of basedata an org may use.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** The stand-in host shares all basedata among its orgs (no control strategy): the filter passes all data. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("1 = 1");
    }
}
