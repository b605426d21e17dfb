// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (the library is not
// served to this project): the data set labels in the chart's lower left corner, each after a
// small mark of its colour.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm {
        NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE
    }

    private LegendForm form = LegendForm.SQUARE;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public LegendForm getForm() {
        return form;
    }
}
