/*
 * Base task node that tracks a run status. Each subclass reports its own progress count.
 */
package kd.epm.epdm.business.check.model.orgstruct;

public abstract class OrgOrientGraphTaskNode {

    /**
     * Volatile, so status writes from one thread are seen by threads polling it.
     */
    private volatile byte calStatus = 0;// 0 初始 1执行中 99 完成

    public void startCal() {
        this.calStatus = 1;
    }

    public boolean isStartCal() {
        return this.calStatus == 1;
    }

    public boolean isCalFinish() {
        return this.calStatus == 99;
    }

    public void calFinish() {
        this.calStatus = 99;
    }

    public abstract int getProcess();
}
