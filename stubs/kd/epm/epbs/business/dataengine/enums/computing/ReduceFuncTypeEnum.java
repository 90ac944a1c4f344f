// Stand-in for the EPBS data engine's reduce (group by) functions.
package kd.epm.epbs.business.dataengine.enums.computing;

public enum ReduceFuncTypeEnum {
    SUM, SYSSUM, MAX, MIN, STRMAX, STRMIN, COUNT, R2C
}
