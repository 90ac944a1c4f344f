// Stand-in for the Cosmic platform's metadata Operation: an operation (key, type, name, parameter) of a form design.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

public class Operation {

    private String id;
    private String key;
    private String operationType;
    private LocaleString name;
    private boolean logEnable;
    private Object parameter;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }
}
