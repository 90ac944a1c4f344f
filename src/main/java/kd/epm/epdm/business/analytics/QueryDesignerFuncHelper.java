/*
 * Drives the formula editor used in analysis design: it fills a field tree and a function tree,
 * and builds the function call held in the script field. Field nodes get ids of the form
 * "field#data_type" from the "fields" custom parameter. Function nodes use the enum constant name,
 * so a click can map back to an EpdmQueryFuncsEnum. funcClick renders the function's help HTML,
 * writes a template call such as "F(?,?)" to the script, and sets the return type. fieldClick then
 * reads the function name from the script, checks the field's type, splices the field into the
 * call and may suggest an output field name. Clicking a field before a function only shows a
 * prompt.
 */
package kd.epm.epdm.business.analytics;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisFuncEnum;

/**
 * 数据分析设计-公式处理
 */
public class QueryDesignerFuncHelper {
    private final static String funcHtml = "<p style=\"font-weight: bold;\">${func}</p> " +
            "<dev style=\"padding-left: 2em;\">${funcRemark}</dev> <dev style=\"height:20px;\"> </dev> " +
            "<p style=\"font-weight: bold;\">${use}</p> <dev style=\"padding-left: 2em;\">${useRemark}</dev> " +
            "<dev style=\"height:20px;\"> </dev> <p style=\"font-weight: bold;\">${params}</p> " +
            "<dev style=\"padding-left: 2em;\">${paramsRemark}</dev> <dev style=\"height:20px;\"> </dev> " +
            "<p style=\"font-weight: bold;\">${returns}</p> <dev style=\"padding-left: 2em;\">${returnsRemark}</dev> " +
            "<dev style=\"height:20px;\"> </dev> <p style=\"font-weight: bold;\">${example}</p> " +
            "<dev style=\"padding-left: 2em;\">${exampleRemark}</dev>\n";


    /**
     * Collects the names inside each ${...} in order of appearance, keeping duplicates; "${a} and
     * ${b}" gives [a, b]. The match stops at the first closing brace, and an empty ${} is not
     * matched.
     */
    public static List<String> extractVariables(String str) {
        Pattern pattern = Pattern.compile("\\$\\{([^}]+)\\}");
        Matcher matcher = pattern.matcher(str);

        List<String> variables = new ArrayList<>(8);
        while (matcher.find()) {
            variables.add(matcher.group(1));
        }

        return variables;
    }


    /**
     * 获取可用参数类型
     *
     * @param func
     * @return
     */
    public static String[] getParamTypes(EpdmQueryFuncsEnum func) {
        // Splits only when a comma appears after position 0, so "number,..." gives ["number",
        // "..."]. A value with no comma, a leading comma, or an empty or null value comes back as
        // a one-element array of that value, so index 0 is always present.
        String paramTypes = func.getParamTypes();
        if (!StringUtils.isEmpty(paramTypes) && paramTypes.indexOf(",") >= 1) {
            return paramTypes.split(",");
        } else {
            return new String[]{paramTypes};
        }
    }

    /**
     * 获取参数
     *
     * @param func
     * @return
     */
    public static Map<String, List<String>> getParams(EpdmQueryFuncsEnum func) {
        // Parses the text between the first "(" and the first ")" of the usage remark; if either
        // is missing, or ")" comes first, substring throws.
        int start = func.getUseRemark().indexOf("(") + 1;
        int end = func.getUseRemark().indexOf(")");
        String sub = func.getUseRemark().substring(start, end);
        // Square brackets are removed so optional parameters are classified like required ones.
        sub = sub.replace("[", "");
        sub = sub.replace("]", "");
        String[] array = sub.split(",");


        Map<String, List<String>> rs = new HashMap<>(array.length);
        // Each name is grouped by prefix or suffix, keeping its order within the group; for
        // example "strA, [number1], x" gives varchar:[strA], number:[number1], other:[x].
        for (String col : array) {
            col = col.trim();
            String type;
            if (col.toLowerCase(Locale.ROOT).startsWith("str")) {
                type = "varchar";
            } else if (col.toLowerCase(Locale.ROOT).equals("datetime") || col.toLowerCase(Locale.ROOT).startsWith("date") || col.toLowerCase(Locale.ROOT).endsWith("date")) {
                type = "datetime";
            } else if (col.toLowerCase(Locale.ROOT).startsWith("number")) {
                type = "number";
            } else {
                type = "other";
            }
            if (!rs.containsKey(type)) {
                rs.put(type, new ArrayList<>());
            }
            rs.get(type).add(col);
        }
        return rs;
    }


