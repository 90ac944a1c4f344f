/*
 * Script-driven extract node carrying a script and its title, input parameters, web API
 * dependencies, an output result map and a timestamp field, all under snake_case JSON keys. When
 * it is built with CatalogEnum.ScriptQuery, NodeUtil.setDataBase sets both its input and its
 * output to "0".
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import kd.epm.epdm.business.etl.vo.iscx.field.WebapiDepends;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class ScriptQuery extends DataBase {
    /**
     * The parameter and result maps hold untyped values, which are passed through as given.
     */
    @JsonProperty("input_param")
    private Map<String, Object> inputParam;
    @JsonProperty("web_api_depends")
    private List<WebapiDepends> webapiDepends;
    @JsonProperty("output_result")
    private Map<String, Object> outputResult;
    @JsonProperty("script_title")
    private String scriptTitle;
    @JsonProperty("script")
    private String script;
    @JsonProperty("ts_field")
    private String tsField;

    public ScriptQuery(CatalogEnum catalog) {
        super(catalog);
    }

    public Map<String, Object> getInputParam() {
        return inputParam;
    }

    public void setInputParam(Map<String, Object> inputParam) {
        this.inputParam = inputParam;
    }

    public List<WebapiDepends> getWebapiDepends() {
        return webapiDepends;
    }

    public void setWebapiDepends(List<WebapiDepends> webapiDepends) {
        this.webapiDepends = webapiDepends;
    }

    public Map<String, Object> getOutputResult() {
        return outputResult;
    }

    public void setOutputResult(Map<String, Object> outputResult) {
        this.outputResult = outputResult;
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

    public String getTsField() {
        return tsField;
    }

    public void setTsField(String tsField) {
        this.tsField = tsField;
    }
}
