// Stand-in for the EPM base module's EpdmDbeLogEnum: the common fields of EPDM operation log entries.
package kd.epm.epbs.common.enums.form.dbe;

import kd.epm.epbs.common.enums.form.IFormFieldEnum;

public enum EpdmDbeLogEnum implements IFormFieldEnum {
    username, opname, opdesc, opdate
}