    /**
     * 字段名称是否存在
     *
     * @param view
     * @param field
     */
    public static boolean fieldExists(IFormView view, String field) {
        // Compares case-insensitively with the "field" value of each entry in the "uFields" custom
        // parameter; every entry must be a JSONObject. A missing parameter, one that is not a
        // JSONArray, or an empty one gives false.
        if (StringUtils.isEmpty(field)) {
            return false;
        }
        Object obj = view.getFormShowParameter().getCustomParam("uFields");
        if (obj instanceof JSONArray) {
            JSONArray fields = (JSONArray) obj;
            if (!fields.isEmpty()) {
                for (Object dataModelField : fields) {
                    JSONObject jObject = (JSONObject) dataModelField;
                    if (field.equalsIgnoreCase(jObject.getString("field"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * 初始化字段树
     *
     * @param view
     */
    public static void initFieldsTree(IFormView view, String match) {
        // Rebuilds the tree from scratch: it clears the old nodes and adds a hidden root "#" in
        // single-select mode, then adds one child per field from the "fields" custom parameter.
        TreeView tv = (TreeView) view.getControl(EpdmAnalysisFuncEnum.fieldstreeviewap.s());
        tv.deleteAllNodes();
        tv.setRootVisible(false);
        TreeNode root = new TreeNode("", "#", ResManager.loadKDString("字段", "QueryDesignerFuncHelper_1", "epm-epml-business"));
        tv.addNode(root);
        tv.setMulti(false);
        tv.expand("#");

        if (null != view.getFormShowParameter()) {
            Object obj = view.getFormShowParameter().getCustomParam("fields");
            if (obj instanceof JSONArray) {
                JSONArray fields = (JSONArray) obj;
                // The filter text is lowercased once, and each id and display name is lowercased
                // before the contains check, so matching ignores case.
                if (!StringUtils.isEmpty(match)) {
                    match = match.toLowerCase(Locale.ROOT);
                }
                if (!fields.isEmpty()) {
                    for (Object dataModelField : fields) {
                        JSONObject field = (JSONObject) dataModelField;
                        String id = field.getString("field");
                        // The display text is "field-label[data_type]"; the node id joins field
                        // and data_type with "#", which fieldClick later splits.
                        String name = field.getString("field") + "-" + field.getString("label") + "[" + field.getString("data_type") + "]";
                        String type = field.getString("data_type");
                        // Entries without a field code are skipped, whether or not a filter is
                        // given.
                        if (StringUtils.isEmpty(id)) {
                            continue;
                        }

                        if (!StringUtils.isEmpty(match)) {
                            boolean find = id.toLowerCase(Locale.ROOT).contains(match);
                            if (!find) {
                                find = !StringUtils.isEmpty(name) && name.toLowerCase(Locale.ROOT).contains(match);
                            }
                            if (find) {
                                root.addChild(new TreeNode("#", id + "#" + type, name));
                            }
                        } else {
                            root.addChild(new TreeNode("#", id + "#" + type, name));
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the "onlyforunionmodel" custom parameter when it is a List, and otherwise an empty
     * list, including when reading it throws. Its elements are used as enum constant names.
     */
    private static List<String> getOnlyForUnionModel(IFormView view) {
        List<String> onlyforum = new ArrayList<>(0);
        try {
            if (view.getFormShowParameter().getCustomParams().get("onlyforunionmodel") instanceof List) {
                onlyforum = (List<String>) view.getFormShowParameter().getCustomParams().get("onlyforunionmodel");
            }
        } catch (Exception e) {

        }
        return onlyforum;
    }


    /**
     * 初始化函数树
     *
     * @param view
     */
    public static void initFuncTree(IFormView view, String match) {
        // The two-argument form limits the tree to these seven functions.
        List<EpdmQueryFuncsEnum> SUPPORT_FUNCTIONS = Arrays.asList(EpdmQueryFuncsEnum.LOWER,
                EpdmQueryFuncsEnum.TRIM,
                EpdmQueryFuncsEnum.UPPER,
                EpdmQueryFuncsEnum.NOW,
                EpdmQueryFuncsEnum.ABS,
                EpdmQueryFuncsEnum.ROUND, EpdmQueryFuncsEnum.COLASMD);
        initFuncTree(view, match, SUPPORT_FUNCTIONS);
    }

    /**
     * 初始化函数树
     *
     * @param view
     */
    public static void initFuncTree(IFormView view, String match, List<EpdmQueryFuncsEnum> supportFunctions) {
        // Function names in this list are never shown, whether or not a filter text is given.
        List<String> onlyForUnionModel = getOnlyForUnionModel(view);

        TreeView tv = (TreeView) view.getControl(EpdmAnalysisFuncEnum.funcstreeviewap.s());
        tv.deleteAllNodes();
        tv.setRootVisible(false);
        TreeNode root = new TreeNode("", "#", ResManager.loadKDString("函数", "QueryDesignerFuncHelper_2", "epm-epml-business"));
        tv.addNode(root);
        tv.setMulti(false);
        tv.expand("#");

        if (!StringUtils.isEmpty(match)) {
            // With filter text, only search results are shown; an empty or null supportFunctions
            // list means no restriction by support.
            List<EpdmQueryFuncsEnum> search = EpdmQueryFuncsEnum.search(match);
            onlyForUnionModel.forEach(funcName -> {
                // valueOf throws if a listed name is not an EpdmQueryFuncsEnum constant.
                EpdmQueryFuncsEnum e = EpdmQueryFuncsEnum.valueOf(funcName);
                search.remove(e);
            });
            if (!search.isEmpty()) {
                for (EpdmQueryFuncsEnum func : search) {
                    if (CollectionUtils.isEmpty(supportFunctions) || supportFunctions.contains(func)) {
                        root.addChild(new TreeNode("#", func.name(), func.name()));
                    }
                }
            }
        } else {
            // Without filter text, functions appear in enum declaration order, limited to
            // supportFunctions when that list is non-empty.
            EpdmQueryFuncsEnum[] values = CollectionUtils.isEmpty(supportFunctions) ? EpdmQueryFuncsEnum.values() : Arrays.stream(EpdmQueryFuncsEnum.values())
                    .filter(supportFunctions::contains)
                    .toArray(EpdmQueryFuncsEnum[]::new);
            for (EpdmQueryFuncsEnum func : values) {
                if (!onlyForUnionModel.contains(func.name())) {
                    root.addChild(new TreeNode("#", func.name(), func.name()));
                }
            }
        }
    }


    /**
     * 函数树节点点击
     *
     * @param view
     * @param nodeId
     */
    public static void funcClick(IFormView view, IDataModel model, String nodeId, Html ctl) {
        // nodeId must be a function enum name, which is the id initFuncTree gives its nodes.
        if (!EpdmQueryFuncsEnum.exists(nodeId)) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持函数%s。", "QueryDesignerFuncHelper_3", "epm-epml-business"), nodeId));
        }

        EpdmQueryFuncsEnum func = EpdmQueryFuncsEnum.valueOf(nodeId);
        // Each placeholder is filled by calling the getter named from it; for example
        // ${funcRemark} is replaced by the result of invokeBy("getFuncRemark").
        String template = "<p style=\"font-weight: bold;\">${func}</p> <dev style=\"padding-left: 2em;\">${funcRemark}</dev> <dev style=\"height:20px;\"> </dev> <p style=\"font-weight: bold;\">${use}</p> <dev style=\"padding-left: 2em;\">${useRemark}</dev> <dev style=\"height:20px;\"> </dev> <p style=\"font-weight: bold;\">${params}</p> <dev style=\"padding-left: 2em;\">${paramsRemark}</dev> <dev style=\"height:20px;\"> </dev> <p style=\"font-weight: bold;\">${returns}</p> <dev style=\"padding-left: 2em;\">${returnsRemark}</dev> <dev style=\"height:20px;\"> </dev> <p style=\"font-weight: bold;\">${example}</p> <dev style=\"padding-left: 2em;\">${exampleRemark}</dev>\n";
        String html = template;
        List<String> vars = extractVariables(template);
        for (String method : vars) {
            html = html.replace("${" + method + "}", func.invokeBy("get" + D.upperFirst(method)));
        }
        ctl.setConent(html);

        //设置脚本内容
        String[] paramTypes = getParamTypes(func);
        // Builds one "?" per non-empty parameter type; ["str", "..."] gives "?,?", and the next
        // check then appends ",..." to make "?,?,...".
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < paramTypes.length; i++) {
            if (!StringUtils.isEmpty(paramTypes[i])) {
                if (params.length() < 1) {
                    params.append("?");
                } else {
                    params.append(",").append("?");
                }
            }
        }
        if ("...".equals(paramTypes[paramTypes.length - 1])) {
            params.append(",...");
        }
        String script = D.s(model.getValue(EpdmAnalysisFuncEnum.script.s()));
        // A script that already starts with this function's call is kept, so clicking the same
        // function again does not erase the arguments already entered.
        if (StringUtils.isEmpty(script) || !script.startsWith(func.name() + "(")) {
            script = func.name() + "(" + params + ")";
        }
        model.setValue(EpdmAnalysisFuncEnum.script.s(), script);
        view.updateView(EpdmAnalysisFuncEnum.script.s());
        // The return type is stored as the lowercased enum name of the function's return type.
        model.setValue(EpdmAnalysisFuncEnum.returntype.s(), func.getrType().name().toLowerCase(Locale.ROOT));

    }

    /**
     * 字段树节点 点击
     *
     * @param view
     * @param model
     * @param nodeId
     */
    public static void fieldClick(IFormView view, IDataModel model, String nodeId) {
        String script = D.s(model.getValue(EpdmAnalysisFuncEnum.script.s()));
        // The function name is the text before the first "(", which must be at position 1 or
        // later; otherwise the user is asked to pick a function first.
        if (!StringUtils.isEmpty(script) && script.indexOf("(") >= 1) {
            int pos = script.indexOf("(");
            String funcName = script.substring(0, pos);
            if (!EpdmQueryFuncsEnum.exists(funcName)) {
                throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持函数%s。", "QueryDesignerFuncHelper_3", "epm-epml-business"), funcName));
            }
            EpdmQueryFuncsEnum func = EpdmQueryFuncsEnum.valueOf(funcName);
            Map<String, List<String>> params = getParams(func);
            String[] paramTypes = getParamTypes(func);

            // The node id "field#type" is split at "#"; pos now marks the end of the field code
            // used below.
            pos = nodeId.indexOf("#");
            String type = nodeId.substring(pos + 1);
            String key = "";
            // Numeric column types map to "number" so they can be compared with parameter types;
            // any other type is compared unchanged, such as "varchar" or "datetime".
            switch (type) {
                case "decimal":
                case "integer":
                case "long":
                case "bigint":
                    key = "number";
                    break;
                default:
                    key = type;
            }

            // Only the first parameter type is checked. COLASMD and IF accept any field type.
            if (StringUtils.isEmpty(paramTypes[0]) || key.equals(paramTypes[0])
                    || Arrays.asList(EpdmQueryFuncsEnum.COLASMD, EpdmQueryFuncsEnum.IF).contains(func)) {
                // Trailing ")" and "?" placeholders are removed before appending; "COLASMD(?)"
                // plus field a gives "COLASMD(a)", and then field b gives "COLASMD(a+b)".
                if (EpdmQueryFuncsEnum.COLASMD == func) {
                    script = script.substring(0, script.length() - 1);
                    while (script.endsWith("?")) {
                        script = script.substring(0, script.length() - 1);
                    }
                    if (script.endsWith("(")) {
                        script += nodeId.substring(0, pos) + ")";
                    } else {
                        script += "+" + nodeId.substring(0, pos) + ")";
                    }
                } else if (EpdmQueryFuncsEnum.ROUND == func) {
                    // Only the first argument is replaced, keeping everything from the first
                    // comma; "ROUND(?,?)" plus field a gives "ROUND(a,?)".
                    int dPos = script.indexOf(",");
                    script = func + "(" + nodeId.substring(0, pos) + script.substring(dPos);
                } else if (EpdmQueryFuncsEnum.IF == func) {
                    // Fields are appended with commas until the script splits into three comma
                    // parts, after which clicks change nothing: "IF(?)", then "IF(a)", "IF(a,b)",
                    // "IF(a,b,c)".
                    if (script.split(",").length >= 3) {
                        return;
                    }
                    script = script.substring(0, script.length() - 1);
                    while (script.endsWith("?")) {
                        script = script.substring(0, script.length() - 1);
                    }
                    if (script.endsWith("(")) {
                        script += nodeId.substring(0, pos) + ")";
                    } else {
                        script += "," + nodeId.substring(0, pos) + ")";
                    }
                } else {
                    // Any other function gets the field as its only argument; "UPPER(?)" plus
                    // field name gives "UPPER(name)".
                    script = func + "(" + nodeId.substring(0, pos) + ")";
                }

                // The suggested output name is "F_" plus the function name. The field code is
                // added when the usage remark declares a parameter of the field's mapped type, and
                // the whole name is lowercased, so a number parameter with field amount gives
                // f_<func>_amount.
                StringBuilder field = new StringBuilder();
                field.append("F_").append(func.name());
                if (null != params.get(key) && !params.get(key).isEmpty()) {
                    field.append("_").append(nodeId, 0, pos);
                }

                //字段值
                String currField = D.s(model.getValue(EpdmAnalysisFuncEnum.field.s()));
                // The current output field is overwritten only when it is empty or when
                // EpdmQueryFuncsEnum.inString accepts it.
                if (StringUtils.isEmpty(currField) || EpdmQueryFuncsEnum.inString(currField)) {
                    if (field.length() > 1) {
                        model.setValue(EpdmAnalysisFuncEnum.field.s(), field.toString().toLowerCase(Locale.ROOT));
                    }
                }
                model.setValue(EpdmAnalysisFuncEnum.script.s(), script);
                view.updateView(EpdmAnalysisFuncEnum.script.s());
            } else {
                // The message shows the function's first parameter type next to the field's mapped
                // type.
                view.showTipNotification(String.format(ResManager.loadKDString("字段类型不符，函数参数类型：%1$s，字段类型：%2$s。", "QueryDesignerFuncHelper_5", "epm-epml-business"), paramTypes[0], key));
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("请先选择函数。", "QueryDesignerFuncHelper_4", "epm-epml-business"));
        }
    }

}
