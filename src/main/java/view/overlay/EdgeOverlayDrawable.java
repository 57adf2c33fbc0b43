/*
 * Draws a frame of four filled rectangles in the overlay colour, and inside it a scaled copy of a
 * source bitmap. The constructor reads padding and bottom inset from the editor and renders the
 * source once into a cached bitmap sized to the editor minus those margins. It then lays out the
 * border rectangles from the drawable bounds. computeSize and getContentRect report the space the
 * image leaves free and where the content sits. release recycles both bitmaps, including the
 * caller's source.
 */
package view.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import res.Colors;
import rs.lib.mp.pixi.Vec2;
import theme.ThemeUtils;
import yo.skyeraser.core.editor.Editor;

public class EdgeOverlayDrawable extends Drawable {
    /**
     * Together with mode, this picks which formula computeSize uses for the free height.
     */
    private final boolean darkTheme;
    private final Paint paint;
    private Canvas canvas;
    /**
     * Created once by updateBitmap and then reused; the canvas draws into it and is detached in
     * release.
     */
    private Bitmap bitmap;
    private final Rect leftRect;
    private final Rect topRect;
    private final Rect rightRect;
    private final Rect bottomRect;
    private final Editor editor;
    private final int padding;
    private final int bottomInset;
    private final int mode;
    private float minHeight;
    private final Bitmap source;
    private RectF sourceRect;
    /**
     * Source-to-target mapping set by updateBitmap; computeSize reuses it to measure the scaled
     * image.
     */
    private Matrix matrix;
    private final RectF targetRect;

    public EdgeOverlayDrawable(Context context, Editor editor, int mode, Bitmap source, Rect bounds) {
        int color = ContextCompat.getColor(context, Colors.overlay);
        // layoutRects at the end of the constructor sizes the border from these bounds, so they
        // must be set before it runs.
        setBounds(bounds);
        this.darkTheme = ThemeUtils.isDarkTheme(context);
        this.paint = new Paint();
        this.paint.setColor(color);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
        this.padding = editor.getPadding();
        this.bottomInset = editor.getBottomInset();
        // layoutRects overwrites every coordinate of these four rectangles at the end of the
        // constructor.
        this.leftRect = new Rect(0, 0, this.padding, this.padding);
        this.topRect = new Rect(0, 0, this.padding, this.padding);
        this.rightRect = new Rect(this.padding, 0, this.padding, this.padding);
        this.bottomRect = new Rect(this.padding, 0, this.padding, this.padding);
        this.editor = editor;
        this.mode = mode;
        this.source = source;
        // Dereferences source, so a null bitmap fails here with NullPointerException.
        this.sourceRect = new RectF(0.0F, 0.0F, (float) source.getWidth(), (float) source.getHeight());
        this.matrix = new Matrix();
        this.targetRect = new RectF();
        // Multiplies by display density to get pixels, for example 109.7 at density 2; only the
        // light-theme mode-2 branch of computeSize subtracts it.
        this.minHeight = context.getResources().getDisplayMetrics().density * 54.85F;
        // updateBitmap needs padding, bottomInset, sourceRect and matrix, all set above.
        this.updateBitmap();
        this.layoutRects();
    }

    /**
     * Left and right columns span the full height at padding width; top and bottom strips fill the
     * space between them, with heights of padding and bottomInset. For 1080x1920 bounds, padding
     * 40 and inset 200: left x 0..40, right x 1040..1080, top y 0..40, bottom y 1720..1920.
     */
    private void layoutRects() {
        this.leftRect.left = 0;
        this.leftRect.top = 0;
        this.leftRect.right = this.padding;
        this.leftRect.bottom = this.getBounds().height();
        this.topRect.left = this.padding;
        this.topRect.top = 0;
        this.topRect.right = this.getBounds().width() - this.padding;
        this.topRect.bottom = this.padding;
        this.rightRect.left = this.getBounds().width() - this.padding;
        this.rightRect.top = 0;
        this.rightRect.bottom = this.getBounds().height();
        this.rightRect.right = this.getBounds().width();
        this.bottomRect.left = this.padding;
        this.bottomRect.top = this.getBounds().height() - this.bottomInset;
        this.bottomRect.right = this.getBounds().width() - this.padding;
        this.bottomRect.bottom = this.getBounds().height();
    }

