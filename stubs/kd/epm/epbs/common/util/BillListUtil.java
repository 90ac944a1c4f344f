// Stand-in for the EPBS base module's BillListUtil: builds list columns for dynamic (non-metadata) fields.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.ListColumn;

public final class BillListUtil {

    private BillListUtil() {
    }

    /** A visible text column for the field key with the caption. */
    public static ListColumn createDynamicTextListColumn(String fieldKey, String caption) {
        ListColumn column = new ListColumn();
        column.setKey(fieldKey);
        column.setFieldName(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setCaption(new LocaleString(caption == null ? fieldKey : caption));
        column.setWidth(new LocaleString("120px"));
        column.setVisible(11);
        return column;
    }
}
