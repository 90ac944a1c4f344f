/*
 * Holds the database routing for one check scene: a db route, a database link and route beans for
 * the voucher, balance, summary report, detail report and elim models. The route-bean getters
 * never return null, substituting MainModelRouteBean.EMPTYROUTE for unset values, and the db route
 * and link fall back to service-provided defaults when empty.
 */
package kd.epm.epdm.business.check.model.scene;

import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckDDLServiceHelper;

public class SceneRouteBean {

    /**
     * 校验方案id
     */
    private long sceneId;

    /**
     * 数据库访问link
     * dblink
     */
    private String link;

    /**
     * 数据库路由
     */
    private String dbRoute;

    /**
     * 凭证模型
     */
    private MainModelRouteBean voucherModelRouteBean;

    /**
     * 报表模型
     */
    private MainModelRouteBean checkSumReportFormRouteBean;

    /**
     * 校验明细报表模型
     */
    private MainModelRouteBean checkDetailReportFormRouteBean;


    /**
     * 余额表模型
     */
    private MainModelRouteBean balanceModelRouteBean;

    private MainModelRouteBean elimRouteBean;

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public MainModelRouteBean getVoucherModelRouteBean() {
        // Returning EMPTYROUTE instead of null lets getLink call getDataModelId without a null
        // check.
        return voucherModelRouteBean == null ? MainModelRouteBean.EMPTYROUTE : voucherModelRouteBean;
    }

    public void setVoucherModelRouteBean(MainModelRouteBean voucherModelRouteBean) {
        this.voucherModelRouteBean = voucherModelRouteBean;
    }

    public MainModelRouteBean getCheckSumReportFormRouteBean() {
        return checkSumReportFormRouteBean == null ? MainModelRouteBean.EMPTYROUTE : checkSumReportFormRouteBean;
    }

    public void setCheckSumReportFormRouteBean(MainModelRouteBean checkSumReportFormRouteBean) {
        this.checkSumReportFormRouteBean = checkSumReportFormRouteBean;
    }

    public MainModelRouteBean getCheckDetailReportFormRouteBean() {
        return checkDetailReportFormRouteBean == null ? MainModelRouteBean.EMPTYROUTE : checkDetailReportFormRouteBean;
    }

    public void setCheckDetailReportFormRouteBean(MainModelRouteBean checkDetailReportFormRouteBean) {
        this.checkDetailReportFormRouteBean = checkDetailReportFormRouteBean;
    }

    public MainModelRouteBean getBalanceModelRouteBean() {
        return balanceModelRouteBean == null ? MainModelRouteBean.EMPTYROUTE : balanceModelRouteBean;
    }

    public void setBalanceModelRouteBean(MainModelRouteBean balanceModelRouteBean) {
        this.balanceModelRouteBean = balanceModelRouteBean;
    }

    public MainModelRouteBean getElimRouteBean() {
        return elimRouteBean == null ? MainModelRouteBean.EMPTYROUTE : elimRouteBean;
    }

    public void setElimRouteBean(MainModelRouteBean elimRouteBean) {
        this.elimRouteBean = elimRouteBean;
    }

    public String getDbRoute() {
        // The default is looked up again on each call while dbRoute stays empty; nothing is
        // cached.
        return StringUtils.isEmpty(dbRoute) ? CheckDDLServiceHelper.getDefaultDBRounte() : dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getLink() {
        // Resolution runs only while link is empty and stores its result, so later calls reuse it;
        // it first derives a link from the voucher model's data model id and otherwise takes the
        // "number" of the default link.
        if (StringUtils.isEmpty(link)) {
            this.link = EPDMConstant.getDatabaseLink(this.getVoucherModelRouteBean().getDataModelId());
            if (StringUtils.isEmpty(this.link)) {
                // If this number is empty too, the field stays empty and the next call repeats the
                // whole lookup.
                this.link = CheckDDLServiceHelper.getDefaultLink().getString("number");
            }
        }
        return link;
    }

    public void setLink(String link) {
        // A non-empty value skips the lookup in getLink; null or empty makes the next getLink
        // resolve again.
        this.link = link;
    }
}
