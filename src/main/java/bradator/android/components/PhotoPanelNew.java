/*
 * Runs a drawing surface for a photo editor and a signature pad: a background thread repaints the
 * surface in a loop, and touch events from the UI thread update the view transform, the editor's
 * shapes, the crop box or a freehand path. PhotoEditNew's static state (shapes, drawPath,
 * isDrawing, isClearing) is read by both threads. The outer view picks the mode from its Context,
 * creates and starts a fresh DrawThread in surfaceCreated, forwards touches to it and joins it in
 * surfaceDestroyed. Touch points are mapped through inverseMatrix into image coordinates, and
 * drawContent draws with drawMatrix, so stored geometry stays in image space while the user pans
 * and zooms.
 */
package bradator.android.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Arrays;

import shapes.CropBox;
import bradator.android.activities.AddSignature;
import bradator.android.activities.PhotoEditNew;

/**
 * Only one of editActivity and signatureActivity is set, chosen in the constructor by the
 * Context's type; the other stays null and selects the drawing behaviour.
 */
public class PhotoPanelNew extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Replaced by a new instance on every surfaceCreated, since a finished Java Thread cannot be
     * started again.
     */
    public DrawThread thread;
    public int viewWidth;
    public int viewHeight;
    public PhotoEditNew editActivity;
    public AddSignature signatureActivity;

    /**
     * Owns the view transform, the selection and the paints, and does all rendering; its touch
     * handling runs on whatever thread calls onTouch.
     */
    public class DrawThread extends Thread {
        public SurfaceHolder surfaceHolder;
        public boolean running = true;
        public float lastX, lastY;
        public Matrix drawMatrix, inverseMatrix, savedMatrix;

        public Paint eraserPaint;

        public Paint selectionPaint;
        public Paint outlinePaint;
        public Paint textPaint;
        public Paint highlightPaint;
        public Paint selectedPaint;
        public Paint selectedHighlightPaint;

        public PhotoEditNew editActivity;
        public AddSignature signatureActivity;

        public Paint drawPaint;
        public int mode = 0;         //0 None, 1 Dragging, 2 Scaling
        public float startSpacing;
        public float currentScale;
        public int frameDelay = 500;
        private static final float TOUCH_TOLERANCE = 4;
        /**
         * Screen-space pinch centre, used as the pivot when the whole view is scaled.
         */
        public PointF midPoint = new PointF(0, 0);
        public PointF lastTouch = new PointF(0, 0);
        /**
         * In normal mode, an index into PhotoEditNew.shapes or -1 for none; in crop mode, a
         * crop-box code: -1 to -4 for the handles, -5 for the box body, 0 when neither was hit.
         */
        public int selectedIndex = -1;
        public int backgroundColor = Color.WHITE;


        public int getViewHeight() {
            return viewHeight;
        }

        public int getViewWidth() {
            return viewWidth;
        }

        /**
         * Signature constructor: the view starts with the identity transform, and anti-aliasing is
         * switched on for the ink paint.
         */
        public DrawThread(SurfaceHolder sh, AddSignature activityForDrawing) {
            drawMatrix = new Matrix();
            savedMatrix = new Matrix();
            inverseMatrix = new Matrix();
            surfaceHolder = sh;

            selectionPaint = new Paint();
            selectionPaint.setColor(Color.RED);
            selectionPaint.setStyle(Paint.Style.STROKE);
            selectionPaint.setStrokeWidth(3);

            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(16);

            selectedPaint = new Paint();
            selectedPaint.setColor(Color.WHITE);
            selectedPaint.setStyle(Paint.Style.STROKE);
            selectedPaint.setStrokeWidth(10);

            outlinePaint = new Paint();
            outlinePaint.setColor(Color.WHITE);
            outlinePaint.setStyle(Paint.Style.STROKE);

            selectedHighlightPaint = new Paint();
            selectedHighlightPaint.setStyle(Paint.Style.STROKE);
            selectedHighlightPaint.setStrokeWidth(10);
            selectedHighlightPaint.setColor(Color.WHITE);

            // SRC mode with a transparent colour writes transparent pixels in place of what is
            // there, so stroking with this paint erases; it is not blended over.
            eraserPaint = new Paint();
            eraserPaint.setStyle(Paint.Style.STROKE);
            eraserPaint.setStrokeWidth(30);
            eraserPaint.setColor(Color.TRANSPARENT);
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.STROKE);
            highlightPaint.setStrokeWidth(5);
            highlightPaint.setColor(Color.WHITE);

            drawPaint = new Paint();
            drawPaint.setStyle(Paint.Style.STROKE);
            drawPaint.setStrokeWidth(5);
            drawPaint.setColor(Color.YELLOW);
            drawPaint.setAntiAlias(true);

            // The inverse is computed here so the first touch is mapped correctly; savedMatrix
            // starts equal so a pan from the first DOWN begins at the current view.
            drawMatrix.set(new Matrix());
            savedMatrix.set(drawMatrix);
            drawMatrix.invert(inverseMatrix);

            signatureActivity = activityForDrawing;
        }

        public DrawThread(SurfaceHolder sh, PhotoEditNew activityForDrawing) {
            drawMatrix = new Matrix();
            savedMatrix = new Matrix();
            inverseMatrix = new Matrix();
            surfaceHolder = sh;

            selectionPaint = new Paint();
            selectionPaint.setColor(Color.RED);
            selectionPaint.setStyle(Paint.Style.STROKE);
            selectionPaint.setStrokeWidth(3);

            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(16);

            selectedPaint = new Paint();
            selectedPaint.setColor(Color.WHITE);
            selectedPaint.setStyle(Paint.Style.STROKE);
            selectedPaint.setStrokeWidth(10);

            outlinePaint = new Paint();
            outlinePaint.setColor(Color.WHITE);
            outlinePaint.setStyle(Paint.Style.STROKE);

            selectedHighlightPaint = new Paint();
            selectedHighlightPaint.setStyle(Paint.Style.STROKE);
            selectedHighlightPaint.setStrokeWidth(10);
            selectedHighlightPaint.setColor(Color.WHITE);

            eraserPaint = new Paint();
            eraserPaint.setStyle(Paint.Style.STROKE);
            eraserPaint.setStrokeWidth(30);
            eraserPaint.setColor(Color.TRANSPARENT);
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.STROKE);
            highlightPaint.setStrokeWidth(5);
            highlightPaint.setColor(Color.WHITE);

            drawPaint = new Paint();
            drawPaint.setStyle(Paint.Style.STROKE);
            drawPaint.setStrokeWidth(5);
            drawPaint.setColor(Color.YELLOW);

            // Edit constructor: starts from the activity's stored matrix, so the view keeps its
            // zoom and pan when the surface is recreated.
            drawMatrix.set(activityForDrawing.getMatrix());
            savedMatrix.set(drawMatrix);
            drawMatrix.invert(inverseMatrix);

            editActivity = activityForDrawing;
        }

        /**
         * Averages the first two pointers, e.g. (100,200) and (300,400) give (200,300); the event
         * must have at least two pointers.
         */
        public void setMidPoint(MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            midPoint.set(x / 2, y / 2);
        }

        /**
         * Three paths: freehand drawing, shape selection with pan or zoom, and crop-box editing.
         * Every branch maps the screen point into image space first.
         */
        public void onTouch(MotionEvent event) {
            // Drawing mode sends raw screen points to the stroke methods, which do their own
            // mapping; any other action type returns at once.
            if (PhotoEditNew.isDrawing) {
                float x = event.getX();
                float y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startStroke(x, y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        continueStroke(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                        endStroke();
                        break;
                    default:
                        return;
                }
                invalidate();
            } else {
                // The mapped point is in image coordinates, where shape bounds and crop-box
                // rectangles are stored.
                PointF point = new PointF(event.getX(), event.getY());
                float[] mappedPoint = new float[]{point.x, point.y};
                inverseMatrix.mapPoints(mappedPoint);

                // With no edit activity, as in signature mode, touches outside drawing mode change
                // nothing.
                if (editActivity != null) {
                    if (editActivity.cropBox == null) {

                        // Hit testing runs from the last shape to the first, so when shapes
                        // overlap the one drawn on top is selected.
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                            selectedIndex = -1;
                            for (int i = PhotoEditNew.shapes.size() - 1; i >= 0; i--) {
                                if (PhotoEditNew.shapes.get(i).bounds.contains(mappedPoint[0], mappedPoint[1])) {
                                    selectedIndex = i;
                                    break;
                                }
                            }
                        }
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                if (editActivity != null)
                                    if (selectedIndex >= 0)
                                        editActivity.setZoomVisibility(View.VISIBLE);
                                    else {
                                        // A touch on empty space snapshots the transform; later
                                        // MOVE events rebuild drawMatrix from this snapshot rather
                                        // than adding to it.
                                        savedMatrix.set(drawMatrix);
                                        editActivity.setZoomVisibility(View.GONE);
                                    }
                                // Kept in screen space, because the pan offset is measured in
                                // screen pixels.
                                lastTouch.set(event.getX(), event.getY());
                                mode = 1;
                                break;
                            case MotionEvent.ACTION_POINTER_DOWN:
                                // The starting finger distance is the divisor for every later
                                // scale factor.
                                startSpacing = spacing(event);
                                // Below 10 px the divisor would be near zero and the factor would
                                // jump, so zooming only begins once the fingers are apart.
                                if (spacing(event) > 10f) {
                                    setMidPoint(event);
                                    mode = 2;
                                    // Zooming applies either to the whole view or to the selected
                                    // shape, which records its own starting size.
                                    if (selectedIndex == -1) savedMatrix.set(drawMatrix);
                                    else PhotoEditNew.shapes.get(selectedIndex).startScaling();
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                            // Lifting any finger ends the gesture, so a pinch does not turn into a
                            // drag; dragging resumes only after a new DOWN.
                            case MotionEvent.ACTION_POINTER_UP:
                                mode = 0;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (mode == 1) {
                                    if (selectedIndex >= 0) {
                                        PhotoEditNew.shapes.get(selectedIndex).moveTo(mappedPoint[0], mappedPoint[1]);
                                    } else {
                                        // Resetting to the snapshot and translating by the total
                                        // offset since DOWN, e.g. a finger moved from (50,50) to
                                        // (80,40) gives (+30,-10), keeps rounding errors from
                                        // building up.
                                        drawMatrix.set(savedMatrix);
                                        drawMatrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                                    }
                                } else if (mode == 2) {
                                    if (spacing(event) > 10f) {
                                        // The factor is relative to the pinch start: fingers that
                                        // were 200 px apart and are now 300 px give 1.5.
                                        currentScale = (spacing(event) / (startSpacing));
                                        if (selectedIndex >= 0) {
                                            PhotoEditNew.shapes.get(selectedIndex).scale(currentScale);
                                        } else {
                                            drawMatrix.set(savedMatrix);
                                            drawMatrix.postScale(currentScale, currentScale, midPoint.x, midPoint.y);
                                        }
                                    }
                                }
                                // Recomputing the inverse after each move keeps hit tests and
                                // stroke mapping in step with the transform just shown.
                                drawMatrix.invert(inverseMatrix);
                                break;
                        }
                    } else {
                        // Handles are tested before the body, so a handle that overlaps the box
                        // edge wins; the code is logged for debugging.
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                            selectedIndex = 0;
                            if (editActivity != null) {
                                if (editActivity.cropBox.getHandle(-1).contains(mappedPoint[0], mappedPoint[1])) {
                                    selectedIndex = -1;
                                } else if (editActivity.cropBox.getHandle(-2).contains(mappedPoint[0], mappedPoint[1])) {
                                    selectedIndex = -2;
                                } else if (editActivity.cropBox.getHandle(-3).contains(mappedPoint[0], mappedPoint[1])) {
                                    selectedIndex = -3;
                                } else if (editActivity.cropBox.getHandle(-4).contains(mappedPoint[0], mappedPoint[1])) {
                                    selectedIndex = -4;
                                } else if (editActivity.cropBox.bounds.contains(mappedPoint[0], mappedPoint[1])) {
                                    selectedIndex = -5;
                                }
                                Log.e("Bradator", String.valueOf(selectedIndex));
                            }
                        }
                        // In crop mode every case returns at once and drawMatrix is never changed,
                        // so the view cannot be panned or zoomed while cropping.
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                lastTouch.set(event.getX(), event.getY());
                                mode = 1;
                                return;
                            case MotionEvent.ACTION_POINTER_DOWN:
                                startSpacing = spacing(event);
                                if (spacing(event) > 10f) {
                                    setMidPoint(event);
                                    mode = 2;
                                    if (editActivity != null) {
                                        editActivity.cropBox.startScaling();
                                    }
                                }
                                return;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                                mode = 0;
                                return;
                            case MotionEvent.ACTION_MOVE:
                                if (mode == 1) {
                                    if (editActivity != null) {
                                        int index = selectedIndex;
                                        CropBox cropbox = editActivity.cropBox;
                                        // Code -5 drags the whole box; any other code, including
                                        // 0, is passed to moveHandle as a handle index.
                                        if (index == -5) cropbox.moveTo(mappedPoint[0], mappedPoint[1]);
                                        else cropbox.moveHandle(index, mappedPoint[0], mappedPoint[1]);
                                    }
                                } else if (mode == 2) {
                                    if (editActivity != null) {
                                        if (spacing(event) > 10f) {
                                            currentScale = (spacing(event) / (startSpacing));
                                            editActivity.cropBox.scale(currentScale);
                                        }
                                    }
                                }
                        }
                    }
                }
            }
        }

        /**
         * Indices after the removed one move down, so the selection is cleared rather than left
         * pointing at the next shape.
         */
        public void deleteSelected() {
            if (selectedIndex >= 0 && selectedIndex < PhotoEditNew.shapes.size()) {
                PhotoEditNew.shapes.remove(selectedIndex);
                selectedIndex = -1;
            }
        }

        /**
         * Both edit helpers check the range first, so with no selection, or a crop code in
         * selectedIndex, they do nothing.
         */
        public void cancelSelectedEdit() {
            if (selectedIndex >= 0 && selectedIndex < PhotoEditNew.shapes.size()) {
                PhotoEditNew.shapes.get(selectedIndex).cancelEdit();
            }
        }

        public void finishSelectedEdit() {
            if (selectedIndex >= 0 && selectedIndex < PhotoEditNew.shapes.size()) {
                PhotoEditNew.shapes.get(selectedIndex).finishEdit();
            }
        }

        public void setSelectedColor(int color) {
            // With a shape selected its colour changes. Otherwise the colour applies only to new
            // strokes in drawing mode. In crop mode selectedIndex holds a crop code, not a shape.
            if (selectedIndex >= 0 && selectedIndex < PhotoEditNew.shapes.size() && (editActivity == null || editActivity.cropBox == null)) PhotoEditNew.shapes.get(selectedIndex).color = color;
            else if (PhotoEditNew.isDrawing) drawPaint.setColor(color);
        }


        public void setRunning(boolean run) {
            running = run;
        }

        public void onSurfaceResized(int width, int height) {
            synchronized (surfaceHolder) {
            }
        }

        /**
         * Straight-line distance between the first two pointers, e.g. 3 and 4 px apart on the axes
         * give 5.
         */
        public float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        /*
        * For drawing the user sketch
        * */
        public void startStroke(float x, float y) {
            // The path is stored in image coordinates, so it stays on the photo when the view is
            // panned or zoomed later.
            float[] mappedPoint = new float[]{x, y};
            inverseMatrix.mapPoints(mappedPoint);
            PhotoEditNew.drawPath.moveTo(mappedPoint[0], mappedPoint[1]);
            lastX = mappedPoint[0];
            lastY = mappedPoint[1];
        }

        public void continueStroke(float x, float y) {

            float[] mappedPoint = new float[]{x, y};
            inverseMatrix.mapPoints(mappedPoint);

            float dx = Math.abs(mappedPoint[0] - lastX);
            float dy = Math.abs(mappedPoint[1] - lastY);

            // Moves under 4 units on both axes are skipped, which cuts jitter; the unit is image
            // space, so on screen it grows with zoom.
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // The last point is the control point and the midpoint is the end, which smooths
                // corners: from (0,0) to (10,0) the curve ends at (5,0) and lastX becomes 10.
                PhotoEditNew.drawPath.quadTo(lastX, lastY, (mappedPoint[0] + lastX) / 2, (mappedPoint[1] + lastY) / 2);
                lastX = mappedPoint[0];
                lastY = mappedPoint[1];
            }
        }

        /**
         * Every quadTo stops halfway to the last point, so this line draws the final half segment.
         */
        public void endStroke() {
            PhotoEditNew.drawPath.lineTo(lastX, lastY);
        }


        /**
         * Called on the render thread while it holds the surfaceHolder lock; it repaints the whole
         * frame each time.
         */
        public void drawContent(Canvas canvas) {
            // The fill runs before the matrix is set, so it covers the whole surface whatever the
            // zoom or pan.
            if (editActivity != null) canvas.drawColor(Color.BLACK);
            else canvas.drawColor(backgroundColor);
            canvas.setMatrix(drawMatrix);
            if (editActivity != null) {
                if (editActivity.bitmap != null)
                    canvas.drawBitmap(editActivity.bitmap, 0, 0, highlightPaint);
                // While clearing, the current path is stamped transparent into the layer bitmap on
                // every frame; repeating it changes nothing, and the layer is then drawn over the
                // base photo.
                if (PhotoEditNew.isClearing) {
                    Canvas clearingCanvas = new Canvas(editActivity.layerBitmap);
                    clearingCanvas.drawPath(PhotoEditNew.drawPath, eraserPaint);
                }
                if (editActivity.layerBitmap != null) {
                    canvas.drawBitmap(editActivity.layerBitmap, 0, 0, highlightPaint);
                }

            }

            // All shape paints are recoloured from each shape before it is drawn, so paint colour
            // never carries over to the next shape.
            for (int i = 0; i < PhotoEditNew.shapes.size(); i++) {
                highlightPaint.setColor(PhotoEditNew.shapes.get(i).color);
                selectedHighlightPaint.setColor(PhotoEditNew.shapes.get(i).color);
                textPaint.setColor(PhotoEditNew.shapes.get(i).color);
                outlinePaint.setColor(PhotoEditNew.shapes.get(i).color);
                selectedPaint.setColor(PhotoEditNew.shapes.get(i).color);
                // The red selection frame sits 15 image units outside the shape bounds on every
                // side.
                if (i == selectedIndex) {
                    canvas.drawRect(PhotoEditNew.shapes.get(i).bounds.left - 15,
                            PhotoEditNew.shapes.get(i).bounds.top - 15,
                            PhotoEditNew.shapes.get(i).bounds.right + 15,
                            PhotoEditNew.shapes.get(i).bounds.bottom + 15, selectionPaint);
                }
                // Type 3 draws a rectangle, types 1 and 2 an oval, and type 4 text with an oval
                // outline; any other type draws nothing but its selection frame.
                switch (PhotoEditNew.shapes.get(i).type) {
                    case 3:
                        canvas.drawRect(PhotoEditNew.shapes.get(i).bounds, i == selectedIndex ? selectedHighlightPaint : highlightPaint);
                        break;
                    case 1:
                    case 2:
                        canvas.drawOval(PhotoEditNew.shapes.get(i).bounds, i == selectedIndex ? selectedHighlightPaint : highlightPaint);
                        break;
                    // The text baseline starts 40 units right of and below the top-left corner of
                    // the bounds.
                    case 4:
                        textPaint.setTextSize(PhotoEditNew.shapes.get(i).textSize);
                        canvas.drawText(PhotoEditNew.shapes.get(i).text,
                                PhotoEditNew.shapes.get(i).bounds.left + 40,
                                PhotoEditNew.shapes.get(i).bounds.top + 40,
                                textPaint);
                        canvas.drawOval(PhotoEditNew.shapes.get(i).bounds, i == selectedIndex ? selectedPaint : outlinePaint);
                        break;
                }
            }
            // While clearing, the path is an eraser mask and is not drawn as ink.
            if (!PhotoEditNew.isClearing) {
                canvas.drawPath(PhotoEditNew.drawPath, drawPaint);
            }
            // The crop box and its four handle ovals are drawn last, so they stay on top of the
            // photo and the shapes.
            if (editActivity != null && editActivity.cropBox != null) {
                canvas.drawRect(editActivity.cropBox.bounds, highlightPaint);
                canvas.drawOval(editActivity.cropBox.getHandle(-1), highlightPaint);
                canvas.drawOval(editActivity.cropBox.getHandle(-3), highlightPaint);
                canvas.drawOval(editActivity.cropBox.getHandle(-2), highlightPaint);
                canvas.drawOval(editActivity.cropBox.getHandle(-4), highlightPaint);
            }
        }

        @Override
        public void run() {
            Canvas canvas;
            // There is no pause between frames; the loop repaints as fast as lockCanvas returns.
            while (running) {
                canvas = null;
                try {
                    canvas = surfaceHolder.lockCanvas(null);
                    synchronized (surfaceHolder) {
                        drawContent(canvas);
                    }
                } catch (Exception e) {
                    // Any exception in a frame is printed and the loop goes on to the next frame.
                    System.out.println(Arrays.toString(e.getStackTrace()));
                } finally {
                    // Only a canvas that was actually locked is posted, so a failed lock does not
                    // call unlockCanvasAndPost.
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    /**
     * Blocks until the render thread has stopped, retrying the join if interrupted, so no drawing
     * happens once the surface is destroyed.
     */
    public void stopThread() {
        boolean retry = true;
        thread.setRunning(false);
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    public DrawThread getThread() {
        return thread;
    }

    /**
     * The Context must be one of the two activities; any other kind leaves both activity fields
     * null.
     */
    public PhotoPanelNew(Context c, AttributeSet attrs) {
        super(c, attrs);

        if (c instanceof PhotoEditNew) editActivity = (PhotoEditNew) c;
        else if (c instanceof AddSignature) signatureActivity = (AddSignature) c;

        // Registers this view for the surface callbacks that create, resize and stop the render
        // thread.
        getHolder().addCallback(this);
        setFocusable(true);
    }

    /**
     * Returning true keeps the MOVE and UP events of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        thread.onTouch(event);
        return true;
    }

    /**
     * Records the new size and asks the edit activity to reload its image for that size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        thread.onSurfaceResized(width, height);
        viewWidth = width;
        viewHeight = height;
        Log.e("Bradator", "surfaceChanged");
        if (editActivity != null) editActivity.reloadImage();
    }

    /**
     * The thread is built here, not in the constructor, because it needs the holder of a live
     * surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (editActivity != null) {
            thread = new DrawThread(holder, editActivity);
        } else {
            // Signature mode asks for black ink and switches on anti-aliasing.
            thread = new DrawThread(holder, signatureActivity);
            thread.setSelectedColor(Color.BLACK);
            thread.drawPaint.setAntiAlias(true);
        }
        thread.setRunning(true);
        thread.start();
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopThread();
    }

}
