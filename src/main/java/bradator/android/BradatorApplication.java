/*
 * This application object installs MultiDex, publishes itself as a static instance in onCreate,
 * and creates its billing holder there. It keeps a list of pending names, premium and user id
 * values, a sync flag, a static data directory, and a map from activity class name to
 * ProgressTasks. Tasks registered for an activity class are handed each resumed instance of that
 * class and null when it pauses.
 */
package bradator.android;

import android.app.Activity;
import android.content.Context;

import androidx.multidex.MultiDexApplication;

import app.core.ProgressTask;

import app.listeners.ActivityLifecycleListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import bradator.android.billing.util.BillingDataSource;

public class BradatorApplication
        extends MultiDexApplication
        implements ActivityLifecycleListener {

    /**
     * This is null until onCreate runs, and getInstance returns it as it is.
     */
    public static BradatorApplication instance;
    /**
     * The map is keyed by canonical class name, so every instance of one activity class shares one
     * task list.
     */
    public Map<String, List<ProgressTask<?, ?, ?>>> activityCallbacks;
    public BillingHolder billingHolder;
    public static final String[] emptyArray = new String[0];
    public static final String[] subscriptionSkus = new String[] {
        "safety.power.year", "safety.power.month"
    };
    public static final String[] emptyArray2 = new String[0];
    public boolean premiumFlag;
    public String userId;
    public static File dataDir;

    public class BillingHolder {
        public final BillingDataSource repository;

        /**
         * One holder is created per onCreate, with this application passed as the context.
         */
        public BillingHolder() {
            repository = BillingDataSource.getInstance(BradatorApplication.this,
                emptyArray,
                subscriptionSkus,
                emptyArray2);
        }
    }

    public BradatorApplication() {
        // The defaults are not premium, an empty user id, an empty pending list and no task lists.
        activityCallbacks = new HashMap<String, List<ProgressTask<?, ?, ?>>>();
        pending = new ArrayList<String>();
        setPremium(false);
        setUserId("");
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed as soon as the base context is attached, before onCreate runs.
        androidx.multidex.MultiDex.install(this);
    }

    @Override
    public void
    onCreate() {
        super.onCreate();
        instance = this;

        // Launch Billing client
        billingHolder = new BillingHolder();
    }

    public static synchronized BradatorApplication
    getInstance() {
        return(instance);
    }

    public void
    onPurchaseUpdate(String token, String orderId, String sku) {
    }

    public void
    onPurchaseSuccess(String sku) {
    }

    public boolean
    addPending(String name) {
        // Duplicates are allowed, and the result is always true.
        pending.add(name);
        return(true);
    }

    public boolean
    removePending(String name) {
        if (!isPending(name)) {
            return(false);
        }

        // Only the first occurrence is removed: after adding "a" twice and removing it once,
        // isPending("a") is still true.
        pending.remove(pending.indexOf(name));
        return(true);
    }

    @Override
    public boolean
    isPending(String name) {
        return(pending.contains(name));
    }

    public boolean
    isPremium() {
        return(premiumFlag);
    }

    public static void
    setDataDir(File dirArg) {
        // The directory is static, so it is shared across the process and null until set.
        dataDir = dirArg;
    }

    public static File
    getDataDirectory() {
        return(dataDir);
    }

    public void 
    registerCallback(Activity activity, ProgressTask<?, ?, ?> task) {
        String name = activity.getClass().getCanonicalName();
        List<ProgressTask<?, ?, ?>> taskList = activityCallbacks.get(name);
        if (taskList == null) {
            taskList = new ArrayList<ProgressTask<?, ?, ?>>();
            activityCallbacks.put(name, taskList);
        }
        // A task registered twice appears twice and is handed the activity twice.
        taskList.add(task);
    }

    public void
    onActivityResumed(Activity activity) {
        String name = activity.getClass().getCanonicalName();
        List<ProgressTask<?, ?, ?>> taskList = activityCallbacks.get(name);
        if (taskList != null) {
            for (ProgressTask<?, ?, ?> task: taskList) {
                // Every task listed for this class receives the resumed activity.
                task.attachActivity(activity);
            }
        }
    }

    public void
    onActivityPaused(Activity activity) {
        String name = activity.getClass().getCanonicalName();
        List<ProgressTask<?, ?, ?>> taskList = activityCallbacks.get(name);
        if (taskList != null) {
            for (ProgressTask<?, ?, ?> task: taskList) {
                // Each task is handed null while an activity of this class is paused.
                task.attachActivity(null);
            }
        }
    }

    public void 
    unregisterCallback(ProgressTask<?, ?, ?> task) {

        Set<Map.Entry<String,List<ProgressTask<?, ?, ?>>>> entries
            = activityCallbacks.entrySet();

        for (Map.Entry<String, List<ProgressTask<?, ?, ?>>> entry: entries) {
            List<ProgressTask<?, ?, ?>> lst = entry.getValue();
            for (int i = 0; i < lst.size(); i++) {
                // Tasks are matched by identity, and only the first match in each list is removed.
                if (lst.get(i) == task) {
                    lst.remove(i);
                    break;
                }
            }
            if (lst.size() == 0) {
                // Breaking right after removing the emptied list stops iteration before the
                // entry-set iterator advances past the change. Lists after this one are not
                // visited.
                activityCallbacks.remove(entry.getKey());
                break;
            }
        }
    }

    public void
    setPremium(boolean flag) {
        premiumFlag = flag;
    }

    public void
    setUserId(String idArg) {
        userId = idArg;
    }

    // Set by ServerSyncTask while it runs; read as isSyncInProgress().
    public boolean syncing;

    public void setSyncing(boolean flag) { syncing = flag; }

    public boolean isSyncInProgress() { return syncing; }

    public ArrayList<String> pending;
}
