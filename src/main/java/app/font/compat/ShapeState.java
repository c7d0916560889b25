/*
 * Holds the drawable state that new ViewLifecycleHook drawables are built from: three tints and a
 * tint mode, the shape and its appearance overlay, stroke width, scale, translation, offset,
 * padding, alpha, flags and paint style. The copy constructor takes every field from another
 * state. Only padding gets a new Rect, so changing the copy's padding rect leaves the source
 * untouched. newDrawable passes this state to a new ViewLifecycleHook and turns on compat padding
 * and corner-overlap prevention.
 */
package app.font.compat;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.shape.ShapeOverlay;

public class ShapeState extends Drawable.ConstantState {

    public ColorStateList fillTint = null;
    public ColorStateList strokeTint = null;
    public ColorStateList backgroundTint = null;

    public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    public ShapeModel shape;

    public ShapeOverlay shapeAppearance;

    public float strokeWidth;

    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public Rect padding = null;
    /**
     * Alpha uses the 0 to 255 paint range, so 255 is fully opaque.
     */
    public int alpha = 255;
    public float translationX = 0.0f;
    public float translationY = 0.0f;
    public int offsetX = 0;
    public int flags = 0;
    public Paint.Style style = Paint.Style.FILL_AND_STROKE;


    /**
     * Only the shape is set; the overlay starts null and every other field keeps its declared
     * default.
     */
    public ShapeState(ShapeModel shape) {
        this.shape = shape;
        shapeAppearance = null;
    }

    /**
     * Tints, shape and overlay are copied as references, so both states point at the same objects.
     */
    public ShapeState(ShapeState other) {
        shape = other.shape;
        shapeAppearance = other.shapeAppearance;
        strokeWidth = other.strokeWidth;
        fillTint = other.fillTint;
        strokeTint = other.strokeTint;
        tintMode = other.tintMode;
        backgroundTint = other.backgroundTint;
        alpha = other.alpha;
        scaleX = other.scaleX;
        flags = other.flags;
        scaleY = other.scaleY;
        translationX = other.translationX;
        translationY = other.translationY;
        offsetX = other.offsetX;
        style = other.style;
        // A null padding stays null in the copy.
        if (other.padding != null) {
            padding = new Rect(other.padding);
        }
    }

    @Override
    public Drawable newDrawable() {
        // Both flags are set on every drawable made from this state.
        ViewLifecycleHook drawable = new ViewLifecycleHook(this);
        drawable.useCompatPadding = true;
        drawable.preventCornerOverlap = true;
        return drawable;
    }

    @Override
    public final int getChangingConfigurations() {
        // Reports no configuration changes for which the drawable would need rebuilding.
        return 0;
    }
}
