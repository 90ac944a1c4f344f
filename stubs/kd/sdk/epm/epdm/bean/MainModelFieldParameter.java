// Stand-in for the EPM SDK's MainModelFieldParameter: the parameters (model, cols, compatible) of a field-details request.
package kd.sdk.epm.epdm.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MainModelFieldParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> params;

    public MainModelFieldParameter() {
        this(new HashMap<>(4));
    }

    public MainModelFieldParameter(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
