/*
 * Checks GauthToken.parse on strings made of a prefix, a bar and a JSON object. The gauth prefix
 * gives the token and a nested auth map, in which arrays become lists and objects become maps. Any
 * other prefix gives null. Truncated JSON comes out as a RuntimeException whose cause is the
 * parser's IOException.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GauthTokenTest {

    @Test
    public void parsesTokenAndNestedAuth() {
        GauthToken t = GauthToken.parse(
                "gauth|{\"token\":\"abc\",\"auth\":{\"uid\":\"u1\",\"roles\":[\"a\",\"b\"],\"meta\":{\"n\":2}}}");
        assertEquals("abc", t.getToken());
        assertEquals("u1", t.getAuth().get("uid"));
        assertEquals(Arrays.asList("a", "b"), t.getAuth().get("roles"));
        // The JSON number 2 equals the Integer 2, so whole numbers come back as Integer.
        assertEquals(2, ((Map<?, ?>) t.getAuth().get("meta")).get("n"));
    }

    @Test
    public void otherPrefixGivesNull() {
        assertNull(GauthToken.parse("basic|{\"token\":\"abc\"}"));
    }

    @Test
    public void brokenJsonIsRefused() {
        try {
            GauthToken.parse("gauth|{\"token\":");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        try {
            // JsonParser.parse refuses a top-level array with an IOException instead of returning
            // something.
            JsonParser.parse("[1,2]");
            fail();
        } catch (IOException expected) {
        }
    }
}
