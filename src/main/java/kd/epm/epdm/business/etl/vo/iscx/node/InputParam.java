/*
 * Groups a data flow's Param list under a Base object; the list is written under the plain key
 * fields and is null until set.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.Base;
import kd.epm.epdm.business.etl.vo.iscx.field.Param;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 数据流的输入参数定义
 */
public class InputParam extends Base {

    private static final long serialVersionUID = 1L;

    private List<Param> fields;

    public InputParam(CatalogEnum catalog) {
        super(catalog);
    }

    public List<Param> getFields() {
        return fields;
    }

    public void setFields(List<Param> fields) {
        this.fields = fields;
    }

}
