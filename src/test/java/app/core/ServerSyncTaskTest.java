/*
 * Runs ServerSyncTask against the test company server and checks the status changes and files the
 * server recorded, together with the local database afterwards. inspection stores a record and
 * then its status; closed adds a signature image, one section and one question with a photo and a
 * sound made by file. A task built with empty credentials and no inspection does a full sync,
 * while one given credentials and an inspection uploads only that inspection. Each test waits up
 * to 60 seconds through ServerFixture.await.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import bradator.android.R;
import bradator.android.activities.SyncroResults;

/** Dashboard sync and single upload: ServerSyncTask against the stand-in company server. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTaskTest {
    ServerFixture f;
    DbManager db;

    @Before
    public void setUp() throws Exception {
        f = new ServerFixture();
        db = DbManager.getInstance();
    }

    @After
    public void tearDown() {
        f.stop();
    }

    /**
     * Inserts first and then saves the status with updateEldanex.
     */
    Eldanex2 inspection(String id, String serverId, EldanexStatus status) {
        Eldanex2 e = new Eldanex2();
        e.setEldanexId(id);
        e.setServerId(serverId);
        e.setName("Inspection " + id);
        db.insertEldanex(e);
        e.setStatus(status);
        db.updateEldanex(e);
        return e;
    }

    String file(String name) throws Exception {
        File file = new File(f.activity.getFilesDir(), name);
        // .amr files get four arbitrary bytes; other files become a blank 40x30 image in the
        // format named by the last three characters, so photo…jpg is written as jpg and sign…png
        // as png.
        if (name.endsWith(".amr")) {
            Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        } else {
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), file);
        }
        return file.getAbsolutePath();
    }

    /** A closed inspection with a signature, one section and one question with a photo and a sound. */
    Eldanex2 closed(String id) throws Exception {
        Eldanex2 e = inspection(id, "", EldanexStatus.READY);
        e.setSignaturePath(file("sign" + id + ".png"));
        db.updateEldanex(e);
        EldanexFilter section = new EldanexFilter();
        section.setItemId("S" + id);
        section.setServerId("");
        section.setEldanexId(id);
        section.setTitle("Section");
        db.insertInspectionItem(section);
        Eldanex q = new Eldanex();
        q.setUuid("Q" + id);
        q.setServerId("");
        q.setSectionId("S" + id);
        q.questionText = "Question";
        q.dateType = Eldanex.DateType.R;
        q.firstPhotoPath = file("photo" + id + ".jpg");
        q.soundPath = file("sound" + id + ".amr");
        db.insertBehaviour(q);
        return e;
    }

    @Test
    public void fullSyncDownloadsRemovesRejectsUploadsAndPrunes() throws Exception {
        // Six signed inspections with no server id. After the upload 100000000009 is signed too,
        // making seven; keeping five removes two, and the asserts expect 100000000001 and
        // 100000000004 gone and 100000000005 kept.
        for (String id : Arrays.asList("100000000001", "100000000004", "100000000005", "100000000006",
                "100000000007", "100000000008")) {
            inspection(id, "", EldanexStatus.SIGNED);
        }
        inspection("100000000002", "W3", EldanexStatus.CANCELLED);
        inspection("100000000003", "W2", EldanexStatus.OPEN);
        closed("100000000009");

        // Empty user, empty password and a null inspection make this a full sync using the stored
        // settings.
        ServerSyncTask task = new ServerSyncTask(f.activity, "", "", null);
        task.execute();
        f.await(task, 60);

        // On failure the message shows the task's log and error log; the list follows the order in
        // which the server recorded the changes.
        assertEquals(task.log + task.errorLog, "[W1=TM, W2=KM, W3=RR, W1000=RS]", f.server.statusChanges().toString());
        // Each file name joins the server id given to its record with the part: the signature of
        // inspection W1000, and the picture and sound of question B1002.
        assertEquals("[W1000_Signature, B1002_Picture, B1002_Sound]", f.server.receivedFiles().toString());
        // uploaded: server ids kept locally, signed
        Eldanex2 up = db.getEldanex(null, "100000000009");
        assertEquals("W1000", up.getServerId());
        assertEquals(EldanexStatus.SIGNED, up.getStatus());
        EldanexFilter section = up.loadRoutes(null).get(0);
        assertEquals("I1001", section.getServerId());
        assertEquals("B1002", section.loadResults(null).get(0).getServerId());
        assertEquals("Inspection 100000000009", f.server.inspection("W1000").get("Name"));
        // downloaded RM inspection, with its sections and questions
        Eldanex2 down = db.getEldanex(null, db.getEldanexIdBySync("W1"));
        assertEquals("Monthly safety walk", down.getName());
        assertEquals(EldanexStatus.OPEN, down.getStatus());
        assertEquals(2, down.loadRoutes(null).size());
        assertEquals(2, down.getRoutes().get(0).loadResults(null).size());
        // KR removed, rejected one removed when pruning, only the 5 newest signed kept
        assertNull(db.getEldanex(null, "100000000003"));
        assertNull(db.getEldanex(null, "100000000002"));
        assertNull(db.getEldanex(null, "100000000001"));
        assertNull(db.getEldanex(null, "100000000004"));
        assertEquals(EldanexStatus.SIGNED, db.getEldanex(null, "100000000005").getStatus());
    }

    @Test
    public void singleUploadSendsOnlyThatInspection() throws Exception {
        closed("100000000011");
        Eldanex2 mine = closed("100000000012");

        ServerSyncTask task = new ServerSyncTask(f.activity, "inspector", "secret", mine);
        task.execute();
        f.await(task, 60);

        // Only the chosen inspection gets a status change; the other closed one stays READY.
        assertEquals("[W1000=RS]", f.server.statusChanges().toString());
        assertEquals(EldanexStatus.SIGNED, db.getEldanex(null, "100000000012").getStatus());
        assertEquals(EldanexStatus.READY, db.getEldanex(null, "100000000011").getStatus());
    }

    @Test
    public void missingSignatureImageStillUploadsTheRest() throws Exception {
        Eldanex2 mine = closed("100000000014");
        // Points the signature at a file that does not exist.
        mine.setSignaturePath(new File(f.activity.getFilesDir(), "gone.png").getAbsolutePath());
        db.updateEldanex(mine);

        ServerSyncTask task = new ServerSyncTask(f.activity, "inspector", "secret", mine);
        task.execute();
        f.await(task, 60);

        assertEquals("[W1000=RS]", f.server.statusChanges().toString());
        // The missing signature is skipped, but the picture, the sound and the status change still
        // reach the server.
        assertEquals("[B1002_Picture, B1002_Sound]", f.server.receivedFiles().toString());
    }

    @Test
    public void unreadableUploadReplyIsAnErrorNotACrash() throws Exception {
        closed("100000000015");
        // Every request through this client gets the same bare success object with no other
        // fields.
        RemoteClient accepts = new RemoteClient(f.settings()) {
            @Override
            public String post(String url, org.json.JSONObject params) {
                return "{\"d\":{\"Success\":true}}";
            }
        };
        // Calls uploadWalkabouts directly without executing the task; it returns true and the
        // inspection stays READY, so the short reply causes no exception.
        assertTrue(new ServerSyncTask(f.activity, "", "", null).uploadWalkabouts(accepts, false));
        assertEquals(EldanexStatus.READY, db.getEldanex(null, "100000000015").getStatus());
    }

    @Test
    public void resizingClosesTheResizedFiles() throws Exception {
        // Sixty entries, all the same generated jpg.
        java.util.ArrayList<String> photos = new java.util.ArrayList<>(java.util.Collections.nCopies(60, file("many.jpg")));
        // Counts this process's open file descriptors through /proc/self/fd, which exists on
        // Linux.
        int open = new File("/proc/self/fd").list().length;
        assertEquals(60, StorageUtil.resizeImages(f.activity, photos, 800).size());
        // Fewer than 30 extra descriptors after resizing 60 files shows that the files are not
        // left open one per file.
        assertTrue(new File("/proc/self/fd").list().length < open + 30);
    }

    @Test
    public void wrongPasswordChangesNothing() throws Exception {
        closed("100000000013");
        // The full sync below has empty credentials of its own, so it reads this wrong password
        // from the stored settings.
        app.eldanex.AppSettings s = f.settings();
        s.setUserPass("wrong");
        app.eldanex.SettingsStore.saveSettings(f.activity, s);

        ServerSyncTask task = new ServerSyncTask(f.activity, "", "", null);
        task.execute();
        f.await(task, 60);

        assertTrue(f.server.statusChanges().isEmpty());
        assertEquals(EldanexStatus.READY, db.getEldanex(null, "100000000013").getStatus());
        // An empty string, not null, means no local inspection maps to W1, so nothing was
        // downloaded.
        assertEquals("", db.getEldanexIdBySync("W1"));
        // the result notification opens the log
        NotificationManager nm = (NotificationManager) f.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1's content intent opens SyncroResults, with the result title in COMRESULT
        // and the log in COMLOG.
        Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(SyncroResults.class.getName(), open.getComponent().getClassName());
        assertEquals(f.activity.getString(R.string.dlg_srv_sync_errors), open.getStringExtra("COMRESULT"));
        assertTrue(open.getStringExtra("COMLOG").contains(f.activity.getString(R.string.dlg_srv_error_login)));
    }
}
