package app.listener;

import app.eldanex.Eldanex;

/**
 * Checks and stores the values entered in EditFindingValueDialog; false keeps the dialog open.
 */
public interface FindingValidator {
    boolean applyValues(Eldanex finding, String value1, String value2);
}
