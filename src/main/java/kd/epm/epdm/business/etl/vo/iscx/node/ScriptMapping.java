/*
 * Script node holding a script, its title and a timeout. The fields are protected so that
 * ScriptMappingX and ScriptLoad reuse them.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class ScriptMapping extends DataBase {

    /**
     * Held as an int, so an unset timeout serializes as 0.
     */
    protected int timeout;
    @JsonProperty("script_title")
    protected String scriptTitle;
    protected String script;

    public ScriptMapping(CatalogEnum catalog) {
        super(catalog);
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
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
