/*
 * Carries the per-organization state of one balance computation: identity, period codes,
 * where-clause strings for vouchers and balances, batch number, storage flags, timings, and log
 * and task ids. initLog serializes the whole bean into the log's submitinfo and copies its org id,
 * number, batch number and biztype into columns, and updateLog can rewrite submitinfo from an
 * updated bean. BalanceComputeServiceFactory.getByOrg reads saveAs to choose a service. getPeriods
 * is the only method with logic; everything else is a plain getter or setter.
 */
package kd.epm.epdm.business.balance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.StringUtils;

public class BalanceComputeOrgBean implements Serializable {

    private static final long serialVersionUID = 8203095455929924586L;

    private Long orgId;

    private String orgNumber;

    /**
     * Picks the branch taken by getPeriods.
     */
    private boolean isInitPeriod ;

    /**
     * Used by getPeriods only when isInitPeriod is false, and skipped there when empty.
     */
    private String lastYearLastClosed;

    private String preClosed;

    private String voucherWhere = null;

    private String balanceWhere = null;
    private String balanceWhereCurPeriod = null;

    /**
     * Written to the log's batchno column by initLog and matched by queryLogs(period, entity,
     * batchno).
     */
    private Long batchno; // 批次号

    private String basecurrency;

    private boolean yearFirstPeriod;
    private String period;
    // 上一期
    private String periodSrc;

    private List<String> balanceDims;

    private String delBalanceWhere=null;
    private long delBalanceTime;

    /**
     * Copied into the log's biztype column by initLog.
     */
    private String biztype; // 方案类型
    private String balanceTableName; // 余额表名称

    /**
     * Defaults to true, like the same flag on BalanceComputeContext.
     */
    private boolean deleteData=true;

    private String link;

    /**
     * 按科目汇总余额耗时
     */
    private long sumBalanceTimeByAccount;

    private long accountTableId;

    private boolean isClickHouse;

    // 是否自有化部署clickhouse
    private boolean isSelfCk;

    /**
     * When true, BalanceComputeServiceFactory.getByOrg returns SaveAsBalanceComputeService.
     */
    private boolean saveAs;

    private long saveAsTime;

    private String taskId;

    private Long logId; // 当前任务的日志ID

    private Long dbeTaskId; // 数据集成任务ID

    // 自定义参数
    private Map<String,Object> customParams;

    /**
     * Leaves every field at its default: objects null, isInitPeriod false, deleteData true.
     */
    public BalanceComputeOrgBean() {
    }

    public BalanceComputeOrgBean(Long orgId, String orgNumber, boolean isInitPeriod) {
        this.orgId = orgId;
        this.orgNumber = orgNumber;
        this.isInitPeriod = isInitPeriod;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isInitPeriod() {
        return isInitPeriod;
    }

    public void setInitPeriod(boolean initPeriod) {
        isInitPeriod = initPeriod;
    }

    public String getLastYearLastClosed() {
        return lastYearLastClosed;
    }

    public void setLastYearLastClosed(String lastYearLastClosed) {
        this.lastYearLastClosed = lastYearLastClosed;
    }

    public String getPreClosed() {
        return preClosed;
    }

    public void setPreClosed(String preClosed) {
        this.preClosed = preClosed;
    }

    public String getVoucherWhere() {
        return voucherWhere;
    }

    public void setVoucherWhere(String voucherWhere) {
        this.voucherWhere = voucherWhere;
    }

    public String getBalanceWhere() {
        return balanceWhere;
    }

    public void setBalanceWhere(String balanceWhere) {
        this.balanceWhere = balanceWhere;
    }

    /**
     * Uses its parameters, not the period and periodSrc fields of the same names. For an initial
     * period it returns just the given period, even if null. Otherwise it keeps, in order,
     * lastYearLastClosed, preClosed and periodSrc, skipping empty ones without removing repeats;
     * e.g. "A", "" and "B" give ["A", "B"].
     */
    public List<String> getPeriods(String period, String periodSrc) {
        List<String> list = new ArrayList<>(4);
        if (isInitPeriod) {
            list.add(period);
        } else {
            if (StringUtils.isNotEmpty(lastYearLastClosed)) {
                list.add(lastYearLastClosed);
            }
            if (StringUtils.isNotEmpty(preClosed)) {
                list.add(preClosed);
            }
            if (StringUtils.isNotEmpty(periodSrc)) {
                list.add(periodSrc);
            }
        }
        return list;
    }

    public Long getBatchno() {
        return batchno;
    }

    public void setBatchno(Long batchno) {
        this.batchno = batchno;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getBasecurrency() {
        return basecurrency;
    }

    public void setBasecurrency(String basecurrency) {
        this.basecurrency = basecurrency;
    }

    public String getPeriodSrc() {
        return periodSrc;
    }

    public void setPeriodSrc(String periodSrc) {
        this.periodSrc = periodSrc;
    }

    public List<String> getBalanceDims() {
        return balanceDims;
    }

    public void setBalanceDims(List<String> balanceDims) {
        this.balanceDims = balanceDims;
    }

    public String getDelBalanceWhere() {
        return delBalanceWhere;
    }

    public void setDelBalanceWhere(String delBalanceWhere) {
        this.delBalanceWhere = delBalanceWhere;
    }

    public long getDelBalanceTime() {
        return delBalanceTime;
    }

    public void setDelBalanceTime(long delBalanceTime) {
        this.delBalanceTime = delBalanceTime;
    }

    public String getBiztype() {
        return biztype;
    }

    public void setBiztype(String biztype) {
        this.biztype = biztype;
    }

    public String getBalanceTableName() {
        return balanceTableName;
    }

    public void setBalanceTableName(String balanceTableName) {
        this.balanceTableName = balanceTableName;
    }

    public boolean isDeleteData() {
        return deleteData;
    }

    public void setDeleteData(boolean deleteData) {
        this.deleteData = deleteData;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public long getSumBalanceTimeByAccount() {
        return sumBalanceTimeByAccount;
    }

    public void setSumBalanceTimeByAccount(long sumBalanceTimeByAccount) {
        this.sumBalanceTimeByAccount = sumBalanceTimeByAccount;
    }

    public boolean isClickHouse() {
        return isClickHouse;
    }

    public void setClickHouse(boolean clickHouse) {
        isClickHouse = clickHouse;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public boolean isSaveAs() {
        return saveAs;
    }

    public void setSaveAs(boolean saveAs) {
        this.saveAs = saveAs;
    }

    public long getSaveAsTime() {
        return saveAsTime;
    }

    public void setSaveAsTime(long saveAsTime) {
        this.saveAsTime = saveAsTime;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public boolean isYearFirstPeriod() {
        return yearFirstPeriod;
    }

    public void setYearFirstPeriod(boolean yearFirstPeriod) {
        this.yearFirstPeriod = yearFirstPeriod;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isSelfCk() {
        return isSelfCk;
    }

    public void setSelfCk(boolean selfCk) {
        isSelfCk = selfCk;
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public Long getDbeTaskId() {
        return dbeTaskId;
    }

    public void setDbeTaskId(Long dbeTaskId) {
        this.dbeTaskId = dbeTaskId;
    }

    /**
     * May return null, unlike BalanceComputeContext.getCustomParams, which creates its map on
     * demand.
     */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public String getBalanceWhereCurPeriod() {
        return balanceWhereCurPeriod;
    }

    public void setBalanceWhereCurPeriod(String balanceWhereCurPeriod) {
        this.balanceWhereCurPeriod = balanceWhereCurPeriod;
    }
}
