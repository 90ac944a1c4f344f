/*
 * Value-conversion rule that holds a script and its title, written to JSON as script and
 * script_title.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 值转换规则：脚本
 */
public class ScriptRule extends ValueConvertRule {

    private static final long serialVersionUID = 1L;

    @JsonProperty("script_title")
    private String scriptTitle;
    private String script;

    public ScriptRule(CatalogEnum catalog) {
        super(catalog);
    }

    public String getScriptTitle() {
        return scriptTitle;
    }

    public void setScriptTitle(String scriptTitle) {
        this.scriptTitle = scriptTitle;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

}
