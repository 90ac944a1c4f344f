// Stand-in for the EPBS data engine's function parameter reference kinds: a row field (ROWX), a constant (CONST) or an environment value (ENV).
package kd.epm.epbs.business.dataengine.enums.computing;

public enum FuncParamRefEnum {
    ROWX, CONST, ENV
}
