// Stand-in for the EPBS plugin callback event sent to a custom (Vue) control: an event type and its data.
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;

public class PluginCallbackEvent<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private T data;

    public PluginCallbackEvent() {
    }

    public PluginCallbackEvent(String type, T data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
