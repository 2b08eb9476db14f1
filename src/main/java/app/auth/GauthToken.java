/*
 * Parses a login token made of the prefix gauth| and a JSON object into a token string and an auth
 * map.
 */
package app.auth;

import java.io.IOException;
import java.util.Map;

public class GauthToken {
    public final String token;
    public final Map<String, Object> auth;

    public GauthToken(String token, Map<String, Object> auth) {
        this.token = token;
        this.auth = auth;
    }

    public static GauthToken parse(String gauthLoginToken) {
        final String prefixGauth = "gauth|";

        // Input with any other prefix returns null instead of throwing; a null input fails at
        // startsWith.
        if (!gauthLoginToken.startsWith(prefixGauth)) {
            return null;
        }
        String json = gauthLoginToken.substring(prefixGauth.length());
        try {
            // Missing keys leave the fields null, and a value of the wrong type fails at the cast;
            // JSON read errors become unchecked.
            Map<String, Object> map = JsonParser.parse(json);
            String token = (String) map.get("token");
            Map<String, Object> auth = (Map<String, Object>) map.get("auth");
            return new GauthToken(token, auth);
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse gauth token", e);
        }
    }

    public Map<String, Object> getAuth() {
        return auth;
    }

    public String getToken() {
        return token;
    }
}
