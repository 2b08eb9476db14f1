package app.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.eldanex.AppSettings;
import app.eldanex.DbManager;
import app.eldanex.SettingsStore;
import stub.server.StandInServer;

/**
 * The stand-in server on a free loopback port (the fixed template and cloud hosts reached through it as the JVM's
 * HTTP proxy), an activity, the database, and the settings pointing at the server with the user inspector/secret.
 */
public class ServerFixture {
    public final StandInServer server;
    public final Activity activity;

    public ServerFixture() throws Exception {
        server = new StandInServer(new File("stubs/server/data"), Files.createTempDirectory("srv").toFile());
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DbManager.init(activity.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtil.createStorageDirs(activity);
        // a device has an ANDROID_ID; Robolectric's is empty
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        AppSettings settings = SettingsStore.loadSettings(activity);
        settings.setConnString(server.url());
        settings.setUserId("inspector");
        settings.setUserPass("secret");
        SettingsStore.saveSettings(activity, settings);
    }

    public AppSettings settings() {
        return SettingsStore.loadSettings(activity);
    }

    /** Waits for a started task until its onPostExecute has run on the main thread. */
    public void await(AsyncTask<?, ?, ?> task, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    public void stop() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
