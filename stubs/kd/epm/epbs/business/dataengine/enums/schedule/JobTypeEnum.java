// Stand-in for the EPBS data engine's job kinds.
package kd.epm.epbs.business.dataengine.enums.schedule;

public enum JobTypeEnum {
    QUERY, SINGLE
}
