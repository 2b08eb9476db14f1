/*
 * Shows a list of Eldanex2 items as swipeable rows in a RecyclerView. onCreateViewHolder inflates
 * template_row_swipe, and ViewHolder looks up its views once; onBindViewHolder fills the text,
 * stores the item in the holder and wires up the swipe and click handlers. Tapping a row opens
 * EldanexTemplateActivity with the item. The delete button goes through removeEldanex, which
 * updates the database, the list and the view. The start button goes through openEldanex, which
 * asks MainActivity for a dialog. The walkabouts list is the state shared by all of these.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.eldanex.DbManager;
import app.eldanex.Eldanex2;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.ArrayList;

import bradator.android.R;
import bradator.android.activities.MainActivity;
import bradator.android.activities.EldanexTemplateActivity;

//The adapter object is responsible for creating and binding views from underlying list adapting items to rows in a RecycleView objects.
// Creating new view requires inflating and initializing a standard layout from xml file(*row.xml). Binding a view requires copying standard layout's UI elements with data from a corresponding listItem.

public class EldanexAdapter extends RecyclerSwipeAdapter<EldanexAdapter.ViewHolder> {

    /**
     * Backing list for every row. removeEldanex removes from this same object, so a caller that
     * holds the reference sees the removal too.
     */
    public ArrayList<Eldanex2> walkabouts;
    /**
     * Only openEldanex reads this, and only when it is a MainActivity.
     */
    public Context context;

    public EldanexAdapter(ArrayList<Eldanex2> walkabouts, Context context){
        this.walkabouts = walkabouts;
        this.context = context;
    }

    /**
     * Only swaps the reference and sends no change notification, so the shown rows stay stale
     * until a notify method is called.
     */
    public void setWalkabouts(ArrayList<Eldanex2>  walkabouts){
        this.walkabouts = walkabouts;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The swipe item manager finds each row's SwipeLayout by this id, which is the same for
        // every position.
        return R.id.swipe;
    }

    @Override
    public EldanexAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d("RecyclingTest", "onCreateViewHolder method is called");
        LayoutInflater inflator = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // applies the layout params from the xml.
        View view = inflator.inflate(R.layout.template_row_swipe, parent, false);
        return new EldanexAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EldanexAdapter.ViewHolder viewHolder, int position) {
        Log.d("RecyclingTest", "onBindViewHolder method is called");
        viewHolder.userNameView.setText(walkabouts.get(position).getName());

        Eldanex2 eldanex = walkabouts.get(position);
        // Blank means empty after trim. If both are non-blank, the line is "subtitle - comment",
        // e.g. "Roof - cracked tile". If both are blank, it is empty. Otherwise the two are joined
        // with no separator, e.g. subtitle "Roof" and comment "" gives "Roof". A null subtitle or
        // comment throws NullPointerException at trim().
        if (eldanex.getComment().trim().isEmpty() == false && eldanex.getSubtitle().trim().isEmpty() == false) {
            viewHolder.extendedInfoView.setText(String.format("%s - %s", walkabouts.get(position).getSubtitle(), walkabouts.get(position).getComment()));
        } else if (eldanex.getComment().trim().isEmpty() == true && eldanex.getSubtitle().trim().isEmpty() == true){
            viewHolder.extendedInfoView.setText("");
        } else {
            viewHolder.extendedInfoView.setText(String.format("%s%s",walkabouts.get(position).getSubtitle(),walkabouts.get(position).getComment()));
        }

        // The click handlers below read this field, so it must be set on every bind.
        viewHolder.eldanex = walkabouts.get(position);
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // The right edge pulls out bottom_wrapper, which holds the delete and start buttons.
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, viewHolder.swipeLayout.findViewById(R.id.bottom_wrapper));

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

        // The click handlers read viewHolder.eldanex when they fire, so after recycling they act
        // on the item bound last, not on the one bound first.
        viewHolder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built from the row's own context, not the adapter's context field.
                Intent intent = new Intent(viewHolder.itemView.getContext(), EldanexTemplateActivity.class);
                // The putExtra overload taking an object requires Eldanex2 to be Serializable or
                // Parcelable.
                intent.putExtra("SELECTED_ELDANEX",viewHolder.eldanex);
                viewHolder.itemView.getContext().startActivity(intent);
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout is taken out of the manager's shown set before the list shrinks, and
                // afterwards every open row is closed so none stays pulled out at a shifted
                // position.
                mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                removeEldanex(viewHolder.eldanex);
                mItemManger.closeAllItems();
            }
        });

        // findViewById returns null when the layout has no btnStart, so the start handler is only
        // set when the button exists.
        if (viewHolder.startButton != null){

            viewHolder.startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                    openEldanex(viewHolder.eldanex);
                    mItemManger.closeAllItems();
                }
            });
        }

        // The item manager records this row at this position so its open or closed swipe state
        // follows the position.
        mItemManger.bindView(viewHolder.itemView, position);
    }

    @Override
    public int getItemCount() {
        Log.d("RecyclingTest", "getItemCount method is called");
        Log.d("RecyclingTest", String.valueOf(walkabouts.size()));
        return walkabouts.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Log.d("RecyclingTest", "onAttachedToRecyclerView method is called");
        super.onAttachedToRecyclerView(recyclerView);
    }

    //Inner class ViewHolder that extend from RecycleView.ViewHolder to give access to elements.
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView userNameView;
        public TextView extendedInfoView;
        public ImageButton deleteButton;
        public SwipeLayout swipeLayout;
        public Button startButton;
        /**
         * The item bound last to this holder; the click handlers act on it.
         */
        public Eldanex2 eldanex;


        /**
         * The views are looked up once per inflated row so binding does no view search.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            userNameView = (TextView) itemView.findViewById(R.id.user_name);
            extendedInfoView = (TextView) itemView.findViewById(R.id.extended_info);
            deleteButton = (ImageButton) itemView.findViewById(R.id.btnDelete);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            startButton = (Button) itemView.findViewById(R.id.btnStart);

        }
    }

    public final void removeEldanex(Eldanex2 selectedEldanex){
        // An item not in the list is ignored, and the database is left unchanged. Matching uses
        // equals, and indexOf picks the first equal item. The database record is deleted first,
        // then the item is removed from the list, and only that one row is notified.
        if (walkabouts.contains(selectedEldanex)){
            int position = walkabouts.indexOf(selectedEldanex);
            DbManager.getInstance().deleteEldanex(walkabouts.get(position).getEldanexId());
            walkabouts.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Does nothing unless the adapter was built with a MainActivity context; only the item's name
     * is passed on.
     */
    public final void openEldanex(Eldanex2 selectedEldanex){
        if (context instanceof MainActivity){
            ((MainActivity)context).showNewInspectionDialog(selectedEldanex.getName());
        }
    }
}
