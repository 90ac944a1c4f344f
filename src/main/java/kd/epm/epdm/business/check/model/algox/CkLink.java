/*
 * Resolves a scene's data link and database route once, in the constructor, through
 * CheckSceneServiceHelper.loadSceneRoute, and works out whether queries go to ClickHouse.
 * clickHouse becomes true when the link is non-empty and recognized as ClickHouse, or when the
 * route itself is a ClickHouse data source. selfCk records only the second case.
 */
package kd.epm.epdm.business.check.model.algox;

import java.io.Serializable;

import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 情景的数据链接：链接编码、数据库路由，以及是否为 ClickHouse 库
 */
public class CkLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private String link;
    private String dbroute;
    private boolean clickHouse;
    // 数据仓库本身即为 ClickHouse
    private boolean selfCk;

    public CkLink(long sceneId) {
        SceneRouteBean route = CheckSceneServiceHelper.loadSceneRoute(sceneId);
        this.dbroute = route.getDbRoute();
        this.link = route.getLink();
        // An empty link short-circuits to false before EPDMConstant.isClickHouse is called.
        this.clickHouse = StringUtils.isNotEmpty(link) && EPDMConstant.isClickHouse(link);
        this.selfCk = StringUtils.isNotEmpty(dbroute) && EpbsDataSourceFactory.isClickhouse(dbroute);
        // A ClickHouse route forces clickHouse to true even when the link is empty or not
        // ClickHouse. So selfCk implies clickHouse, but not the reverse.
        if (selfCk) {
            this.clickHouse = true;
        }
    }

    public String getLink() {
        return link;
    }

    public String getDbroute() {
        return dbroute;
    }

    public boolean isClickHouse() {
        return clickHouse;
    }

    public boolean isSelfCk() {
        return selfCk;
    }
}
