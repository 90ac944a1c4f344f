/*
 * Round-trips the field import. The handler's own template is filled with rows, written to bytes
 * and read back by importData into the editor's fields entry. The first pass checks the template's
 * drop-down lists and how Chinese labels become stored codes. The second pass feeds invalid rows
 * and expects a per-row error map, with the entries left untouched. The shared context links every
 * handler to the editor through its page id and carries the existing field names used for
 * duplicate checks.
 */
package kd.epm.epdm.business.datamodel.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epdm.business.HostTest;

/** Importing a model's field definitions from the Excel template into the model editor's field entries. */
class DataModelFieldImpHandlerTest extends HostTest {

    /**
     * Writes data rows from sheet row 3 (0-based), leaving the template's first three rows as
     * created. It also records each drop-down's explicit list, keyed by the first column of its
     * first region.
     */
    private static byte[] fill(DataModelFieldImpHandler handler, String[][] rows, Map<Integer, List<String>> dropDowns) throws Exception {
        try (Workbook wb = handler.createTemplate(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.getSheetAt(0);
            for (DataValidation v : sheet.getDataValidations()) {
                dropDowns.put(v.getRegions().getCellRangeAddress(0).getFirstColumn(),
                        Arrays.asList(v.getValidationConstraint().getExplicitListValues()));
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(3 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Empty strings leave the cell absent, which is how blank optional values
                    // reach the importer.
                    if (!rows[r][c].isEmpty()) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void templateRowsFillTheFieldEntriesAndInvalidRowsAreReported() throws Exception {
        // A detached editor. Only its page id is passed on, and the imported rows are read back
        // from its model.
        FormView editor = new FormView(new FormShowParameter(), new FormDataModel("epdm_datamodel_table"));
        DataModelFieldImpContext context = new DataModelFieldImpContext();
        context.setSettingPageId(editor.getPageId());
        Map<Integer, List<String>> dropDowns = new TreeMap<>();
        // columns: field, data type, description, required, primary key, length, field type (label), field label (type), remark
        byte[] file = fill(new DataModelFieldImpHandler(context), new String[][]{
                {"FNumber", "文本", "编码", "是", "是", "50", "维度", "表头", ""},
                {"famount", "小数", "金额", "", "", "18", "", "", "amount"}}, dropDowns);

        ValidResult<String> ok = new DataModelFieldImpHandler(context).importData(new ByteArrayInputStream(file));

        assertTrue(ok.isOk());
        // Column 6 (field type) and column 7 (field label) each offer three choices.
        assertEquals(List.of("维度", "度量", "系统"), dropDowns.get(6));
        assertEquals(List.of("表头", "分录", "其他"), dropDowns.get(7));
        assertEquals(List.of("文本", "长文本", "整数", "长整数", "小数", "日期时间", "布尔"), dropDowns.get(1));
        DynamicObjectCollection fields = editor.getModel().getEntryEntity("fields");
        assertEquals(2, fields.size());
        DynamicObject number = fields.get(0);
        // FNumber is lowercased, 文本 becomes varchar, 是 becomes 1 for both flags, 维度 becomes label
        // 1 and 表头 becomes type Head.
        assertEquals(List.of("fnumber", "varchar", "编码", "1", "1", "50", "1", "Head"), List.of(number.getString("field"),
                number.getString("datatype"), number.getString("content"), number.getString("required"), number.getString("isprimary"),
                number.getString("datalen"), number.getString("label"), number.getString("type")));
        DynamicObject amount = fields.get(1);
        // Blank flags become 0, the decimal's length 18 is not kept, a blank label defaults to 2
        // and a blank type to Other.
        assertEquals(List.of("famount", "decimal", "0", "0", "", "2", "Other", "amount"), List.of(amount.getString("field"),
                amount.getString("datatype"), amount.getString("required"), amount.getString("isprimary"), amount.getString("datalen"),
                amount.getString("label"), amount.getString("type"), amount.getString("isunique")));

        // Marks fname as already present in entry row 1, so importing it again counts as a
        // duplicate.
        context.getOldFieldMap().put("fname", 1);
        byte[] bad = fill(new DataModelFieldImpHandler(context), new String[][]{
                {"fcode", "文本", "代码", "", "", "", "", "", ""},
                {"fname", "文本", "名称", "", "", "20", "", "", ""},
                {"f_sys_primary", "长整数", "主键", "", "", "", "", "", ""},
                {"fqty", "数量", "数量", "", "", "", "", "", ""},
                {"fok", "整数", "好的", "", "", "", "", "", ""}}, new TreeMap<>());

        ValidResult<String> result = new DataModelFieldImpHandler(context).importData(new ByteArrayInputStream(bad));

        assertFalse(result.isOk());
        // Keys are 1-based sheet rows, and data starts at 0-based row 3: fcode is row 4 (varchar
        // without length), fname 5, f_sys_primary 6 and fqty 7 (unknown type). fok in row 8 is
        // valid and reports nothing.
        assertEquals(Map.of("4", "数据类型为“varchar”时，长度不能为空。", "5", "与分录第1行字段名相同fname。",
                "6", "f_sys_primary为系统预留字段。", "7", "数据类型为空或不正确。"), result.getValidResultMap());
        // One failing row keeps the whole batch out, so even the valid fok is not added and the
        // first import's two entries remain.
        assertEquals(2, fields.size());
    }
}
