// Stand-in for cloud database transactions (a hosted tree database that can't be had here): the
// handler a session runs, and the result that tells the session to write the new value.
package app.cloud;

public final class CloudTransaction {

    private CloudTransaction() {
    }

    public interface Handler {
        Result doTransaction(CloudMutableData data);

        void onComplete(CloudError error, boolean committed, CloudNode node);
    }

    public static final class Result {
        final boolean committed;

        private Result(boolean committed) {
            this.committed = committed;
        }
    }

    /** Write the value set on the data. */
    public static Result success(CloudMutableData data) {
        return new Result(true);
    }
}
