/*
 * An oval drawn centred on a point, sized from half the larger side of a rect or target's bounds,
 * and recomputed on each updateFromMetrics because autoResize starts true.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import target.Target;

public class OvalShape implements Shape {
    private boolean autoResize = true;
    private int borderWidth;
    private int size;

    public OvalShape(int size) {
        this.size = size;
    }

    public OvalShape(Rect bounds) {
        this(radiusFromRect(bounds));
    }

    public OvalShape(Target metrics) {
        this(metrics.getBounds());
    }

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
            this.size = radiusFromRect(metrics.getBounds());
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        // Nothing is drawn when size is zero or less, whatever the border width.
        if (this.size > 0) {
            float dim = (float) (this.size + this.borderWidth);
            // The oval is twice as wide as it is tall: size 20 with border 4 gives dim 24, so a
            // box 48 wide and 24 high around (x, y).
            canvas.drawOval(new RectF(((float) x) - dim, ((float) y) - (dim / 2.0f), ((float) x) + dim, ((float) y) + (dim / 2.0f)), paint);
        }
    }

    @Override
    public int getHeight() {
        // getHeight reports size without the border, while the drawn height is size plus border.
        return this.size;
    }
}
