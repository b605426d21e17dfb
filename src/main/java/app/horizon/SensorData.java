/*
 * Holds one row's display and slider state: name, unit, scale, limits and set point, plus the
 * dragging and pendingSend flags that SetPointSeekListener sets while the user moves the slider.
 */
package app.horizon;

/** Runtime state for one cabinet sensor or alarm point. */
public final class SensorData {

    /*--------------------------------------------------------------
     0) Fields
    --------------------------------------------------------------*/
    public String label;
    public String name = "";
    public String unit = "";
    public int sensorCode = 400002;
    public double scale = 0.1F;
    public double offset;
    public double minLimit;
    public double maxLimit;
    public double minimum;
    public int alarmCode = 400003;
    public double setPoint = -1;
    public boolean pendingSend;
    public boolean dragging;
    public boolean active;

    /*--------------------------------------------------------------
     1) Constructor
    --------------------------------------------------------------*/
    public SensorData(){
        this.label = "";
        this.name = "Cabinet";
        this.unit = "°c";
        this.sensorCode = 400002;
        this.scale = 0.1F;
        this.offset = 0.0F;
        // Limits are raw counts times scale, giving roughly -86 and 10; 0.1F widened to double is
        // slightly above 0.1, so they are not exact.
        this.minLimit = 0.0F + (-860.0F * this.scale);
        this.maxLimit = 0.0F + (100.0F * this.scale);
        this.alarmCode = 400003;
    }
}
