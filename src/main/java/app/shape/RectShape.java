/*
 * An axis-aligned rectangle drawn centred on the given point, sized from a rect or a target's
 * bounds. In fill-screen mode its width is Integer.MAX_VALUE whatever the bounds. draw uses only
 * the cached bounds, so updateBounds has to run after width or height change. The border width
 * grows each side outward when drawing.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import target.Target;

public class RectShape implements Shape {
    private Rect bounds;
    private int borderWidth;
    private boolean fillScreen;
    private int width = 0;
    private int height = 0;
    private boolean autoResize = true;

    public RectShape(Rect rect, boolean fillScreen) {
        this.fillScreen = fillScreen;
        this.height = rect.height();
        if (fillScreen) {
            this.width = Integer.MAX_VALUE;
        } else {
            this.width = rect.width();
        }
        updateBounds();
    }

    private void updateBounds() {
        // Halves use integer division: width 101 gives left -50 and right 50. With width
        // Integer.MAX_VALUE the bounds span -1073741823 to 1073741823.
        this.bounds = new Rect(-this.width / 2, -this.height / 2, this.width / 2, this.height / 2);
    }

    @Override
    public void setBorderWidth(int width) {
        this.borderWidth = width;
    }

    @Override
    public void updateFromMetrics(Target metrics) {
        if (this.autoResize) {
            Rect rect = metrics.getBounds();
            this.height = rect.height();
            if (this.fillScreen) {
                this.width = Integer.MAX_VALUE;
            } else {
                this.width = rect.width();
            }
            updateBounds();
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        // A width or height below 2 halves to empty bounds, so nothing is drawn.
        if (!this.bounds.isEmpty()) {
            canvas.drawRect((float) ((this.bounds.left + x) - this.borderWidth), (float) ((this.bounds.top + y) - this.borderWidth), (float) (this.bounds.right + x + this.borderWidth), (float) (this.bounds.bottom + y + this.borderWidth), paint);
        }
    }

    @Override
    public int getHeight() {
        return this.height;
    }
}
