// Stand-in for the Cosmic platform's IListColumn: a column of a list (field, caption, visibility, group).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

public interface IListColumn extends IListColumnConfig {

    String getFieldName();

    LocaleString getCaption();

    void setCaption(LocaleString caption);

    int getUserVisible();

    void setParent(Container parent);

    void setParentViewKey(String parentViewKey);
}
