// Stand-in for the Cosmic platform's form ComboItem: one option (caption, value, visibility) of a combo box.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private String imageKey;
    private LocaleString caption;
    private String value;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) {
        this.imageKey = imageKey;
        this.caption = caption;
        this.value = value;
        this.itemVisible = itemVisible;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }
}
