/*
 * Shows a list of Eldanex2 records as swipeable rows and ties each row's buttons to database, PDF
 * and activity actions. Each row shows the record's name, a date line prefixed with site and
 * company, a completion score with a drawn progress bar, and status icons. Swiping reveals delete,
 * PDF and lock buttons. Their listeners read the record stored in the holder at bind time, not the
 * bound position. The list passed to the constructor is kept and changed in place by removals, so
 * the caller sees the same removals. Delete, lock and reload actions reach the host only when the
 * context is a MainActivity. The PDF and dialog paths cast the context to Activity.
 */
package app.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.ItemActionListener;
import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import app.eldanex.Eldanex2;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import app.core.CreatePdfReportTask;
import app.core.PermissionUtil;
import app.core.EldanexStatus;

import java.util.ArrayList;

import bradator.android.R;
import bradator.android.activities.InspectionActivity;
import bradator.android.activities.MainActivity;
import bradator.android.fragments.PowerUserBuyDialogFragment;

/**
 * Adapter for the inspection list. Deleting a row removes the eldanex from DbManager. Reordering
 * is not supported.
 */
public class InspectionAdapter extends RecyclerSwipeAdapter<InspectionAdapter.InspectionViewHolder> implements ItemActionListener {

    /**
     * Backs every row. removeEldanex and onItemDismiss remove from this same list after deleting
     * the record from DbManager.
     */
    public ArrayList<Eldanex2> walkabouts;
    public Context context;
    /**
     * Stays -1 until onItemDismiss runs, then holds the last dismissed index. That index no longer
     * refers to a list entry once the removal is done.
     */
    public int selectedPosition = -1;
    /**
     * When true, each bind makes profileImage visible with a status icon. When false, profileImage
     * stays hidden.
     */
    public final boolean  editable;

    public InspectionAdapter(ArrayList<Eldanex2> walkabouts, Context context, boolean editable) {
        this.walkabouts = walkabouts;
        this.context = context;
        this.editable = editable;
    }

    /**
     * Caches the row's views. eldanex is set on every bind, and the click listeners read it at
     * click time. The PDF handler may replace it with a copy reloaded from the database.
     */
    public static class InspectionViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, infoText, completedText;
        public ImageView profileImage, logoImage;
        public SwipeLayout swipeLayout;
        public Eldanex2 eldanex;

        public ImageButton deleteButton;
        public ImageButton pdfButton;
        public ImageButton lockButton;

