/*
 * Checks that EldanexJson turns picklist text into stored XML and back, and that each reply parser
 * treats error lines, HTML and unsuccessful JSON as a failure without throwing. getLastError holds
 * the latest failure text: either the raw ERROR line or the Message of an unsuccessful JSON reply.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Picklist stored form and the failure paths of the reply parsers. */
@RunWith(RobolectricTestRunner.class)
public class EldanexJsonTest {

    @Test
    public void picklistRoundTrip() {
        // One item per line as label;value. The asserts show the rules: blank lines are dropped,
        // spaces around label and value are trimmed, a missing value becomes 0.0, and # is kept as
        // it is. Only the last semicolon splits, so A<B & "C";x;3 gives the label A<B & "C";x and
        // the value 3.0, and the XML characters survive the round trip.
        String xml = EldanexJson.toListXml("Good;2\n\n Fair ; 1.5 \nPoor\nSkip;#\nA<B & \"C\";x;3\n");
        Pair<List<String>, List<String>> p = EldanexJson.parseListItemPairs(xml);
        assertEquals("[Good, Fair, Poor, Skip, A<B & \"C\";x]", p.first.toString());
        assertEquals("[2.0, 1.5, 0.0, #, 3.0]", p.second.toString());
        // null and empty input give empty lists rather than null.
        assertTrue(EldanexJson.parseListItemPairs(null).first.isEmpty());
        assertTrue(EldanexJson.parseListItemPairs("").second.isEmpty());
    }

    @Test
    public void failedRepliesAreFailures() {
        assertFalse(EldanexJson.parseDefaultResponse(null));
        assertFalse(EldanexJson.parseDefaultResponse("ERROR IO:3 connection refused"));
        assertEquals("ERROR IO:3 connection refused", EldanexJson.getLastError());
        // An HTML error page with a trailing carriage return also counts as a failure.
        assertFalse(EldanexJson.parseDefaultResponse("<html>Server Error</html>\r"));
        assertFalse(EldanexJson.parseDefaultResponse("{\"d\":{\"Success\":false,\"Message\":\"Not logged in\"}}"));
        assertEquals("Not logged in", EldanexJson.getLastError());
        assertFalse(EldanexJson.parseBooleanResult("{\"d\":false}\r\n"));
        assertTrue(EldanexJson.parseBooleanResult("{\"d\":true}\r\n"));
        // The count parser gives 0 for an error reply.
        assertEquals(0, EldanexJson.parseCount("ERROR IO:x"));
        assertNull(EldanexJson.parseEldanex("{\"d\":{\"Success\":false,\"Message\":\"Unknown\"}}", false));
        assertNull(EldanexJson.parseTemplate("ERROR Malformed:no protocol"));
        assertTrue(EldanexJson.parseTemplateList("ERROR IO:x").isEmpty());
        // After the failed list parse the template count reads 0.
        assertEquals(0, EldanexJson.getTemplateCount());
        assertTrue(EldanexJson.parseWalkabouts("ERROR IO:x").isEmpty());
    }
}
