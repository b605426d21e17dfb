// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description (the library
// is not served to this project): the text drawn in the chart's lower right corner.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
