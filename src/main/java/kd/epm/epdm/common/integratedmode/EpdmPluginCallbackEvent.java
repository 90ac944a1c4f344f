/*
 * Callback event for the design page that adds the originating request's primary key to the event
 * name and data kept by the parent class.
 */
package kd.epm.epdm.common.integratedmode;

import kd.epm.epbs.business.rules.models.PluginCallbackEvent;

/**
 * 发给设计页的回调事件，带上请求的主键以便前端对应请求
 */
public class EpdmPluginCallbackEvent<T> extends PluginCallbackEvent<T> {

    private static final long serialVersionUID = 1L;

    private String primaryKey;

    public EpdmPluginCallbackEvent(String eventName, T data, String primaryKey) {
        super(eventName, data);
        this.primaryKey = primaryKey;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }
}
