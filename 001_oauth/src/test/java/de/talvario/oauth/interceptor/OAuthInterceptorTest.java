/*
 * Runs the ExampleApp tests against the 001 interceptor, with TokenServerStub started by
 * ExampleApp as the token server. Each test compares the status and body returned by get. Tests
 * that depend on the window update poll the bodies received at /window through awaitWindowRecords.
 * They tag requests with an X-Case header or token built from System.nanoTime, so records from
 * other tests or earlier calls cannot match.
 */
package de.talvario.oauth.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talvario.oauth.example.ExampleApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class OAuthInterceptorTest extends ExampleApp {

    private static final String DENIED = "Access denied for this resource";

    @Test
    public void publicMethodAndSwaggerListingNeedNoToken() {
        // Neither path carries a token, yet both pass.
        assertEquals("200 open to all", get("/example/public"));
        String listing = get("/swagger.json");
        assertTrue(listing, listing.startsWith("200 {\"swagger\"") && listing.contains("/example/read"));
    }

    @Test
    public void denyAllIsForbidden() {
        // DenyAll is refused with 403 and a JSON error, unlike the 401 of every refused token.
        assertEquals("403 {\"error\":\"Nobody can access this resource\"}", get("/example/closed"));
    }

    @Test
    public void tokenIsReadFromBearerHeaderTokenHeaderOrParameter() {
        // The same token is accepted in four places: a Bearer header, a __access_token header, a
        // __access_token parameter and an access_token parameter.
        assertEquals("200 carol", get("/example/plain", "Authorization: Bearer tok-carol"));
        assertEquals("200 carol", get("/example/plain", "__access_token: tok-carol"));
        assertEquals("200 carol", get("/example/plain?__access_token=tok-carol"));
        assertEquals("200 carol", get("/example/plain?access_token=tok-carol"));
    }

    @Test
    public void missingOrMalformedTokensAreRefusedAndQueued() throws InterruptedException {
        String run = "run-" + System.nanoTime();
        // Four refusals: no token, the Basic scheme, an empty Bearer value, and a Bearer value
        // carrying an OAuth 1 signature parameter. The refusal body follows each method's produced
        // type: JSON, XML or plain text.
        assertEquals("401 {\"error\":\"" + DENIED + "\"}", get("/example/read", "X-Case: " + run + "-none"));
        assertEquals("401 <error>" + DENIED + "</error>",
                get("/example/admin", "X-Case: " + run + "-basic", "Authorization: Basic tok-alice"));
        assertEquals("401 " + DENIED, get("/example/plain", "X-Case: " + run + "-empty", "Authorization: Bearer "));
        assertEquals("401 " + DENIED, get("/example/plain", "X-Case: " + run + "-oauth1",
                "Authorization: Bearer tok-alice, oauth_signature_method=\"HMAC-SHA1\""));
        // Each refusal must still reach the window exactly once with success false.
        // asBoolean(true) makes a record lacking success fail the check instead of passing.
        for (String kind : new String[] { "none", "basic", "empty", "oauth1" }) {
            List<JsonNode> records = awaitWindowRecords("X-Case", run + "-" + kind);
            assertEquals(kind, 1, records.size());
            assertEquals(kind, false, records.get(0).path("success").asBoolean(true));
        }
    }

    @Test
    public void tokenServerJudgesScopesAndRoles() {
        // The token server's table decides. For example, tok-carol is refused on read yet accepted
        // on plain, which asks for nothing, and tok-bob passes read but not admin.
        assertEquals("200 {\"userId\":\"bob\"}", get("/example/read", "Authorization: Bearer tok-bob"));
        assertEquals("401 {\"error\":\"" + DENIED + "\"}", get("/example/read", "Authorization: Bearer tok-carol"));
        assertEquals("200 <userId>alice</userId>", get("/example/admin", "Authorization: Bearer tok-alice"));
        assertEquals("401 <error>" + DENIED + "</error>", get("/example/admin", "Authorization: Bearer tok-bob"));
        assertEquals("401 " + DENIED, get("/example/plain", "Authorization: Bearer tok-unknown"));
    }

    @Test
    public void onlyTheFirstCheckOfATokenGoesIntoTheWindow() throws InterruptedException {
        // A nanoTime token is absent from both the token table and the LRUCache, so its first
        // check is marked for the window.
        String token = "tok-new-" + System.nanoTime();
        assertEquals("401 " + DENIED, get("/example/plain", "Authorization: Bearer " + token));
        // The second check finds the token in the LRUCache and leaves needServerSubmit false, so
        // only one record may arrive.
        assertEquals("401 " + DENIED, get("/example/plain", "Authorization: Bearer " + token));
        assertEquals(1, awaitWindowRecords("Authorization", "Bearer " + token).size());
        // With windowSeconds set to 1 in ExampleApp, 2500 ms spans at least two windows, so a
        // second record would have been posted by now.
        Thread.sleep(2500);
        assertEquals(1, awaitWindowRecords("Authorization", "Bearer " + token).size());
    }

    /** The window records the stand-in got whose request carried the given header, waiting up to ten seconds for one */
    private static List<JsonNode> awaitWindowRecords(String header, String value) throws InterruptedException {
        List<JsonNode> found = new ArrayList<>();
        // Up to 100 rounds of 100 ms give the ten seconds. A round rescans every batch, and the
        // loop stops after the first round with a match, so no record is counted twice.
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Thread.sleep(100);
            // Before any window post, the path has no list yet, so an empty one stands in.
            for (JsonNode batch : stub.received.getOrDefault("/window", new ArrayList<JsonNode>())) {
                for (JsonNode record : batch) {
                    // A missing header gives an empty text, which never equals the non-empty
                    // values passed here.
                    if (value.equals(record.path("requestInfo").path(header).asText())) {
                        found.add(record);
                    }
                }
            }
        }
        return found;
    }
}
