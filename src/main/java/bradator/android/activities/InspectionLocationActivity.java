/*
 * Lets the user pick a position on a Google map and stores it in an Eldanex record taken from the
 * intent or the saved state. onCreate loads the record, requests the map asynchronously and starts
 * GPS updates once a location permission is held. onMapReady then places a marker, either at
 * coordinates already stored in the record (when its date type is R) or at the last known GPS fix.
 * Map taps and the first GPS fix move that single marker, set selectedPosition and refresh a map
 * snapshot. Saving copies the position into the record, and SaveLocationTask writes the snapshot
 * as a PNG named by the record's UUID before the activity finishes.
 */
package bradator.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex.DateType;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.core.StorageUtil;
import app.core.PermissionUtil;
import app.core.ProgressTask;
import app.core.ToastUtil;

import java.io.Serializable;

import bradator.android.BradatorApplication;
import bradator.android.R;

public class InspectionLocationActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener, LocationListener, GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Null until onMapReady runs. handleLocation and enableMyLocation check for null, but
     * onMapClick, the snapshot methods and the clear menu item dereference it directly.
     */
    public GoogleMap map;
    public LocationManager locationManager;

    /**
     * Request code for location permission request.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Flag indicating whether a requested permission has been denied after returning in
     * {@link #onRequestPermissionsResult(int, String[], int[])}.
     */
    public boolean permissionDenied = false;

    /**
     * The record being edited. It stays null when neither the bundle nor the intent holds one, and
     * both save paths then do nothing.
     */
    public Eldanex behaviour;
    /**
     * Latest map bitmap, written asynchronously by the snapshot callbacks and reset by the clear
     * menu item. It is what SaveLocationTask stores as a PNG.
     */
    public Bitmap snapshot = null;

    /**
     * Besides holding the latest fix, this acts as a first-fix flag: handleLocation only moves the
     * marker while it is still null.
     */
    public Location lastLocation = null;
    /**
     * Null means no position is chosen. onSaveSelected then stores zeros and DateType.B instead of
     * coordinates.
     */
    public LatLng selectedPosition = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_location);

        // Guarded so init runs only while DbManager reports itself uninitialized.
        if (!DbManager.isInitialized()) {
            DbManager.init(getApplication());
        }

        // The map arrives later through onMapReady, which is why every map use elsewhere depends
        // on that callback having run.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        //Get the behaviour if exists
        loadBehaviour(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get a reference to the LocationManager
        locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        // Going on requires either fine or coarse permission, but only fine is requested. When
        // both are missing, the early return skips the last-fix read and GPS updates. onResume
        // calls startLocationUpdates again later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing. Show rationale and request permission
            PermissionUtil.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION, true);
            return;
        } else {
            // The GPS provider's cached fix may be null, for example on a fresh device. onMapReady
            // then places no initial marker.
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            startLocationUpdates();

        }
    }

    /*
   Methods to handle the events of the location listener
    */
    @Override
    public void onLocationChanged(Location location) {
        // All fixes go through handleLocation, which decides whether the marker moves.
        handleLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Provider and status changes are only logged and do not affect the selection.
        Log.d("Latitude", "disable");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("Latitude", "enable");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("Latitude", "status");
    }

    //Loads the behaviour from the saved state or the intent
    public final boolean loadBehaviour(Bundle savedInstanceState) {
        try {
            // A non-empty saved bundle wins over the intent, so a recreated activity keeps the
            // record it had, including coordinates set before rotation.
            Serializable serializable;
            if (savedInstanceState != null && !savedInstanceState.isEmpty())
                serializable = savedInstanceState.getSerializable("BEHAVIOUR");
            else
                serializable = getIntent().getSerializableExtra("BEHAVIOUR");
            // If the cast throws, the exception is caught and behaviour keeps its previous value,
            // which is null on first creation.
            behaviour = (Eldanex) serializable;
        } catch (Exception e) {
            return false;
        }
        return false;
    }


    //methods for the map

    /**
     * Enables the My Location layer if a location permission has been granted.
     */
    public final void enableMyLocation() {
        // Enabling the My Location layer needs either permission. When neither is held, both are
        // requested, and the result arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing. Show rationale and request permission
            PermissionUtil.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION, true);
            PermissionUtil.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_COARSE_LOCATION, true);
        } else if (map != null) {
            // Access to the location has been granted to the app.
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Listeners are attached here rather than in onCreate because the map object only exists
        // from this point.
        map = googleMap;
        map.setOnMyLocationButtonClickListener(this);

        map.setOnMapClickListener(this);
        enableMyLocation();

        //Move camera to previous position if it exists
        if (null != behaviour && behaviour.getDateType() == DateType.R) {
            LatLng coordinates;
            Log.i("Bradator", "MOVIENDO A COORDENADAS ANTERIORES");
            // The record keeps latitude in the minute field and longitude in the hour field,
            // mirroring saveLocation. For example, minute 40.4 and hour -3.7 put the marker at
            // 40.4 N, 3.7 W.
            coordinates = new LatLng(behaviour.getMinute(), behaviour.getHour());
            // Clearing first keeps exactly one marker on the map; the same pattern recurs in
            // onMapClick.
            map.clear();
            map.addMarker(new MarkerOptions().
                    position(coordinates).title("Selected Position"));
            map.moveCamera(CameraUpdateFactory.newLatLng(coordinates));
            // Two separate camera moves: the first centres on the point, and the second sets zoom
            // 16 while keeping that centre.
            map.moveCamera(CameraUpdateFactory.zoomTo(16));
            selectedPosition = coordinates;
        } else {
            //Move camera to the last known location
            if (lastLocation != null) {
                // Falls back to the cached GPS fix and treats it as the selection, so saving
                // without tapping stores this point.
                LatLng coordinates = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                map.clear();
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())).title("Selected Position"));
                map.moveCamera(CameraUpdateFactory.newLatLng(coordinates));
                map.moveCamera(CameraUpdateFactory.zoomTo(16));
                selectedPosition = coordinates;
            }



        }

    }

    @Override
    public boolean onMyLocationButtonClick() {
        Toast.makeText(this, "MyLocation button clicked", Toast.LENGTH_SHORT).show();
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        takePreviewSnapshot();
        // Returning false lets the map keep its default handling of the button after the preview
        // snapshot is requested.
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Also reached from handleLocation on the first GPS fix, so a fix and a tap have the same
        // effect.
        map.clear();
        map.addMarker(new MarkerOptions().
                position(latLng).title("Selected Position"));
        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        map.moveCamera(CameraUpdateFactory.zoomTo(16));
        selectedPosition = latLng;
        // The preview keeps the snapshot field roughly current. Saving takes its own final
        // snapshot anyway.
        takePreviewSnapshot();
    }

    public void takePreviewSnapshot() {
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                // Runs asynchronously once the map has rendered, so the field can briefly hold the
                // previous image.
                snapshot = bitmap;
                Log.i("Bradator", "CAPTURA REALIZADA!!!!");
            }
        };
        map.snapshot(callback);

    }

    public void takeFinalSnapshot() {
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                snapshot = bitmap;
                Log.i("Bradator", "CAPTURA FINAL REALIZADA!!!!");
                // Saving is started inside the callback so that the task gets the bitmap of the
                // final frame. Starting it right after map.snapshot would pass the older preview
                // or null.
                saveLocation();
            }
        };
        map.snapshot(callback);
    }

    public final void saveLocation() {
        // Longitude goes into hour and latitude into minute, and date type R marks the record as
        // holding coordinates for onMapReady to read back.
        behaviour.setHour(selectedPosition.longitude);
        behaviour.setMinute(selectedPosition.latitude);
        behaviour.setDateType(DateType.R);
        // selectedPosition and behaviour must both be non-null here; onSaveSelected only takes
        // this path when they are.
        SaveLocationTask task = new SaveLocationTask(this, behaviour, snapshot);
        task.execute();
    }

    /**
     * Being static, the task holds no implicit reference to the activity. It reaches the activity
     * only through the activity field it inherits from ProgressTask.
     */
    public static class SaveLocationTask extends ProgressTask<Void, Void, Boolean> {
        public Eldanex behaviour;
        public Bitmap bitmap;
        public ProgressDialog savingDialog;

        public SaveLocationTask(final Activity activity, Eldanex behaviour, Bitmap bitmap) {
            super(activity);
            this.behaviour = behaviour;
            this.bitmap = bitmap;
        }

        @Override
        public void onAttached() {
            // A newly attached activity gets its own progress dialog.
            showSavingDialog();
        }

        @Override
        public void onDetached() {
            // Dismissing and dropping the dialog here keeps the task from holding a dialog of a
            // departed activity.
            if (null != savingDialog) {
                savingDialog.dismiss();
                savingDialog = null;
            }
        }

        @Override
        public Boolean doInBackground(final Void... params) {
            if (null != behaviour) {

                // Attachments are pruned before the new PNG is written under the record's UUID.
                behaviour.deleteSomeAttachments(this.activity);
                if (null != bitmap) {
                    return StorageUtil.saveBitmapPng(app, bitmap,
                            behaviour.getUuid());
                } else {
                    // With no bitmap, as on the zero-position path, there is nothing to write, and
                    // the save still counts as successful.
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // activity is null while the task is detached between instances; the result is then
            // only logged.
            if (activity != null) {
                savingDialog.dismiss();

                if (activity instanceof InspectionLocationActivity) {
                    if (result) {

                        try {
                            // The path is set on the attached activity's record rather than the
                            // task's own. It is the pictures directory plus UUID plus ".png" when
                            // a bitmap was saved, and an empty string otherwise. The record is
                            // then marked saved and the activity finishes.
                            if (null != behaviour) {
                                ((InspectionLocationActivity) activity).behaviour.setFirstPhotoPath(
                                        (null != bitmap) ?
                                                StorageUtil.getPicturesDir(activity) + behaviour.getUuid() + ".png" : "");
                                ((InspectionLocationActivity) activity).behaviour.isSaved(activity);
                                ((InspectionLocationActivity) activity).finish();
                            }
                        } catch (Exception e) {
                        }

                    } else {
                        // A failed save reports location_not_added and still closes the screen.
                        ToastUtil.showShortToast(activity, activity.getResources().getString(R.string.location_not_added));
                        activity.finish();
                    }
                }

            } else {
                Log.d("SaveMapTask", "AsyncTask finished while no Activity was attached.");
            }
        }

        public final void showSavingDialog() {
            // Built on whichever activity is currently attached, so it can be rebuilt after
            // recreation.
            savingDialog = new ProgressDialog(activity);
            savingDialog.setTitle(activity.getResources().getString(R.string.please_wait));
            savingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            savingDialog.setMessage(activity.getResources().getString(R.string.saving_location));
            savingDialog.setIndeterminate(true);
            // Cancelling the dialog cancels the task with interruption allowed.
            savingDialog.setCancelable(true);
            savingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    cancel(true);
                }
            });

            savingDialog.show();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showSavingDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu_add_signature resource supplies the save and clear items handled below.
        getMenuInflater().inflate(R.menu.menu_add_signature, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up does not finish directly; it goes through the same confirmation as the back
                // button.
                ConfirmDialogFragment exitDialog =
                        ConfirmDialogFragment.newInstance(R.string.dlg_signatureexit,
                                R.string.dlg_locationexitconfirm);
                exitDialog.setOwner(this);
                exitDialog.show(getFragmentManager(), "dialog");
                return true;

            case R.id.menu_save:
                return onSaveSelected();

            case R.id.menu_clear:
                // Nulling both fields means a later save takes the zero-position path, with no PNG
                // written.
                snapshot = null;
                selectedPosition = null;
                map.clear();
                return true;
        }
        // Every item, known or not, is reported as handled.
        return true;
    }

    /**
     * Handles the Save selected function by taking a snapshot of the map and saving it
     * together with the selected position.
     */
    public boolean onSaveSelected() {
        // Coordinates are stored only after the final snapshot completes; otherwise the record is
        // saved immediately without a bitmap.
        if (null != selectedPosition && null != behaviour) {
            takeFinalSnapshot();
        } else {
            if (null != behaviour) {
                // Zero hour and minute together with DateType.B record that no position was
                // chosen.
                behaviour.setHour(0);
                behaviour.setMinute(0);
                behaviour.setDateType(DateType.B);
                SaveLocationTask task = new SaveLocationTask(this, behaviour, null);
                task.execute();
            }
        }
        return true;
    }

    /**
     * Uses the framework DialogFragment and is shown through getFragmentManager. The owner field
     * is not part of the arguments, so it is lost on recreation.
     */
    public static class ConfirmDialogFragment extends DialogFragment {
        public InspectionLocationActivity owner;

        /**
         * Title and message are string resource ids. Putting them in the arguments bundle lets
         * them survive the fragment being recreated.
         */
        public static ConfirmDialogFragment newInstance(final int title, final int message) {
            ConfirmDialogFragment f = new ConfirmDialogFragment();

            // Supply the input arguments as an argument.
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("message", message);
            f.setArguments(args);

            return f;
        }

        /**
         * The framework recreates fragments through a public no-argument constructor.
         */
        public ConfirmDialogFragment() {
        }

        public void setOwner(final InspectionLocationActivity owner) {
            this.owner = owner;
        }

        public static InspectionLocationActivity getOwner(final ConfirmDialogFragment dlg) {
            // A fragment recreated by the system has no owner set; its activity is the owner.
            return (null != dlg.owner) ? dlg.owner : (InspectionLocationActivity) dlg.getActivity();
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Reads back the ids stored by newInstance.
            int title = getArguments().getInt("title");
            int message = getArguments().getInt("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.dlg_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                                    final int which) {
                                    // Close the activity.
                                    getOwner(ConfirmDialogFragment.this).exitActivity();
                                }
                            })
                    .setNegativeButton(R.string.dlg_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                                    final int which) {
                                    // Simply close the dialog.
                                    getOwner(ConfirmDialogFragment.this).onExitDeclined();
                                }
                            }
                    )
                    .create();
        }
    }

    /**
     * Declining leaves the activity as it is; the dialog closes by itself.
     */
    public void onExitDeclined() {
        // Intentionally left blank.
    }

    /**
     * Finishes without saving; confirming exit discards any unsaved selection.
     */
    public void exitActivity() {
        finish();
    }

    @SuppressLint("MissingPermission")
    public final void startLocationUpdates() {
        // Without the location permission the request would throw; onCreate asks for it first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for GPS fixes no more often than once per 1000 ms, with no minimum distance.
            // Only fine permission is checked, so a coarse-only grant gets no updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
    }

    public final void stopLocationUpdates() {
        // Paired with onPause so GPS stops while the activity is not in the foreground.
        locationManager.removeUpdates(this);
    }

    public final void handleLocation(Location location) {
        Log.d("Bradator", location.toString());
        if (null != map) {
            // Only the first fix moves the marker. If the cached fix was null and the first update
            // reads 40.4, -3.7, the marker jumps there, and later fixes only update lastLocation.
            if (null == lastLocation) {
                LatLng coordinates = new LatLng(location.getLatitude(), location.getLongitude());
                onMapClick(coordinates);
            }
        }
        // Updated even while the map is still null, so a fix arriving before onMapReady lets
        // onMapReady place the initial marker.
        lastLocation = location;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        // Only a fine-permission grant enables the layer; a coarse-only grant sets
        // permissionDenied.
        if (PermissionUtil.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        } else {
            // Permission was denied.
            permissionDenied = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A save task detached in onSaveInstanceState gets this activity back.
        ((BradatorApplication) getApplication()).onActivityResumed(this);
        // Restarts the GPS updates that onPause stopped.
        startLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A fresh record is stored when none exists, so a recreated activity restores a non-null
        // behaviour.
        if (null == behaviour) {
            behaviour = new Eldanex();
        }
        BradatorApplication app = (BradatorApplication) getApplication();
        // The application is told before the state is written, ahead of the matching
        // onActivityResumed call in onResume.
        app.onActivityPaused(this);
        outState.putSerializable("BEHAVIOUR", behaviour);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back shows the same exit confirmation instead of finishing immediately.
        ConfirmDialogFragment exitDialog =
                ConfirmDialogFragment.newInstance(R.string.dlg_signatureexit,
                        R.string.dlg_locationexitconfirm);
        exitDialog.setOwner(this);
        exitDialog.show(getFragmentManager(), "dialog");
    }


}
