/*
 * Drives template import through MainActivity the way a user does. The shadow content resolver
 * serves the picked file's content, the activity result starts the import, and the template count
 * is compared before and after. A valid XML file adds one template named Imported, while text that
 * is not a template shows the error toast and adds nothing.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import app.eldanex.Eldanex2;
import bradator.android.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TemplateImportTaskTest {

    /**
     * Smallest template the tests import: a name, an author and one section holding one item.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><WATemplate><Name>Imported</Name>"
            + "<Author>Me</Author><InspectionItems><InspectionItem><Description>Hall</Description><BehaviourItems>"
            + "<BehaviourItem><Description>Lights work</Description><Kind>1</Kind></BehaviourItem>"
            + "</BehaviourItems></InspectionItem></InspectionItems></WATemplate>";

    @Before
    public void runTasksWhenStarted() {
        // Runs each AsyncTask's background work inline on the calling thread, so the import
        // finishes inside onActivityResult instead of on a worker thread the test would have to
        // wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The file comes back from the file picker (request 2222) and is read through the content resolver. */
    private static void pick(MainActivity main, String content) {
        Uri uri = Uri.parse("content://picker/template.xml");
        shadowOf(main.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        main.onActivityResult(2222, Activity.RESULT_OK, new Intent().setData(uri));
        // Idling the main looper runs whatever the import posted back to the main thread, such as
        // the toast, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedXmlBecomesANewTemplate() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int before = Eldanex2.loadTemplates(main).size();
        pick(main, XML);
        assertEquals(before + 1, Eldanex2.loadTemplates(main).size());
        boolean found = false;
        for (Eldanex2 t : Eldanex2.loadTemplates(main)) {
            found |= "Imported".equals(t.getName());
        }
        assertEquals(true, found);
    }

    @Test
    public void unreadableFileShowsTheErrorToast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int before = Eldanex2.loadTemplates(main).size();
        pick(main, "this is not a template");
        assertEquals(main.getString(bradator.android.R.string.error_retrieving_template),
                ShadowToast.getTextOfLatestToast());
        assertEquals(before, Eldanex2.loadTemplates(main).size());
    }
}
