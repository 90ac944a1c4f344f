// Stand-in for the EPBS data engine's job output kinds: rows handed back (DATASET), rows inserted into a table (BALANCE), rows kept in the task's memory (MEM).
package kd.epm.epbs.business.dataengine.enums.schedule;

public enum OutputTypeEnum {
    DATASET, BALANCE, MEM
}
