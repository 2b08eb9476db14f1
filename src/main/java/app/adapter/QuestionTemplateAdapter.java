/*
 * Lists question templates as swipeable rows and keeps their stored order in step with drag
 * reordering. Each row shows the question text, a type label looked up through two parallel
 * resource arrays, and an icon picked by the type code. Dragging moves an item one neighbour at a
 * time, swapping Uuids both in the list and in DbManager, so each position keeps its identifier
 * while the content moves. Dismissing or deleting removes the record from the database and the
 * list. The editable flag is read live at touch and click time: it blocks swiping and is passed to
 * TemplateQuestionActivity.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import listeners.ActionListener;
import app.listener.ItemActionListener;

import java.util.ArrayList;
import java.util.Collections;

import app.eldanex.DbManager;
import app.eldanex.Eldanex;

import bradator.android.R;
import bradator.android.activities.TemplateQuestionActivity;

public class QuestionTemplateAdapter extends RecyclerSwipeAdapter<QuestionTemplateAdapter.QuestionViewHolder> implements ItemActionListener {

    public ArrayList<Eldanex> questions;
    public Context context;
    /**
     * Parallel to typeValues: the label at index i names the type value at the same index.
     */
    public CharSequence[] typeLabels;
    public CharSequence[] typeValues;
    public final ActionListener callback;
    /**
     * Starts true. Swipe denial and the IS_EDITABLE extra read it when the event happens, so
     * setEditable applies to rows already bound.
     */
    public boolean editable;

    public QuestionTemplateAdapter(Context context, ArrayList<Eldanex> questions, ActionListener callback) {
        this.questions = questions;
        this.context = context;
        this.typeValues = context.getResources().getStringArray(R.array.fullquestion_types_values);
        this.typeLabels = context.getResources().getStringArray(R.array.fullquestion_types);
        this.callback = callback;
        this.editable = true;
    }

    public static class QuestionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText, infoText;
        public final ImageView typeIcon;
        public SwipeLayout swipeLayout;
        public Eldanex question;

        public ImageButton deleteButton;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            this.titleText = itemView.findViewById(R.id.user_name);
            this.infoText = itemView.findViewById(R.id.extended_info);
            this.typeIcon = itemView.findViewById(R.id.img_type);
            this.deleteButton = itemView.findViewById(R.id.btnDelete);
            this.swipeLayout = itemView.findViewById(R.id.swipe);
        }
    }

    /**
     * fromPosition must be a valid index. The template is deleted in the database by its Uuid
     * before it leaves the list.
     */
    @Override
    public void onItemDismiss(int fromPosition) {
        DbManager dbManager = DbManager.getInstance();
        dbManager.deleteBehaviour(questions.get(fromPosition).getUuid());
        questions.remove(fromPosition);
        notifyItemRemoved(fromPosition);
    }

    /**
     * Moves one step at a time, swapping Uuids with the neighbour and in the database before
     * swapping list slots. Moving 0 to 2 with A(u1), B(u2), C(u3) gives B(u1), A(u2), C(u3), then
     * B(u1), C(u2), A(u3). If the positions are equal, no loop runs but notifyItemMoved is still
     * called.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        DbManager dbManager = DbManager.getInstance();
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                String fromId = questions.get(i).getUuid();
                String toId   = questions.get(i+1).getUuid();
                questions.get(i).setUuid(toId);
                questions.get(i+1).setUuid(fromId);
                dbManager.swapBehaviourIds(fromId, toId);
                Collections.swap(questions, i, i+1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                String fromId = questions.get(i).getUuid();
                String toId   = questions.get(i-1).getUuid();
                questions.get(i).setUuid(toId);
                questions.get(i-1).setUuid(fromId);
                dbManager.swapBehaviourIds(fromId, toId);
                Collections.swap(questions, i, i-1);
            }
        }
        Log.d("RecyclingTest", String.format("move %d to %d", fromPosition, toPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Only replaces the reference. The caller must notify the adapter afterwards.
     */
    public void setQuestions(ArrayList<Eldanex> questions) {
        this.questions = questions;
    }

    @Override
    public int getItemCount() {
        return this.questions.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Walks the labels by index and returns the label whose value equals type, or "" if none
     * matches. typeValues must be at least as long as typeLabels.
     */
    public final String typeLabelFor(String type) {
        for (int i = 0; i < this.typeLabels.length; i++) {
            if (this.typeValues[i].equals(type)) {
                return (String) this.typeLabels[i];
            }
        }
        return "";
    }

    @Override
    public void onBindViewHolder(final QuestionViewHolder viewHolder, final int position) {
        viewHolder.titleText.setText(questions.get(position).getQuestionText());
        viewHolder.infoText.setText(typeLabelFor(questions.get(position).getType()));
        viewHolder.question = questions.get(position);
        // Types "4" and "5" share an icon, as do "7" and "11". Any code not listed falls through
        // to the checkbox icon.
        switch(questions.get(position).getType()) {
            case "3":
                viewHolder.typeIcon.setImageResource(R.drawable.ic_looks_one_black_24dp);
                break;
            case "4":
                viewHolder.typeIcon.setImageResource(R.drawable.ic_looks_two_black_24dp);
                break;
            case "5":
                viewHolder.typeIcon.setImageResource(R.drawable.ic_looks_two_black_24dp);
                break;
            case "6":
                viewHolder.typeIcon.setImageResource(R.drawable.ic_format_indent_increase_black_24dp);
                break;
            case "7":
                viewHolder.typeIcon.setImageResource(R.drawable.ic_format_align_left_black_24dp);
                break;
            case "8":
                viewHolder.typeIcon.setImageResource(R.drawable.ic_today_black_24dp);
                break;
            case "9":
                viewHolder.typeIcon.setImageResource(R.drawable.ic_access_time_black_24dp);
                break;
            case "10":
                viewHolder.typeIcon.setImageResource(R.drawable.ic_list_black_24dp);
                break;
            case "11":
                viewHolder.typeIcon.setImageResource(R.drawable.ic_format_align_left_black_24dp);
                break;
            case "12":
                viewHolder.typeIcon.setImageResource(R.drawable.ic_signature_black_24);
                break;
            case "13":
                viewHolder.typeIcon.setImageResource(R.drawable.ic_place_black_24dp);
                break;
            default:
                viewHolder.typeIcon.setImageResource(R.drawable.ic_check_box_black_24dp);
                break;
        }

        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Only the right edge reveals the delete wrapper.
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

        viewHolder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("RecyclingTest-Click", String.valueOf(viewHolder.titleText.getText()));
                Intent intent = new Intent(viewHolder.itemView.getContext(), TemplateQuestionActivity.class);
                // This putExtra overload needs Eldanex to be Serializable or Parcelable.
                intent.putExtra("SELECTED_BEHAVIOUR", viewHolder.question);
                intent.putExtra("IS_EDITABLE", editable);
                viewHolder.itemView.getContext().startActivity(intent);
            }
        });

        // Checked on each touch, so setEditable(false) stops swiping on visible rows without a
        // rebind.
        viewHolder.swipeLayout.addSwipeDenier(new SwipeLayout.SwipeDenier() {
            @Override
            public boolean shouldDenySwipe(MotionEvent ev) {
                return !editable;
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's open layout is dropped from the item manager before the template is
                // removed. All rows are closed afterwards.
                mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                removeQuestion(viewHolder.question);
                mItemManger.closeAllItems();
            }
        });

        mItemManger.bindView(viewHolder.itemView, position);


    } // end onBind

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_question_template, parent, false);
        return new QuestionViewHolder(itemView);
    }

    /**
     * Looks the template up with equals, deletes it in the database by Uuid, then removes and
     * notifies. A template not in the list is ignored.
     */
    public final void removeQuestion(Eldanex question) {
        if (this.questions.contains(question)) {
            int pos = questions.indexOf(question);
            DbManager dbManager = DbManager.getInstance();
            dbManager.deleteBehaviour(this.questions.get(pos).getUuid());
            this.questions.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    /**
     * Does not notify the adapter. Bound rows still pick up the change because their listeners
     * read the field when events occur.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
