// Stand-in for the Cosmic platform's Label control: shows the text set on it.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }
}
