// Stand-in for the EPBS data engine's transfer (step) kinds.
package kd.epm.epbs.business.dataengine.enums.schedule;

public enum TransferTypeEnum {
    MAP, FLATMAP, FILTER, REDUCE, JOIN
}
