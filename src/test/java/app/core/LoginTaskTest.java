/*
 * Runs LoginTask against the test server from ServerFixture to ask whether an inspection with a
 * given server id may be closed. Each test gets a fresh server, and tearDown stops it and clears
 * the proxy properties. close starts the task as user inspector and waits up to 30 seconds for it
 * to finish, after which get returns its boolean result. W1 may be closed, W3 is refused with a
 * dialog shown, and a wrong password fails with the login error.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bradator.android.R;

/** Closing an inspection that came from the server: LoginTask asks CanCloseEldanex. */
@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest {
    ServerFixture f;

    @Before
    public void setUp() throws Exception {
        f = new ServerFixture();
    }

    @After
    public void tearDown() {
        f.stop();
    }

    LoginTask close(String pass, String serverId) throws Exception {
        LoginTask task = new LoginTask(f.activity, f.settings(), "inspector", pass, serverId);
        task.execute();
        // await idles the main looper until the task is FINISHED, so onPostExecute has run before
        // get and the fragment checks.
        f.await(task, 30);
        return task;
    }

    @Test
    public void serverDecidesWhetherItMayClose() throws Exception {
        assertTrue(close("secret", "W1").get());
        // On success no fragment tagged dialog is added.
        assertNull(f.activity.getFragmentManager().findFragmentByTag("dialog"));

        LoginTask refused = close("secret", "W3");
        assertFalse(refused.get());
        assertEquals(f.activity.getString(R.string.dlg_item_notclose), refused.errorDetail);
        // A refusal shows its message in a fragment tagged dialog on the framework fragment
        // manager.
        assertNotNull(f.activity.getFragmentManager().findFragmentByTag("dialog"));

        LoginTask badPassword = close("wrong", "W1");
        assertFalse(badPassword.get());
        assertEquals(f.activity.getString(R.string.dlg_srv_error_login), badPassword.errorDetail);
    }
}
