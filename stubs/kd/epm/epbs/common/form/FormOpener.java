// Stand-in for the EPM base module's FormOpener: builds show parameters for forms, lists and F7 pickers and shows them from a plugin's view, with a close callback to the plugin.
package kd.epm.epbs.common.form;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormOpener {

    private FormOpener() {
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
                                String callback) {
        showForm(plugin, formId, caption, params, callback, ShowType.Modal);
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
                                String callback, ShowType showType) {
        showForm(plugin, formId, caption, params, callback, showType, null);
    }

    /** Shows a form with the parameters; closing it calls the plugin back with the callback id. */
    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
                                String callback, ShowType showType, String pageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (caption != null && !caption.isEmpty()) {
            parameter.setCaption(caption);
        }
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        if (pageId != null) {
            parameter.setPageId(pageId);
        }
        parameter.getOpenStyle().setShowType(showType);
        if (callback != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callback));
        }
        plugin.getView().showForm(parameter);
    }

    /** A list of an entity filtered by the filters, sized by the width and height, not yet shown. */
    public static ListShowParameter buildBaseList(AbstractFormPlugin plugin, String formId, String caption, String width,
                                                  String height, List<QFilter> filters, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setFormId("bos_list");
        if (caption != null) {
            parameter.setCaption(caption);
        }
        if (filters != null) {
            parameter.getListFilterParameter().getQFilters().addAll(filters);
        }
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        parameter.setShowTitle(false);
        parameter.setHasRight(true);
        buildInlineStyleCss(parameter, width, height);
        return parameter;
    }

    /** Shows an F7 picker of an entity, single or multiple selection, filtered by the filters. */
    public static void showF7(AbstractFormPlugin plugin, String formId, String caption, String width, String height,
                              boolean multiSelect, String callback, Map<String, Object> params, List<QFilter> filters) {
        ListShowParameter parameter = buildBaseList(plugin, formId, caption, width, height, filters, params);
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (callback != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callback));
        }
        plugin.getView().showForm(parameter);
    }

    /** Sizes the form: plain numbers are pixels. */
    public static void buildInlineStyleCss(FormShowParameter parameter, String width, String height) {
        StyleCss css = new StyleCss();
        css.setWidth(cssSize(width));
        css.setHeight(cssSize(height));
        parameter.getOpenStyle().setInlineStyleCss(css);
    }

    private static String cssSize(String size) {
        return size != null && size.matches("\\d+") ? size + "px" : size;
    }
}
