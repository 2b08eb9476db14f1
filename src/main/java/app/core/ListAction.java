/*
 * Actions a list entry can trigger: delete, show detail, or edit.
 */
package app.core;

public enum ListAction {
   DELETE,
   DETAIL,
   EDIT,
}
