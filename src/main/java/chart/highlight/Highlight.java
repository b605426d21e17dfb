/*
 * Records one selected point: its x and y values, the xPx and yPx coordinates, a data set index
 * and a stack index, with toString for logging.
 */
package chart.highlight;

public final class Highlight {

    /**
     * The NaN initializers are always overwritten by the only constructor; x and y stay mutable
     * while the other fields are final.
     */
    public float x = Float.NaN, y = Float.NaN;
    public final float xPx, yPx;
    public final int dataSetIndex;

    public final int stackIndex;

    public Highlight(float x, float y, float xPx, float yPx, int dataSetIndex, int stackIndex) {
        this.x = x;
        this.y = y;
        this.xPx = xPx;
        this.yPx = yPx;
        this.dataSetIndex = dataSetIndex;
        this.stackIndex = stackIndex;
    }

    @Override
    public final String toString() {
        return "Highlight, x: " + x + ", y: " + y + ", dataSetIndex: " + dataSetIndex + ", stackIndex (only stacked barentry): " + stackIndex;
    }
}