        public InspectionViewHolder(View itemView) {
            super(itemView);
            this.profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            this.nameText = (TextView) itemView.findViewById(R.id.user_name);
            this.infoText = (TextView) itemView.findViewById(R.id.extended_info);
            this.logoImage = (ImageView) itemView.findViewById(R.id.imgLogo);
            this.completedText = (TextView) itemView.findViewById(R.id.edtCompleted);
            this.deleteButton = itemView.findViewById(R.id.btnDelete);
            this.pdfButton = itemView.findViewById(R.id.btnPdf);
            this.lockButton = itemView.findViewById(R.id.btnLock);
            this.swipeLayout = itemView.findViewById(R.id.swipe);
        }
    }

    /**
     * fromPosition must be a valid index into walkabouts, or get() throws before anything is
     * deleted.
     */
    @Override
    public void onItemDismiss(int fromPosition) {
        selectedPosition = fromPosition;
        DbManager dbManager = DbManager.getInstance();
        // The eldanex is deleted in the database before it leaves the list, while
        // selectedPosition still points at it.
        dbManager.deleteEldanex(walkabouts.get(selectedPosition).getEldanexId());
        walkabouts.remove(selectedPosition);
        notifyItemRemoved(fromPosition);
    }



    /**
     * Drag reordering is ignored: the list and the database keep their order.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }

    /**
     * Only swaps the reference. The caller must notify the adapter, or the row count and the bound
     * rows can disagree.
     */
    public void setWalkabouts(ArrayList<Eldanex2> walkabouts) {
        this.walkabouts = walkabouts;
    }

    @Override
    public int getItemCount() {
        return this.walkabouts.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same SwipeLayout id, so the item manager finds the swipe view the
        // same way in any position.
        return R.id.swipe;
    }

    @Override
    public void onBindViewHolder(final InspectionViewHolder viewHolder, final int position) {
        viewHolder.nameText.setText(walkabouts.get(position).getName());

        Eldanex2 lEldanex = walkabouts.get(position);

        // Status icons.
        viewHolder.profileImage.setVisibility(View.GONE);
        // The lock button is shown only for OPEN and LOCKED records, and its icon follows that
        // status. Any other status hides it.
        if (lEldanex.getStatus() == EldanexStatus.OPEN) {
            viewHolder.lockButton.setVisibility(View.VISIBLE);
            viewHolder.lockButton.setImageResource(R.drawable.ic_lock_open_white_36dp);
        } else if (lEldanex.getStatus() == EldanexStatus.LOCKED) {
            viewHolder.lockButton.setVisibility(View.VISIBLE);
            viewHolder.lockButton.setImageResource(R.drawable.ic_lock_outline_white_36dp);
        } else {
            viewHolder.lockButton.setVisibility(View.GONE);
        }
        // A favourite record that is OPEN or CANCELLED gets the return icon instead of the bin.
        // The delete listener tests the same condition to pick toggleLocked over deletion.
        if (walkabouts.get(position).getFavorite() && (lEldanex.getStatus()==EldanexStatus.OPEN || lEldanex.getStatus() == EldanexStatus.CANCELLED)) {
            viewHolder.deleteButton.setImageResource(R.drawable.ic_assignment_return_white_36dp);
        } else {
            viewHolder.deleteButton.setImageResource(R.drawable.ic_delete_white_36dp);
        }

        String end = walkabouts.get(position).getActualDateText();
        // Keeps the text before the space that precedes the first dash. For "A - B", indexOf("-")
        // is 2, so substring(0, 1) gives "A".
        if (end.contains("-")) {
            end = end.substring(0, walkabouts.get(position).getActualDateText().indexOf("-") - 1);
        }
        // The prefixes stack: with company name C and site name S the text becomes "C - S - end".
        // Both getters must return non-null.
        if (!walkabouts.get(position).getSiteName().isEmpty()) {
            end = String.format("%s - %s", walkabouts.get(position).getSiteName(), end);
        }
        if (!walkabouts.get(position).getCompanyName().isEmpty()) {
            end = String.format("%s - %s", walkabouts.get(position).getCompanyName(), end);
        }
        viewHolder.infoText.setText(end);
        // The score is fetched from DbManager on each bind. It is used both as the percentage text
        // and as the progress bar length.
        int completed = DbManager.getInstance().getEldanexScore(walkabouts.get(position).getEldanexId());
        viewHolder.completedText.setText(completed + "%");

        viewHolder.logoImage.setImageBitmap(createProgressBitmap(completed));
        viewHolder.eldanex = walkabouts.get(position);

        // WAITING reuses the locked icon. A status outside the five tested here keeps whatever
        // image the recycled view last had.
        if (editable) {
            viewHolder.profileImage.setVisibility(View.VISIBLE);

            if (lEldanex.getStatus() == EldanexStatus.OPEN) {
                viewHolder.profileImage.setImageResource(R.drawable.ic_assignment_turned_in_blue_grey_700_18dp);
            } else if (lEldanex.getStatus() == EldanexStatus.LOCKED) {
                viewHolder.profileImage.setImageResource(R.drawable.ic_lock_blue_grey_700_18dp);
            } else if (lEldanex.getStatus() == EldanexStatus.SIGNED) {
                viewHolder.profileImage.setImageResource(R.drawable.ic_upload_blue_grey_700_18dp);
            } else if (lEldanex.getStatus() == EldanexStatus.CANCELLED) {
                viewHolder.profileImage.setImageResource(R.drawable.ic_assignment_return_blue_grey_700_18dp);
            } else {
                if (lEldanex.getStatus() == EldanexStatus.WAITING) {
                    viewHolder.profileImage.setImageResource(R.drawable.ic_lock_blue_grey_700_18dp);
                }
            }
        }

        //
        // Interactivity
        //
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Dragging from the left edge pulls out bottom_wrapper1, and dragging from the right pulls
        // out bottom_wrapper.
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, viewHolder.swipeLayout.findViewById(R.id.bottom_wrapper1));
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, viewHolder.swipeLayout.findViewById(R.id.bottom_wrapper));

        // Every callback is empty, so the listener does not change swipe behaviour.
        viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });

        // Taps on the visible surface open InspectionActivity, with the record passed as the
        // "SELECTED_ELDANEX" extra.
        viewHolder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("RecyclingTest-Click", String.valueOf(viewHolder.nameText.getText()));
                Intent intent = new Intent(viewHolder.itemView.getContext(), InspectionActivity.class);
                intent.putExtra("SELECTED_ELDANEX", viewHolder.eldanex);
                viewHolder.itemView.getContext().startActivity(intent);
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The eldanex is read from the holder at click time. The branch matches the icon
                // choice made in onBindViewHolder.
                if (viewHolder.eldanex.getFavorite() && (viewHolder.eldanex.getStatus() == EldanexStatus.OPEN || viewHolder.eldanex.getStatus() == EldanexStatus.CANCELLED)) {
                    if (context instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) context;
                        mainActivity.toggleLocked(viewHolder.eldanex);
                    }
                } else {
                    // The item manager drops this row's open layout before the row is removed, and
                    // all open rows are closed afterwards. MainActivity then reloads the list.
                    mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                    removeEldanex(viewHolder.eldanex);
                    mItemManger.closeAllItems();
                    if (context instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) context;
                        mainActivity.reloadInspectionList();
                    }
                }
            }
        });

        viewHolder.pdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings appSettings = SettingsStore.loadSettings(viewHolder.itemView.getContext());
                // Master users, and users who are both synchronised and authenticated, get the
                // report. Everyone else is shown the purchase dialog, but only once storage
                // permission is granted.
                if (appSettings.isMasterUser() || (appSettings.isKeepSynchronized() && appSettings.isAuthenticated())) {
                    // A eldanex without routes is reloaded from the database, and its routes are
                    // loaded into the holder's copy. context must be an Activity.
                    if (viewHolder.eldanex.getRoutes() == null) {
                        DbManager dbManager = DbManager.getInstance();
                        viewHolder.eldanex = dbManager.getEldanex((Activity)context, viewHolder.eldanex.getEldanexId());
                        viewHolder.eldanex.loadRoutes((Activity)context);
                    }
                    // When permission is missing, the call only starts the request and returns
                    // false. Nothing is generated until the user taps again.
                    if (ensureStoragePermission()) {
                        CreatePdfReportTask myCreateTask = new CreatePdfReportTask((Activity) context, viewHolder.eldanex, appSettings, true);
                        myCreateTask.execute();
                    }
                } else {
                    if (ensureStoragePermission()) {
                        showPowerUserDialog(viewHolder.eldanex);
                    }
                }
            }
        });

        viewHolder.lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In any host other than MainActivity the tap does nothing.
                if (context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) context;
                    mainActivity.openInspection(viewHolder.eldanex);
                }
            }
        });

        // Registers the row with the swipe library's item manager, so its open or closed state
        // follows this position across recycling.
        mItemManger.bindView(viewHolder.itemView, position);


    } // end onBind

    /**
     * Draws a 52x20 bar: the background is filled with the divider colour, then an accent bar runs
     * from x=2 to pCompleted/2, with y from 2 to 18. For 60 the bar ends at x=30, and for 100 at
     * x=50. Zero or negative input draws only the background.
     */
    public final Bitmap createProgressBitmap(int pCompleted) {
        Bitmap bmp = Bitmap.createBitmap(52,20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(ContextCompat.getColor(context, R.color.divider));

        Paint p = new Paint();
        p.setColor(ContextCompat.getColor(context, R.color.divider));
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(3f);
        // This is the same colour as the fill above, so this rectangle does not change the image.
        canvas.drawRect(0, 0, 50, 19, p);

        p = new Paint();
        p.setColor(ContextCompat.getColor(context, R.color.accent));
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(3);
        int width = pCompleted/2;
        if (pCompleted>0) {
            canvas.drawRect(2, 2, width, 18, p);
        }

        return bmp;
    }

    @Override
    public InspectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inspection_row, parent, false);

        return new InspectionViewHolder(itemView);
    }

    /**
     * Finds the record with equals via contains and indexOf, deletes it in the database, then
     * removes it from the list and notifies. If the record is absent, nothing happens.
     */
    public final void removeEldanex(Eldanex2 eldanex) {
        if (this.walkabouts.contains(eldanex)) {
            int pos = walkabouts.indexOf(eldanex);
            DbManager dbManager = DbManager.getInstance();
            dbManager.deleteEldanex(walkabouts.get(pos).getEldanexId());
            this.walkabouts.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    /**
     * context must be an Activity. Any fragment already tagged "dialog" is removed in the same
     * transaction before the new dialog is shown. addToBackStack lets Back undo the transaction.
     */
    public void showPowerUserDialog(Eldanex2 eldanex) {
        FragmentTransaction transaction = ((Activity)context).getFragmentManager().beginTransaction();
        Fragment myBillingFragment = ((Activity)context).getFragmentManager().findFragmentByTag("dialog");
        if (myBillingFragment != null) {
            transaction.remove(myBillingFragment);
        }
        transaction.addToBackStack(null);

        String lblPowerUserAction = ((Activity)context).getResources().getString(R.string.lbl_powerReports);
        DialogFragment powerUserDialog = PowerUserBuyDialogFragment.newInstance(lblPowerUserAction, true, eldanex);
        powerUserDialog.show(transaction, "dialog");
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it starts a
     * request with request code 2 and returns false. The request needs the context to be an
     * AppCompatActivity.
     */
    public final boolean ensureStoragePermission() {
        boolean writeStorageAllowed = true;
        int permissionCheckWriteStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckWriteStorage != PackageManager.PERMISSION_GRANTED) {
            writeStorageAllowed = false;
            PermissionUtil.requestPermission((AppCompatActivity) context, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        }
        return writeStorageAllowed;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
