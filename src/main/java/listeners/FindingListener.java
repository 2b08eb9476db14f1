package listeners;

import app.eldanex.Eldanex;

/**
 * Host of FindingDetailFragment: told which finding the photo dialogs act on.
 */
public interface FindingListener {
    void setFinding(Eldanex finding);
}
