/*
 * Serializable bean describing one calculated field: its id, number, display name, result data
 * type and formula script, each held as plain text with no checks.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;

/**
 * 计算字段：编码、名称、结果类型及计算公式
 */
public class CalcField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    /**
     * Result type is kept as free text.
     */
    private String dataType;
    /**
     * Formula text is stored as given; this bean neither parses nor checks it.
     */
    private String script;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