    private void updateBitmap() {
        // Builds only once; later calls keep the existing bitmap even if the editor size has
        // changed.
        if (this.bitmap != null) {
            return;
        }
        this.matrix.reset();
        targetRect.left = 0.0F;
        targetRect.top = 0.0F;
        Vec2 size = this.editor.getSize();
        // The target is the editor size minus padding on both sides, and minus top padding plus
        // bottomInset: 1080x1920 with padding 40 and inset 200 gives 1000x1680.
        this.targetRect.right = size.x - (float) this.padding * 2;
        this.targetRect.bottom = size.y - (float) this.padding - (float) this.bottomInset;
        // createBitmap throws IllegalArgumentException if either truncated dimension is zero or
        // less, for example when the margins exceed the editor size.
        this.bitmap = Bitmap.createBitmap((int) targetRect.width(), (int) targetRect.height(), Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
        // Clears to transparent, so any area the scaled image does not cover stays see-through.
        this.canvas.drawColor(0);
        // START scales uniformly to fit inside the target and aligns to the top-left, leaving any
        // spare space at the right or bottom.
        this.matrix.setRectToRect(this.sourceRect, this.targetRect, Matrix.ScaleToFit.START);
        this.canvas.setMatrix(this.matrix);
        this.canvas.drawBitmap(this.source, 0.0F, 0.0F, (Paint) null);
    }

    /**
     * Built from the editor size, not the drawable bounds; its size matches the cached bitmap, for
     * example (40,40)-(1040,1720).
     */
    public Rect getContentRect() {
        Vec2 size = this.editor.getSize();
        return new Rect(this.padding, this.padding, (int) size.x - this.padding, (int) size.y - this.bottomInset);
    }

    public Vec2 computeSize() {
        Vec2 vec2 = new Vec2();
        // In the light theme with mode 2, the free height is the full bounds height minus top
        // padding, bottomInset and minHeight, for example 1920-40-200-109.7 = 1570.3.
        if (!this.darkTheme && this.mode == 2) {
            vec2.y = (float) this.leftRect.height() - (float) this.topRect.height() - (float) this.bottomRect.height() - this.minHeight;
        } else {
            // Maps a copy so that mapRect leaves sourceRect unchanged; a 500x500 source in a
            // 1000x1680 target scales by 2 to 1000 high, leaving 680.
            RectF rectF = new RectF(this.sourceRect);
            this.matrix.mapRect(rectF);
            vec2.y = this.targetRect.height() - rectF.height();
        }
        // Bounds width minus both side paddings, for example 1080-40-40 = 1000.
        vec2.x = (float) this.getBounds().width() - (float) this.leftRect.width() - (float) this.rightRect.width();
        return vec2;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(this.leftRect, this.paint);
        canvas.drawRect(this.topRect, this.paint);
        canvas.drawRect(this.rightRect, this.paint);
        canvas.drawRect(this.bottomRect, this.paint);
        // Offset by padding so the image lands at the content rect's top-left corner.
        canvas.drawBitmap(this.bitmap, (float) this.padding, (float) this.padding, (Paint) null);
    }

    public void release() {
        // Recycles the source too, so the drawable owns the bitmap passed in; callers must not use
        // that bitmap after release, nor draw this drawable again.
        if (this.source != null) {
            this.source.recycle();
        }

        if (this.bitmap != null) {
            this.bitmap.recycle();
        }

        if (this.canvas != null) {
            this.canvas.setBitmap((Bitmap) null);
        }

    }

    /**
     * Alpha and colour filter requests are ignored, and the paint keeps its colour.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Translucent because the cached bitmap is cleared to transparent and may be only partly
     * covered.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
