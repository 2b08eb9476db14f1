package shapes;

import android.graphics.RectF;

/**
 * The crop rectangle of PhotoEditNew (imported there as shapes.CropBox and by PhotoPanelNew): a
 * box in image (bitmap) coordinates with a touch handle on each corner (-1 top left, -2 top
 * right, -3 bottom right, -4 bottom left). The box moves and scales like a shape, and each
 * handle drags its corner. rect and bounds are the same rectangle.
 */
public class CropBox extends ShapeItem {

    /** Half the side of a corner handle, and the smallest side the box keeps. */
    public static final float HANDLE = 30;

    public final RectF rect;

    /** A box of the given width and height near the top left of the image. */
    public CropBox(int width, int height, int color) {
        super(50, 50, RECTANGLE, "", color);
        bounds.set(50, 50, 50 + width, 50 + height);
        rect = bounds;
        startScaling();
        finishEdit();
    }

    public RectF getHandle(int i) {
        float x = (i == -2 || i == -3) ? bounds.right : bounds.left;
        float y = (i == -3 || i == -4) ? bounds.bottom : bounds.top;
        return new RectF(x - HANDLE, y - HANDLE, x + HANDLE, y + HANDLE);
    }

    /** Moves corner index (-1..-4) to (x, y); the box keeps a side of at least HANDLE. */
    public void moveHandle(int index, float x, float y) {
        if (index == -1 || index == -4) bounds.left = Math.min(x, bounds.right - HANDLE);
        if (index == -2 || index == -3) bounds.right = Math.max(x, bounds.left + HANDLE);
        if (index == -1 || index == -2) bounds.top = Math.min(y, bounds.bottom - HANDLE);
        if (index == -3 || index == -4) bounds.bottom = Math.max(y, bounds.top + HANDLE);
    }
}
