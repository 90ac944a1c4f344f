/*
 * Produces a column-adding callback bound to one alias map and one column list. Each call looks up
 * the preset's field upper-cased; when the field maps to a list property, the callback inserts a
 * dynamic text column captioned with the preset's content at a clamped position.
 */
package kd.epm.epdm.common.util;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ObjIntConsumer;

import kd.bos.list.IListColumn;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;

/**
 * 按用户预置字段给列表加列
 */
public class ListColumnEditUtil {

    private ListColumnEditUtil() {
    }

    /**
     * 返回加列动作：(预置字段, 位置) -> 在位置上插入该字段的文本列。
     * aliasFieldMap 为 字段名（大写） -> 列表属性名；没有对应属性的预置字段不加
     */
    public static ObjIntConsumer<EPDMDataModelPreset> addListColumnFunc(Map<String, String> aliasFieldMap, List<IListColumn> listColumns) {
        return (preset, index) -> {
            if (preset == null || preset.getField() == null) {
                return;
            }
            // The map is looked up with the field upper-cased in the root locale; a preset whose
            // field has no mapping adds nothing.
            String fieldKey = aliasFieldMap.get(preset.getField().toUpperCase(Locale.ROOT));
            if (fieldKey == null) {
                return;
            }
            IListColumn column = BillListUtil.createDynamicTextListColumn(fieldKey, preset.getContent());
            // Positions outside the list are clamped: a negative index inserts first and an index
            // past the end appends.
            int at = Math.max(0, Math.min(index, listColumns.size()));
            listColumns.add(at, column);
        };
    }
}
