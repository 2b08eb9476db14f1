package app.listener;

/**
 * Adapter of a list that ItemSwipeCallback drags (move) and swipes away (dismiss).
 */
public interface ItemActionListener {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
