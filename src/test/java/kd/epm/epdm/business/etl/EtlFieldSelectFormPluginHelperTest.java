/*
 * Drives the field picker of an ETL task form. Preset fields of the voucher data model are saved
 * first. showFieldSelectorForm then opens the picker for one mapping row, getFieldsByDataModel
 * builds the candidate rows, and fillData writes them into the picker's entry grid. The selected
 * list handed to the picker, and so every later step, depends on the mapping entry already holding
 * a source column.
 */
package kd.epm.epdm.business.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.HostTest;

class EtlFieldSelectFormPluginHelperTest extends HostTest {

    @Test
    @SuppressWarnings("unchecked")
    void pickerOffersTheModelFieldTreeWithoutChosenAndSystemFields() {
        long voucher = DataModelPresetEnum.T_EPM_VOUCHER.getId();
        // fid is flagged primary, and entries (pid 0, type ENTRIES) becomes the parent of
        // entries.fqty through pid 14.
        save("epdm_dm_preset", "id", 11L, "pid", 0L, "mainmodel", voucher, "field", "fid", "datatype", "long", "content", "ID", "isprimary", true);
        save("epdm_dm_preset", "id", 12L, "pid", 0L, "mainmodel", voucher, "field", "faccount", "datatype", "varchar", "content", "科目");
        save("epdm_dm_preset", "id", 13L, "pid", 0L, "mainmodel", voucher, "field", "fdebit", "datatype", "decimal", "content", "借方");
        save("epdm_dm_preset", "id", 14L, "pid", 0L, "mainmodel", voucher, "field", "entries", "datatype", "ENTRIES", "content", "分录");
        save("epdm_dm_preset", "id", 15L, "pid", 14L, "mainmodel", voucher, "field", "entries.fqty", "datatype", "int", "content", "数量");

        FormDataModel model = new FormDataModel("epdm_etl_task");
        model.setValue("datamodesrc", voucher);
        // Marks fdebit as already mapped, so it lands in the selected list and is left out of the
        // offered rows.
        model.getEntryEntity("mapping_entries").addNew().set("src_column", "fdebit");
        FormView view = new FormView(new FormShowParameter(), model);
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);

        // The strings name the data model field, the column field and the mapping entry; 3 ends up
        // as $row in the custom data, and fnote is an extra preselected field.
        EtlFieldSelectFormPluginHelper.showFieldSelectorForm(plugin, model, "datamodesrc", "src_column",
                "mapping_entries", null, null, 3, List.of("fnote"));

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epdm_etl_field_select", shown.getFormId());
        Map<String, Object> p = shown.getCustomParams();
        assertEquals(3, ((Map<String, Object>) p.get("customData")).get("$row"));
        List<String> selected = (List<String>) p.get("selectList");
        // The extra field fnote comes first, followed by the columns already present in the
        // mapping entry.
        assertEquals(List.of("fnote", "fdebit"), selected);

        List<Map<String, Object>> rows = EtlFieldSelectFormPluginHelper.getFieldsByDataModel((Long) p.get("resourceId"), selected, null);
        // fnote and fdebit are not offered because they are selected, and the primary field fid is
        // not offered either.
        assertEquals(List.of("faccount", "entries", "entries.fqty"),
                rows.stream().map(r -> r.get("fullnumber")).collect(Collectors.toList()));
        // fillData is given a grid with one blank row per candidate, and the assertions read the
        // rows back by index.
        DynamicObjectCollection entry = new FormDataModel("epdm_etl_field_select").getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            entry.addNew();
        }
        EtlFieldSelectFormPluginHelper.fillData(rows, entry);
        DynamicObject child = entry.get(2);
        // The child row keeps only the part after the dot as its field, points at its parent's id
        // 14 and is a leaf, while the ENTRIES row is not.
        assertEquals("fqty", child.getString("field"));
        assertEquals(14L, child.getLong("pid"));
        assertEquals(true, child.get("is_leaf"));
        assertEquals(false, entry.get(1).get("is_leaf"));
    }
}
