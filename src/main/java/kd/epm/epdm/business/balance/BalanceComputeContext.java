/*
 * Holds the inputs of one balance computation run: batch number (progress), period type, current
 * and previous periods, organization id-to-number map, filter rows with their entity key, and a
 * period-check flag, all fixed by the constructor. Plan, task id, balance dimensions, table name,
 * custom parameters, delete flag and account table id are filled in afterwards through setters.
 * BalanceComputeServiceFactory reads the plan's "saveas" flag from this object to pick a service,
 * and getConvert rewrites selfOrg, deleteData and customParams in place before handing it on.
 */
package kd.epm.epdm.business.balance;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epdm.business.vo.FilterEntityKey;

public class BalanceComputeContext implements Serializable {

    private static final long serialVersionUID = 6707081626442034263L;

    private String taskId;
    /**
     * Read by BalanceComputeServiceFactory.get(context); when null, the plain
     * BalanceComputeService is chosen.
     */
    private DynamicObject plan; // 方案

    private Long progress; // 批次号

    //获取期间类型
    private DynamicObject periodtype;
    // 获取当前期间
    private DynamicObject period;
    //获取上期期间.上一期
    private DynamicObject periodSrc;

    private Map<Long,String> orgIdNumbers;

    private DynamicObjectCollection filters;
    private FilterEntityKey filtersEntityKey;

    private boolean checkPeriod;

    // 取数是否基于本组织
    private boolean selfOrg = true;

    private List<String> fieldsBalanceDims;

    private String balanceTableName; // 余额表名称

    private Map<String,Object> customParams; // 自定义参数

    /**
     * Defaults to true, so data is deleted unless a caller clears the flag.
     */
    private boolean deleteData=true;

    private long accountTableId;

    /**
     * Stores the given references as they are, so later changes by the caller to the map or
     * collection show through this context; the setter-only fields stay null or default until set.
     */
    public BalanceComputeContext(Long progress,
                                 DynamicObject periodtype, DynamicObject period, DynamicObject periodSrc, Map<Long,String> orgIdNumbers,
                                 DynamicObjectCollection filters, FilterEntityKey filtersEntityKey,
                                 boolean checkPeriod) {
        this.progress = progress;
        this.periodtype = periodtype;
        this.period = period;
        this.periodSrc = periodSrc;
        this.orgIdNumbers = orgIdNumbers;

        this.filters = filters;
        this.filtersEntityKey = filtersEntityKey;
        this.checkPeriod = checkPeriod;
    }

    public DynamicObject getPeriodtype() {
        return periodtype;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public DynamicObject getPeriodSrc() {
        return periodSrc;
    }

    public Map<Long, String> getOrgIdNumbers() {
        return orgIdNumbers;
    }

    public DynamicObjectCollection getFilters() {
        return filters;
    }

    public FilterEntityKey getFiltersEntityKey() {
        return filtersEntityKey;
    }

    public Long getProgress() {
        return progress;
    }

    public boolean isCheckPeriod() {
        return checkPeriod;
    }

    public void setSelfOrg(boolean selfOrg) {
        this.selfOrg = selfOrg;
    }

    public boolean isSelfOrg() {
        return selfOrg;
    }

    public List<String> getFieldsBalanceDims() {
        return fieldsBalanceDims;
    }

    public void setFieldsBalanceDims(List<String> fieldsBalanceDims) {
        this.fieldsBalanceDims = fieldsBalanceDims;
    }

    public String getBalanceTableName() {
        return balanceTableName;
    }

    public void setBalanceTableName(String balanceTableName) {
        this.balanceTableName = balanceTableName;
    }

    public Map<String, Object> getCustomParams() {
        // Created on first access, so callers can put entries without a null check; after
        // setCustomParams(null) the next call yields a fresh empty map and earlier entries are
        // gone.
        if (customParams == null) {
            customParams = new HashMap<>(16);
        }
        return customParams;
    }

    /**
     * Replaces the whole map rather than merging, as getConvert relies on when it installs its own
     * parameters.
     */
    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public boolean isDeleteData() {
        return deleteData;
    }

    public void setDeleteData(boolean deleteData) {
        this.deleteData = deleteData;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public DynamicObject getPlan() {
        return plan;
    }

    public void setPlan(DynamicObject plan) {
        this.plan = plan;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
