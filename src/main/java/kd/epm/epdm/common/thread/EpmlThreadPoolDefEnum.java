/*
 * Declares this application's thread pools, one constant per kind of job, each reporting its core
 * thread count through getCoreSize.
 */
package kd.epm.epdm.common.thread;

import kd.epm.epbs.common.thread.define.IThreadPoolDef;

/**
 * 本应用的线程池
 */
public enum EpmlThreadPoolDefEnum implements IThreadPoolDef {
    /** 余额计算 */
    EPML_BC(4),
    /** 对账 */
    EPML_CHECK(4),
    /** 对账公共任务 */
    EPML_CHECK_COMMON(4),
    /** 对账报表导出 */
    EPML_CHECK_EXPORT(2),
    /** 抵销 */
    EPML_ELIM(4);

    private final int coreSize;

    EpmlThreadPoolDefEnum(int coreSize) {
        this.coreSize = coreSize;
    }

    public int getCoreSize() {
        return coreSize;
    }
}
