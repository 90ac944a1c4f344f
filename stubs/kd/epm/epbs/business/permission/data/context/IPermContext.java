// Stand-in for the EPBS permission context: who asks (administrator or not), on which model and business entity, for which access.
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public interface IPermContext {

    boolean isAdmin();

    AuthSetBeanCache getAuthSetCache();

    Long getModelId();

    String getBizNum();

    DataPermTypeEnum getDataPermType();

    Object getCustomParam();
}
