// Stand-in for the EPBS data integration check list: the checks a target app runs on matched data before it is written.
package kd.epm.epbs.business.di.spi;

public enum CheckListEnum {
    OrgWritePermission, PeriodOpen, MergeECFlowstatus, EntVersion, ConInput, Conversion, DataLock
}
