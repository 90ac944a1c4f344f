/*
 * Static helper that sets a popup's width and height on the form's open style, adding a pixel unit
 * to bare numbers.
 */
package kd.epm.epdm.common.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.StyleCss;

/**
 * 打开表单的公共设置
 */
public class FormOpener {

    private FormOpener() {
    }

    /**
     * 设置弹出页的宽高；不带单位时按像素
     */
    public static void buildInlineStyleCss(FormShowParameter showParameter, String width, String height) {
        StyleCss css = new StyleCss();
        css.setWidth(withUnit(width));
        css.setHeight(withUnit(height));
        showParameter.getOpenStyle().setInlineStyleCss(css);
    }

    private static String withUnit(String size) {
        // Null, empty, or values ending in a non-digit such as "80%" are returned as given; "600"
        // becomes "600px".
        if (size == null || size.isEmpty() || !Character.isDigit(size.charAt(size.length() - 1))) {
            return size;
        }
        return size + "px";
    }
}
