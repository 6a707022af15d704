/*
 * Plain holder for one bar's prices, volume and packed time.
 */
package app.settings;

public class BarRecord {
    public float open;
    public float high;
    public float low;
    public float close;
    public int volume;
    public int time;
}
