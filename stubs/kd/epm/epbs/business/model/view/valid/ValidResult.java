// Stand-in for the EPBS validation result: whether everything passed and the messages by key (e.g. Excel row number).
package kd.epm.epbs.business.model.view.valid;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValidResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean ok = true;
    private final Map<String, T> validResultMap = new LinkedHashMap<>();

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public Map<String, T> getValidResultMap() {
        return validResultMap;
    }
}
