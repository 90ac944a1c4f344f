// Stand-in for the Cosmic platform's StyleCss: inline size of a form opened by a show parameter.
package kd.bos.form;

public class StyleCss {

    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
