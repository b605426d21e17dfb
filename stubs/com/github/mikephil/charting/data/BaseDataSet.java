// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.BaseDataSet (the library is not
// served to this project): a data set's label, line colour and value labels.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;

public abstract class BaseDataSet implements IDataSet {
    /** The library's default line colour. */
    private static final int DEFAULT_COLOR = Color.rgb(140, 234, 255);

    /** Colours of the value labels; the first one is used. */
    public final ArrayList<Integer> valueColors = new ArrayList<>();
    private String label;
    private boolean drawValues = true;

    public BaseDataSet(String label) {
        this.label = label;
        valueColors.add(Color.BLACK);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    @Override
    public int getColor() {
        return DEFAULT_COLOR;
    }

    @Override
    public int getValueTextColor() {
        return valueColors.get(0);
    }
}
