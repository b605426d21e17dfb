// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (the library is not
// served to this project): a plain view that keeps the LineData it is given and draws each data
// set as a simple line through its entries, scaled to fit, with the legend and the description
// below. It draws a still picture, so the touch, drag, scale and zoom settings have nothing to act
// on, and it has no grid.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setTextSize(12 * density);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /**
     * This and the next five setters ignore their argument, since the drawing takes no input; in
     * MPAndroidChart they switch touch, highlighting on drag, dragging, scaling, vertical scaling
     * and pinch zoom.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Ignored here, and no grid background is ever drawn; in MPAndroidChart this turns on the fill
     * behind the plot area.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textSize = textPaint.getTextSize();
        if (data == null) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        // Unlike MPAndroidChart, no axes, axis labels or grid lines are drawn: entries are scaled
        // straight into the view, inside a margin of one text size, with two text sizes left at
        // the bottom for the legend and description.
        float left = textSize;
        float top = textSize;
        float right = getWidth() - textSize;
        float bottom = getHeight() - 2 * textSize;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                yMin = Math.min(yMin, entry.getY());
                yMax = Math.max(yMax, entry.getY());
            }
        }
        // A single x or y value is drawn across the middle.
        float xSpan = xMax > xMin ? xMax - xMin : 2;
        float ySpan = yMax > yMin ? yMax - yMin : 2;
        if (xMax <= xMin) {
            xMin -= 1;
        }
        if (yMax <= yMin) {
            yMin -= 1;
        }
        float legendX = left;
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : data.getDataSets()) {
            linePaint.setColor(set.getColor());
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                float px = left + (entry.getX() - xMin) / xSpan * (right - left);
                float py = bottom - (entry.getY() - yMin) / ySpan * (bottom - top);
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
                if (set.isDrawCirclesEnabled()) {
                    canvas.drawCircle(px, py, linePaint.getStrokeWidth() * 2, linePaint);
                }
                if (set.isDrawValuesEnabled()) {
                    textPaint.setColor(set.getValueTextColor());
                    canvas.drawText(String.valueOf(entry.getY()), px, py - textSize / 2, textPaint);
                }
            }
            canvas.drawPath(path, linePaint);
            if (legend.isEnabled() && set.getLabel() != null) {
                float y = getHeight() - textSize / 2;
                Legend.LegendForm form = legend.getForm();
                if (form == Legend.LegendForm.LINE) {
                    canvas.drawLine(legendX, y - textSize / 3, legendX + textSize, y - textSize / 3, linePaint);
                } else if (form != Legend.LegendForm.NONE && form != Legend.LegendForm.EMPTY) {
                    canvas.drawRect(legendX, y - textSize * 0.8f, legendX + textSize * 0.8f, y, linePaint);
                }
                textPaint.setColor(legend.getTextColor());
                canvas.drawText(set.getLabel(), legendX + 1.5f * textSize, y, textPaint);
                legendX += 2.5f * textSize + textPaint.measureText(set.getLabel());
            }
        }
        if (description.isEnabled() && description.getText() != null) {
            textPaint.setColor(description.getTextColor());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), right, getHeight() - textSize / 2, textPaint);
        }
    }
}
