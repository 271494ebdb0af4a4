/*
 * Runs the ExampleApp tests against the 002 interceptor, which asks the token server's introspect
 * path. Besides status and body, introspected finds the introspection request each call produced
 * through its X-Case header, so the test can check what was sent.
 */
package de.talvario.oauth.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.talvario.oauth.example.ExampleApp;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class IntrospectionTest extends ExampleApp {

    private static final String DENIED = "Access denied for this resource";

    @Test
    public void publicMethodPassesAndDenyAllIsUnauthorized() {
        assertEquals("200 open to all", get("/example/public"));
        // Here DenyAll gives 401 with the usual error, where 001 answers 403.
        assertEquals("401 {\"error\":\"" + DENIED + "\"}", get("/example/closed"));
    }

    @Test
    public void introspectionAdmitsActiveTokensWithTheirUser() {
        String run = "run-" + System.nanoTime();
        assertEquals("200 {\"userId\":\"bob\"}", get("/example/read", "X-Case: " + run + "-read", "Authorization: Bearer tok-bob"));
        // Sends a second token, a cookie and two forwarded addresses next to the Bearer token.
        // These let the test check which headers reach the token server and in what form.
        assertEquals("200 <userId>alice</userId>", get("/example/admin", "X-Case: " + run + "-admin",
                "Authorization: Bearer tok-alice", "__access_token: tok-bob", "Cookie: session=1",
                "X-Forwarded-For: 127.0.0.5, 127.0.0.6"));
        assertEquals("401 {\"error\":\"" + DENIED + "\"}", get("/example/read", "Authorization: Bearer tok-carol"));
        assertEquals("401 " + DENIED, get("/example/plain", "Authorization: Bearer tok-unknown"));

        JsonNode read = introspected(run + "-read");
        // read asks scopes only, so scopes is the array ["read"] and roles serializes as null.
        assertEquals("tok-bob [\"read\"] null", read.path("token").asText() + " " + read.path("scopes") + " " + read.path("roles"));
        JsonNode admin = introspected(run + "-admin");
        assertEquals("null [\"admin\"]", admin.path("scopes") + " " + admin.path("roles"));
        JsonNode headers = admin.path("request_headers");
        assertEquals("127.0.0.5", headers.path("x-forwarded-for").asText());
        for (Iterator<String> names = headers.fieldNames(); names.hasNext();) {
            // Names are lowered before comparing, so any spelling of these credential headers
            // fails the test.
            String name = names.next().toLowerCase();
            assertFalse(name, Arrays.asList("cookie", "authorization", "__access_token").contains(name));
        }
    }

    /** The introspection request that the stand-in got for the request with the given X-Case header */
    private static JsonNode introspected(String run) {
        for (JsonNode request : stub.received.get("/introspect")) {
            // The tag is looked up under the key X-Case exactly as it was sent.
            if (run.equals(request.path("request_headers").path("X-Case").asText())) {
                return request;
            }
        }
        throw new AssertionError("no introspection for " + run);
    }
}
