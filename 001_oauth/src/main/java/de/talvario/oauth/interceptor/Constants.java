package de.talvario.oauth.interceptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read from oauth.properties on the class path; a system property of the same name
 * overrides a value.
 */
public class Constants {

    private static final Properties settings = new Properties();

    static {
        try (InputStream in = Constants.class.getResourceAsStream("/oauth.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read oauth.properties", e);
        }
    }

    private static String get(String name) {
        // Read on every call, so a system property set at run time applies at once; the tests rely
        // on this to move oauth.server between calls.
        return System.getProperty(name, settings.getProperty(name));
    }

    /** Name of the header and request parameter that carry a bare access token */
    public static String get_tokenKey() {
        return get("oauth.tokenKey");
    }

    /** Base URL of the token server */
    public static String get_server() {
        return get("oauth.server");
    }

    /** Seconds between two window updates to the token server */
    public static long get_windowSeconds() {
        // Throws NumberFormatException when the setting is absent or not a whole number.
        return Long.parseLong(get("oauth.windowSeconds"));
    }
}
