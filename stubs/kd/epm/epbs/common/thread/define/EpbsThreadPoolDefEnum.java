// Stand-in for the EPBS base module's EpbsThreadPoolDefEnum: the base module's named thread pools.
package kd.epm.epbs.common.thread.define;

public enum EpbsThreadPoolDefEnum implements IThreadPoolDef {
    EPBS_COMMON,
    EPBS_MDDQUERY_POOLS,
    EPBS_ERALOGR
}
