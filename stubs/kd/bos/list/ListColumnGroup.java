// Stand-in for the Cosmic platform's ListColumnGroup: a titled group of list columns.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

public class ListColumnGroup extends Container {

    private LocaleString name;

    public void setName(LocaleString name) {
        this.name = name;
    }
}
