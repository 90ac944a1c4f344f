/*
 * Drives the function editor's helpers on a view with a field tree and a function tree. Both trees
 * are built from the page parameters and can be narrowed by a search word. Clicking a function and
 * then a field fills the script, the return type and a generated field name.
 */
package kd.epm.epdm.business.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.epm.epdm.business.HostTest;

class QueryDesignerFuncHelperTest extends HostTest {

    @Test
    void treesListFunctionsAndModelFields() {
        FormShowParameter param = new FormShowParameter();
        // Fields arrive as a page parameter; each becomes a node with id "field#type" under a
        // single root.
        param.setCustomParam("fields", JSONArray.parseArray("[{field:'forg',label:'组织',data_type:'varchar'},"
                + "{field:'famount',label:'金额',data_type:'decimal'},{field:'fdate',label:'日期',data_type:'datetime'}]"));
        // COLASMD is listed as union-only, so it does not appear in the function tree.
        param.setCustomParam("onlyforunionmodel", List.of("COLASMD"));
        FormDataModel model = new FormDataModel("epdm_analysis_func");
        FormView view = new FormView(param, model);
        TreeView fields = view.addControl("fieldstreeviewap", new TreeView());
        TreeView funcs = view.addControl("funcstreeviewap", new TreeView());

        QueryDesignerFuncHelper.initFieldsTree(view, null);
        assertEquals(List.of("forg#varchar", "famount#decimal", "fdate#datetime"), ids(fields));
        assertEquals("famount-金额[decimal]", fields.getNodes().get(0).getChildren().get(1).getText());
        // The search matches the label, leaving only famount.
        QueryDesignerFuncHelper.initFieldsTree(view, "金额");
        assertEquals(List.of("famount#decimal"), ids(fields));

        // the supported functions, less those only for union models
        QueryDesignerFuncHelper.initFuncTree(view, null);
        assertEquals(List.of("LOWER", "UPPER", "TRIM", "NOW", "ABS", "ROUND"), ids(funcs));
        // "er" matches both LOWER and UPPER, so the search ignores case.
        QueryDesignerFuncHelper.initFuncTree(view, "er");
        assertEquals(List.of("LOWER", "UPPER"), ids(funcs));

        // picking a function then a field writes the script and the generated field name
        Html help = new Html();
        // Each ? is a parameter slot, and the help text shows the function's signature.
        QueryDesignerFuncHelper.funcClick(view, model, "ROUND", help);
        assertEquals("ROUND(?,?)", model.getValue("script"));
        assertEquals("decimal", model.getValue("returntype"));
        assertTrue(help.getConent().contains("ROUND(number, number_digits)"));
        // The field fills the first slot and names the result f_round_famount.
        QueryDesignerFuncHelper.fieldClick(view, model, "famount#decimal");
        assertEquals("ROUND(famount,?)", model.getValue("script"));
        assertEquals("f_round_famount", model.getValue("field"));
        // A varchar field is refused here: the script stays as it was, and a notice names the
        // field type.
        QueryDesignerFuncHelper.fieldClick(view, model, "forg#varchar");
        assertEquals("ROUND(famount,?)", model.getValue("script"));
        assertTrue(view.getNotifications().get(0).contains("字段类型：varchar"));
    }

    private static List<String> ids(TreeView tree) {
        return tree.getNodes().get(0).getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }
}
