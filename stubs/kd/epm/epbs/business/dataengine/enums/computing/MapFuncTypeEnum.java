// Stand-in for the EPBS data engine's map functions: balance computation, check balance/convert, column expressions and the multidimensional stream.
package kd.epm.epbs.business.dataengine.enums.computing;

public enum MapFuncTypeEnum {
    BALANCE, CHECK_BALANCE, CHECK_CONVERT, COLASMD, MDD_STREAM
}
