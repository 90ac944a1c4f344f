// Stand-in for the EPM base module's EpdmBizDefinedTablesEnum: the fields of the log of DDL run on business tables.
package kd.epm.epbs.common.enums.form.dbe;

import kd.epm.epbs.common.enums.form.IFormFieldEnum;

public enum EpdmBizDefinedTablesEnum implements IFormFieldEnum {
    table, sql, biz, remark;

    public static String getFormId() {
        return "epdm_bizdefinedtables";
    }
}
