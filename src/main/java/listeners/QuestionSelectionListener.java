package listeners;

/**
 * Host of NewQuestionDialog: told the position of the chosen question type.
 */
public interface QuestionSelectionListener {
    void onQuestionSelected(int type);
}
