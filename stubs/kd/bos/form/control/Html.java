// Stand-in for the Cosmic platform's Html control: shows the html content set on it.
package kd.bos.form.control;

public class Html extends Control {

    private String content;

    public String getConent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
    }
}
