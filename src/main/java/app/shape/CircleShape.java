/*
 * A circle drawn centred on a point, whose radius is half the larger side of a rect or target's
 * bounds. autoResize is set true in the constructor, so each updateFromMetrics recomputes the
 * radius. The border width enlarges the drawn circle but not getHeight.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import target.Target;

public class CircleShape implements Shape {
    private boolean autoResize;
    private int borderWidth;
    private int radius;

    public CircleShape(int r) {
        autoResize = true;
        radius = r;
    }

    public CircleShape(Rect bounds) {
        this(radiusFromRect(bounds));
    }

    public CircleShape(Target metrics) {
        this(metrics.getBounds());
    }

    /**
     * Integer division: a 30 by 21 rect gives max 30 and radius 15, and a 31-wide rect also gives
     * 15.
     */
    public static int radiusFromRect(Rect bounds) {
        return Math.max(bounds.width(), bounds.height()) / 2;
    }

    @Override
    public void setBorderWidth(int width) {
        this.borderWidth = width;
    }

    @Override
    public void updateFromMetrics(Target metrics) {
        if (this.autoResize) {
            this.radius = radiusFromRect(metrics.getBounds());
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        // A zero radius draws nothing, even when a border width is set.
        if (this.radius > 0) {
            canvas.drawCircle((float) x, (float) y, (float) (this.radius + this.borderWidth), paint);
        }
    }

    @Override
    public int getHeight() {
        return this.radius * 2;
    }
}
