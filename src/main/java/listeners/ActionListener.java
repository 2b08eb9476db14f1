package listeners;

/**
 * Host of a section or question list. The adapters only hold it (QuestionAdapter,
 * QuestionTemplateAdapter, ItemListAdapter); no method is called on it.
 */
public interface ActionListener {
    default void onItemCallback(String id) {
    }
}
