// Stand-in for com.google.android.gms.maps.GoogleMap (the real Maps SDK needs Google Play services
// on the device): a plain map with a camera (centre and zoom), the markers it is given, taps turned
// into positions, a "my location" button and snapshots drawn from its own picture.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }

    private final MapView view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private boolean myLocationEnabled;
    private OnMapClickListener clickListener;
    private OnMyLocationButtonClickListener myLocationListener;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationListener = listener;
    }

    /** Shows the "my location" button; the caller has checked the location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        // Nothing checks the location permission here, unlike the Maps SDK, which throws a
        // SecurityException when it is missing.
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    /**
     * Returns nothing, unlike the Maps SDK, whose addMarker returns the Marker it adds.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = Math.max(0, Math.min(21, update.zoom));
        }
        view.invalidate();
    }

    /** Draws the map as it is now into a bitmap, handed to the callback on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        int w = view.getWidth() > 0 ? view.getWidth() : 256;
        int h = view.getHeight() > 0 ? view.getHeight() : 256;
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.drawMap(new Canvas(bitmap), w, h);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** Degrees of longitude (and, here, latitude) per pixel at the present zoom. */
    private double degreesPerPixel() {
        return 360.0 / (256 * Math.pow(2, zoom));
    }

    LatLng positionAt(float x, float y, int w, int h) {
        double d = degreesPerPixel();
        double lng = target.longitude + (x - w / 2f) * d;
        lng = ((lng + 180) % 360 + 360) % 360 - 180;
        return new LatLng(target.latitude - (y - h / 2f) * d, lng);
    }

    private float[] pointOf(LatLng p, int w, int h) {
        double d = degreesPerPixel();
        return new float[] {(float) (w / 2f + (p.longitude - target.longitude) / d),
                (float) (h / 2f - (p.latitude - target.latitude) / d)};
    }

    /** With no listener, or one that returns false, the camera goes to the last known location. */
    @SuppressLint("MissingPermission")
    void onMyLocationButton() {
        if (myLocationListener != null && myLocationListener.onMyLocationButtonClick()) {
            return;
        }
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        try {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null) {
                    moveCamera(CameraUpdateFactory.newLatLng(new LatLng(l.getLatitude(), l.getLongitude())));
                    return;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission or no such provider: the camera stays
        }
    }

    final class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        private float downX, downY;

        MapView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            paint.setTextSize(12 * density);
        }

        private float buttonSize() {
            return 40 * density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawMap(canvas, getWidth(), getHeight());
        }

        void drawMap(Canvas canvas, int w, int h) {
            canvas.drawColor(Color.rgb(226, 236, 214));
            // grid: a line every 64 pixels, at whole multiples of that many degrees
            paint.setColor(Color.rgb(190, 205, 180));
            double step = degreesPerPixel() * 64;
            LatLng topLeft = positionAt(0, 0, w, h);
            double lng0 = Math.floor(target.longitude / step) * step;
            for (int i = -w / 64 - 1; i <= w / 64 + 1; i++) {
                float x = pointOf(new LatLng(target.latitude, lng0 + i * step), w, h)[0];
                canvas.drawLine(x, 0, x, h, paint);
            }
            double lat0 = Math.floor(topLeft.latitude / step) * step;
            for (int i = 0; i <= h / 64 + 2; i++) {
                float y = pointOf(new LatLng(lat0 - i * step, target.longitude), w, h)[1];
                canvas.drawLine(0, y, w, y, paint);
            }
            for (MarkerOptions m : markers) {
                if (m.getPosition() == null) continue;
                float[] p = pointOf(m.getPosition(), w, h);
                paint.setColor(Color.rgb(211, 47, 47));
                canvas.drawCircle(p[0], p[1] - 10 * density, 8 * density, paint);
                canvas.drawLine(p[0], p[1] - 10 * density, p[0], p[1], paint);
                if (m.getTitle() != null) {
                    paint.setColor(Color.BLACK);
                    canvas.drawText(m.getTitle(), p[0] + 10 * density, p[1] - 10 * density, paint);
                }
            }
            paint.setColor(Color.DKGRAY);
            canvas.drawText(String.format(java.util.Locale.US, "%.5f, %.5f  z%.0f",
                    target.latitude, target.longitude, zoom), 4 * density, h - 4 * density, paint);
            if (myLocationEnabled) {
                float s = buttonSize();
                paint.setColor(Color.WHITE);
                canvas.drawRect(w - s - 8 * density, 8 * density, w - 8 * density, 8 * density + s, paint);
                paint.setColor(Color.rgb(33, 150, 243));
                canvas.drawCircle(w - 8 * density - s / 2, 8 * density + s / 2, s / 5, paint);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Only taps are handled: a drag or pinch leaves the camera where it is, while the Maps
            // SDK pans and zooms on these gestures.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
                        return true;
                    }
                    float s = buttonSize();
                    if (myLocationEnabled && ev.getX() >= getWidth() - s - 8 * density
                            && ev.getX() <= getWidth() - 8 * density
                            && ev.getY() >= 8 * density && ev.getY() <= 8 * density + s) {
                        onMyLocationButton();
                    } else if (clickListener != null) {
                        clickListener.onMapClick(positionAt(ev.getX(), ev.getY(), getWidth(), getHeight()));
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
