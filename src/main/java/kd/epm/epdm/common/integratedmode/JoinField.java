/*
 * Plain pair of field identifiers for one join condition; field1 belongs to the left node, field2
 * to the right node, and neither is validated here.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;

/**
 * 关联条件：左节点字段 = 右节点字段
 */
public class JoinField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field1;
    private String field2;

    public String getField1() {
        return field1;
    }

    public void setField1(String field1) {
        this.field1 = field1;
    }

    public String getField2() {
        return field2;
    }

    public void setField2(String field2) {
        this.field2 = field2;
    }
}
