// Stand-in for a session on the cloud template database (a hosted tree database that can't be had
// here): a place in the tree store of CloudDatabase, with reads and transactions there. Results are
// handed to the callbacks on the main thread, as the hosted service does.
package app.cloud;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudDatabaseSession {

    private final CloudDatabase database;
    private final String[] path;

    CloudDatabaseSession(CloudDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    /** The session one or more levels down; "a/b" goes down two. */
    public CloudDatabaseSession child(String name) {
        List<String> next = new ArrayList<>(Arrays.asList(path));
        for (String part : name.split("/")) {
            if (!part.isEmpty()) next.add(part);
        }
        return new CloudDatabaseSession(database, next.toArray(new String[0]));
    }

    public String getDatabaseName() {
        return database.getName();
    }

    /** Reads the node here once; an absent node is read as a node with no value. */
    public void read(final ProgressNotifier notifier) {
        final String error;
        final CloudNode node;
        if (database.tree() == null) {
            error = database.loadError();
            node = null;
        } else {
            error = null;
            node = new CloudNode(key(), database.get(path));
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    notifier.onError(new CloudError(error));
                } else {
                    notifier.onSuccess(node);
                }
            }
        });
    }

    /**
     * Runs the handler on the present value here; when it answers success the value it set is
     * written. onComplete then gets the error (or null), whether it was written, and the node.
     */
    public void runTransaction(final CloudTransaction.Handler handler) {
        CloudError error = null;
        boolean committed = false;
        CloudNode node = null;
        if (database.tree() == null) {
            error = new CloudError(database.loadError());
        } else {
            synchronized (database) {
                CloudMutableData data = new CloudMutableData(database.get(path));
                try {
                    CloudTransaction.Result result = handler.doTransaction(data);
                    if (result != null && result.committed) {
                        database.set(path, data.getValue());
                        committed = true;
                    }
                } catch (RuntimeException e) {
                    error = new CloudError("transaction failed: " + e);
                }
                node = new CloudNode(key(), database.get(path));
            }
        }
        final CloudError e = error;
        final boolean c = committed;
        final CloudNode n = node;
        post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(e, c, n);
            }
        });
    }

    private String key() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
