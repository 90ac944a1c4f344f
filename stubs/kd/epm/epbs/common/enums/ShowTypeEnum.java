// Stand-in for the EPM base module's ShowTypeEnum: how a member is displayed in a tree (number, name, or both).
package kd.epm.epbs.common.enums;

public enum ShowTypeEnum {
    NUMBER,
    NAME,
    NUMNAME
}
