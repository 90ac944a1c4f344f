/*
 * Serializable holder for one end of a data-flow connection. number marks the end as src or tar,
 * ref holds the connection configuration id, and type holds the connection type; the class has
 * only accessors.
 */
package kd.epm.epdm.business.etl.vo.iscx;

import java.io.Serializable;

/**
 * 数据流的连接器：源(src)或目标(tar)的数据库连接
 */
public class ConnectorItem implements Serializable {

    private static final long serialVersionUID = 1L;

    // src / tar
    private String number;
    private String name;
    // 连接配置id
    private String ref;
    // 连接类型
    private String type;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
