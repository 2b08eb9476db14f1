/*
 * Tests RemoteClient and WebServiceClient against the server from ServerFixture, which the JVM
 * uses as its HTTP proxy, so requests to fixed hosts reach it. Public searches return pages of
 * ten, and each search sets EldanexJson's static template count as a side effect. Private searches
 * need a login first. A download returns the whole template tree and raises the level shown by
 * later searches. The last two tests check the retry delay and the cloud-request status, whose
 * text ends up in WebServiceClient.errorLog.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.eldanex.Contact;
import app.eldanex.Eldanex2;

/** Template library searches and downloads (public template server and company server), cloud-request status. */
@RunWith(RobolectricTestRunner.class)
public class RemoteClientTest {
    ServerFixture f;
    RemoteClient client;

    @Before
    public void setUp() throws Exception {
        f = new ServerFixture();
        client = new RemoteClient(f.settings());
    }

    @After
    public void tearDown() {
        f.stop();
    }

    @Test
    public void publicLibraryPagesSearchesAndDownloads() {
        // Offset 0 returns the first ten of twelve templates; offset 10 returns the remaining two.
        List<Contact> page1 = client.searchTemplates("", "", 0, false);
        assertEquals(10, page1.size());
        assertEquals(12, EldanexJson.getTemplateCount());
        assertEquals("PT1", page1.get(0).getTemplateId());
        assertEquals(2, page1.get(0).level);
        // A null search value gives the same listing as an empty one.
        assertEquals(2, client.searchTemplates("", null, 10, false).size());

        // Searching by AUTHOR returns only that author's templates, and the count drops to the
        // number of matches.
        List<Contact> byAuthor = client.searchTemplates("AUTHOR", "Ben Cole", 0, false);
        assertEquals(3, byAuthor.size());
        assertEquals(3, EldanexJson.getTemplateCount());
        assertEquals("Warehouse audit", byAuthor.get(0).getTemplateName());
        assertEquals(1, client.searchTemplates("NAME", "ladder", 0, false).size());

        Eldanex2 t = client.getTemplate("PT2", false);
        assertEquals("PT2", t.getServerId());
        assertEquals("Warehouse audit", t.getName());
        assertEquals("Warehouse audit: area tidy", t.getRoutes().get(0).getResults().get(0).getQuestionText());
        // the download counts
        assertEquals(4, client.searchTemplates("NAME", "Warehouse", 0, false).get(0).level);
    }

    @Test
    public void privateLibraryNeedsLogin() {
        // Before login a private search returns an empty list rather than failing.
        assertTrue(client.searchTemplates("", "", 0, true).isEmpty());
        assertTrue(client.login("inspector", "secret"));
        // After login the server reports interface version 4.
        assertEquals(4, client.fetchInterfaceVersion());
        List<Contact> list = client.searchTemplates("", "", 0, true);
        assertEquals(1, list.size());
        assertEquals(1, EldanexJson.getTemplateCount());
        Eldanex2 t = client.getTemplate(list.get(0).getTemplateId(), true);
        assertEquals(2, t.getRoutes().get(0).getResults().size());
        assertTrue(client.logout());
        // After logout a private download returns null.
        assertEquals(null, client.getTemplate("CT1", true));
    }

    @Test
    public void retriesWaitBetweenAttempts() {
        long start = System.currentTimeMillis();
        // The elapsed wall-clock time shows that backoffDelay(3) really sleeps, for at least 800
        // ms.
        WebServiceClient.backoffDelay(3);
        assertTrue(System.currentTimeMillis() - start >= 800);
    }

    @Test
    public void cloudRequestStatus() {
        assertTrue(WebServiceClient.checkRequestStatus("owner@example.com", false));
        assertEquals("ACTIVE", WebServiceClient.errorLog);
        assertFalse(WebServiceClient.checkRequestStatus("nobody@example.com", false));
        // With true as the second argument the unknown address passes, and the status text becomes
        // PENDING.
        assertTrue(WebServiceClient.checkRequestStatus("nobody@example.com", true));
        assertEquals("PENDING", WebServiceClient.errorLog);
    }
}
