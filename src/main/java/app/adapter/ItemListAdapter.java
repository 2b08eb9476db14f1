/*
 * Shows EldanexFilter sections as swipeable rows in a RecyclerView, in one of two modes fixed at
 * construction by the eldanex flag. In one mode, reorderable rows open EldanexItemActivity; in the
 * other, scored rows with a drawn progress bar open InspectionItemActivity along with the session.
 * Moves and deletes change the shared items list and write the same change through DbManager. The
 * editable flag gates swipe-to-delete and is passed to the opened screen. The inherited
 * mItemManger tracks open swipe layouts, and each bound row is registered with it.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import listeners.ActionListener;
import app.listener.ItemActionListener;
import app.eldanex.DbManager;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import bradator.android.R;
import bradator.android.activities.InspectionItemActivity;
import bradator.android.activities.EldanexItemActivity;

public class ItemListAdapter extends RecyclerSwipeAdapter<ItemListAdapter.ItemViewHolder> implements ItemActionListener {
    /**
     * Shared with the caller and changed in place by onItemMove and removeItem, which keep
     * DbManager in step with it.
     */
    public ArrayList<EldanexFilter> items;
    public final boolean eldanex;
    /**
     * Read at event time by the swipe denier and the row click listener, so setEditable takes
     * effect on rows that are already bound, without a rebind.
     */
    public boolean editable;
    public Context context;
    public Eldanex2 session;

    public final ActionListener dragStarter;
    public Handler handler = new Handler();
    public HashMap<EldanexFilter, Runnable> pendingRemovals = new HashMap<>();

    /**
     * Looks up every view once per inflated row. nameView, swipeLayout and deleteButton are used
     * in both modes, infoView only in eldanex mode, and completedView and logoView only in the
     * other mode, so each row layout must define the ids its mode uses. item is replaced on each
     * bind and read by the click handlers.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView profileImage;
        public TextView nameView;
        public TextView infoView;
        public ImageView logoView;
        public TextView completedView;
        public final boolean eldanex;
        public SwipeLayout swipeLayout;
        public ImageButton deleteButton;
        public EldanexFilter item;

        public ItemViewHolder(View view, boolean eldanex) {
            super(view);
            deleteButton = (ImageButton) itemView.findViewById(R.id.btnDelete);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            profileImage = (ImageView) view.findViewById(R.id.profile_image);
            nameView = (TextView) view.findViewById(R.id.user_name);
            infoView = (TextView) view.findViewById(R.id.extended_info);
            logoView = (ImageView) view.findViewById(R.id.imgLogo);
            completedView = (TextView) view.findViewById(R.id.edtCompleted);
            this.eldanex = eldanex;
        }
    }

    /**
     * Every adapter starts editable.
     */
    public ItemListAdapter(Context context, Eldanex2 session, ArrayList<EldanexFilter> items, final ActionListener dragStarter, boolean eldanex) {
        this.context = context;
        this.items = items;
        this.dragStarter = dragStarter;
        this.eldanex = eldanex;
        this.editable = true;
        this.session = session;
    }


    // Create new view holder
    @Override
    public ItemListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // The flag is fixed at construction, so every holder from one adapter uses the same
        // layout.
        if (eldanex) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row_reorder_swipe, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row_swipe, parent, false);
        }
        return new ItemViewHolder(itemView, eldanex);
    }

    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Moves in adjacent steps. Each step swaps the two items' ids and then their list
     * slots, so id values stay in positional order while the objects move. Example:
     * A(q1),B(q2),C(q3) moved 0→2 becomes B(q1),C(q2),A(q3), with database ids swapped for (q1,q2)
     * and then (q2,q3).
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        final DbManager db = DbManager.getInstance();

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                // Both ids are read before either is written; reading toId after the first
                // setItemId would return the value just assigned.
                String fromId = items.get(i).getItemId();
                String toId = items.get(i+1).getItemId();
                items.get(i).setItemId(toId);
                items.get(i+1).setItemId(fromId);
                db.swapInspectionItemIds(fromId, toId);
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                String fromId = items.get(i).getItemId();
                String toId = items.get(i-1).getItemId();
                items.get(i).setItemId(toId);
                items.get(i-1).setItemId(fromId);
                db.swapInspectionItemIds(fromId, toId);
                Collections.swap(items, i, i - 1);
            }
        }
        // One move notification covers the whole walk, since the adjacent swaps make up a single
        // visual move from fromPosition to toPosition.
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Replaces the reference only and notifies nothing, so the caller must refresh the adapter for
     * the rows to change.
     */
    public  void setItems(ArrayList<EldanexFilter> items) {
        this.items = items;
    }


    // Replace the contents of the view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final EldanexFilter filter = items.get(position);
        holder.nameView.setText(items.get(position).getTitle());
        holder.item = items.get(position);
        Log.d("DEBUG", "llamada onBindViewHolder:" + position);

        // Pull-out mode, with the right edge dragging bottom_wrapper into view.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.bottom_wrapper));

        holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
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

        // holder.item is read at click time, so it reflects the latest bind of this holder. Only
        // the non-eldanex screen also receives the session.
        holder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("RecyclingTest-Click", String.valueOf(holder.nameView.getText()));

                Intent i;
                if (eldanex) {
                    i = new Intent(holder.itemView.getContext(), EldanexItemActivity.class);
                    i.putExtra("SELECTED_ITEM", holder.item);
                } else {
                    i = new Intent(holder.itemView.getContext(), InspectionItemActivity.class);
                    i.putExtra("SELECTED_ITEM", holder.item);
                    i.putExtra("ELDANEX", session);
                }
                // Carries the flag's value at click time, so the opened screen follows the latest
                // setEditable.
                i.putExtra("IS_EDITABLE", editable);
                holder.itemView.getContext().startActivity(i);

            }
        });

        // The holder's current section is read when the gesture comes, so a denier added for an
        // earlier bind of a recycled row does not act on that row's old section. The swipe that
        // reveals delete is refused while the adapter is not editable or the section is active.
        holder.swipeLayout.addSwipeDenier(new SwipeLayout.SwipeDenier() {
            @Override
            public boolean shouldDenySwipe(MotionEvent event) {
                if (!editable)
                    return true;

                if (holder.item.getActive())
                    return true;

                return false;
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The row's layout leaves the manager's shown set before its item is removed, and
                // any other rows still open are then closed.
                mItemManger.removeShownLayouts(holder.swipeLayout);
                removeItem(holder.item);
                mItemManger.closeAllItems();
            }
        });

        // Eldanex rows show required or not-required text, prefixed with the cannot-add message
        // when the section cannot add findings. Other rows show a score and a progress bar.
        if (eldanex) {
            if (!filter.canAddFindings()) {
                holder.infoView.setText(String.format("%s - %s", holder.nameView.getContext().getString(R.string.msg_cannotadd),
                        filter.isRequired() ? holder.nameView.getContext().getString(R.string.msg_required) : holder.nameView.getContext().getString(R.string.msg_notrequired)));
            } else {
                holder.infoView.setText(String.format("%s", filter.isRequired() ? holder.nameView.getContext().getString(R.string.msg_required) : holder.nameView.getContext().getString(R.string.msg_notrequired)));
            }
        } else {
            // Fetched from DbManager on every bind, so a changed score appears once the row is
            // rebound. For example, 75 shows "75%" and a bar ending at x 37.
            int score = DbManager.getInstance().getInspectionItemScore(filter.getItemId());
            holder.completedView.setText(score + "%");
            holder.logoView.setImageBitmap(createProgressBitmap(score));
        }

        // Registers this row with the inherited swipe item manager under its current position; the
        // delete button's calls later work on that manager.
        mItemManger.bindView(holder.itemView, position);
    }

    // Return the size of your itemsList (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Matched by equals through contains and indexOf, so an item no longer in the list, such as
     * one removed by an earlier tap, is a no-op. The database row goes first, then the list entry.
     * notifyItemRemoved(pos) then shifts the later rows up one place.
     */
    public void removeItem(EldanexFilter item) {
        if (items.contains(item)) {
            int pos = items.indexOf(item);
            final DbManager db = DbManager.getInstance();
            db.deleteInspectionItem(items.get(pos).getItemId());
            items.remove(pos);
            notifyItemRemoved(pos);
        }

    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe id, which both row layouts must define for the holder's
        // lookup.
        return R.id.swipe;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Draws a 52 by 20 bitmap filled with the divider color, plus an accent bar from x 2 to
     * scorePerc / 2 and y 2 to 18. Integer division halves the score, so 100 ends at x 50 and 60
     * ends at x 30. A score of zero or less draws no bar.
     */
    public final Bitmap createProgressBitmap(int scorePerc) {
        Bitmap bm = Bitmap.createBitmap(52, 20, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(ContextCompat.getColor(context, R.color.divider));
        Paint dstPaint = new Paint();
        dstPaint.setColor(ContextCompat.getColor(context, R.color.divider));
        dstPaint.setStyle(Paint.Style.FILL);
        dstPaint.setStrokeWidth(3);
        c.drawRect(0, 0, 50, 19, dstPaint);
        dstPaint.setColor(ContextCompat.getColor(context, R.color.accent));
        dstPaint.setStyle(Paint.Style.FILL);
        dstPaint.setStrokeWidth(3);
        if (scorePerc > 0) {
            c.drawRect(2, 2, scorePerc / 2, 18, dstPaint);
        }
        return bm;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
