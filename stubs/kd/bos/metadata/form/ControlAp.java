// Stand-in for the Cosmic platform's ControlAp: the design (appearance) of one control of a form.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp<T> {

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private String visible;
    private int lockStyle;
    private int grow = 1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** Where the control is visible, e.g. "default"; empty means hidden. */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setLockStyle(int lockStyle) {
        this.lockStyle = lockStyle;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }
}
