// Stand-in for the Cosmic platform's CloseCallBack: the plugin class and action id called back when a shown form closes.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.className = plugin == null ? null
                : plugin instanceof String ? (String) plugin : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
