/*
 * Mutable view state: last and target points, rotation, smoothing (default 0.5) and an enabled
 * flag.
 */
package geometry;

public final class ViewState {
    public Point2 lastPoint = new Point2(0.0D, 0.0D);
    public Point2 targetPoint = new Point2(0.0D, 0.0D);
    public double rotation;
    public double smoothing = 0.5D;
    public boolean enabled = true;
}
