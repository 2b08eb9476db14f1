package shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A shape the user puts on a photo in PhotoEditNew: 1 circle, 2 ellipse, 3 rectangle, 4 text.
 * Its bounds are in image (bitmap) coordinates; PhotoPanelNew draws it and moves and scales it
 * by touch. An edit (moves and pinches) runs from the last finishEdit, or from creation, and
 * cancelEdit puts the shape back where that edit started.
 */
public class ShapeItem {

    public static final int CIRCLE = 1, ELLIPSE = 2, RECTANGLE = 3, TEXT = 4;

    /** Space between the text and its outline; PhotoPanelNew draws the text at left/top + 40. */
    public static final float TEXT_MARGIN = 40;

    public final RectF bounds = new RectF();
    public int type;
    public String text;
    public int color;
    public float textSize = 40;

    // bounds and text size where the current pinch started, and where the current edit started
    private final RectF scaleStart = new RectF();
    private float scaleStartTextSize;
    private final RectF editStart = new RectF();
    private float editStartTextSize;

    public ShapeItem(int x, int y, int type, String text, int color) {
        this.type = type;
        this.text = text == null ? "" : text;
        this.color = color;

        float width = 200, height = 200;
        if (type == ELLIPSE) {
            width = 300;
            height = 160;
        } else if (type == RECTANGLE) {
            width = 300;
        } else if (type == TEXT) {
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            width = paint.measureText(this.text) + 2 * TEXT_MARGIN;
            height = 2 * TEXT_MARGIN;
        }
        bounds.set(x, y, x + width, y + height);
        startScaling();
        finishEdit();
    }

    /** Keeps the size the shape has now as the base of the next scale(f). */
    public void startScaling() {
        scaleStart.set(bounds);
        scaleStartTextSize = textSize;
    }

    /** Scales the shape about its centre by f, relative to its size at startScaling. */
    public void scale(float f) {
        float cx = scaleStart.centerX(), cy = scaleStart.centerY();
        float halfWidth = scaleStart.width() * f / 2, halfHeight = scaleStart.height() * f / 2;
        bounds.set(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
        textSize = scaleStartTextSize * f;
    }

    /** Moves the shape so its centre is at (x, y): it follows the finger. */
    public void moveTo(float x, float y) {
        bounds.offset(x - bounds.centerX(), y - bounds.centerY());
    }

    /** Keeps the shape as it is now: a later cancelEdit comes back here. */
    public void finishEdit() {
        editStart.set(bounds);
        editStartTextSize = textSize;
    }

    /** Puts the shape back where it was at the last finishEdit (or creation). */
    public void cancelEdit() {
        bounds.set(editStart);
        textSize = editStartTextSize;
        startScaling();
    }

    /** Draws the shape as the photo panel shows it (without the selection frame). */
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(type == TEXT ? 1 : 5);
        switch (type) {
            case RECTANGLE:
                canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, paint);
                break;
            case CIRCLE:
            case ELLIPSE:
                canvas.drawOval(bounds, paint);
                break;
            case TEXT:
                canvas.drawOval(bounds, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(textSize);
                canvas.drawText(text, bounds.left + TEXT_MARGIN, bounds.top + TEXT_MARGIN, paint);
                break;
        }
    }
}
