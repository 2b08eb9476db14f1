/*
 * Re-exports the view_tree_lifecycle_owner view id from the app's R class.
 */
package app.res;

import bradator.android.R;

public final class ResourceIds {
    public static final int view_tree_lifecycle_owner = R.id.view_tree_lifecycle_owner;
}
