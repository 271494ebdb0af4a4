package de.talvario.oauth.example;

import static org.junit.Assert.assertEquals;

import de.talvario.oauth.stubs.TokenServerStub;

import java.io.IOException;
import java.net.ServerSocket;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the example app and the token-server stand-in on free ports for the tests of either part */
public abstract class ExampleApp {

    protected static TokenServerStub stub;
    private static UndertowJaxrsServer server;
    private static Client client;
    private static String base;

    @BeforeClass
    public static void startStubAndExample() throws IOException {
        // Port 0 lets the system choose a free port, which getPort then reports.
        stub = new TokenServerStub(0, TokenServerStub.shippedTable());
        // Set before the example starts; a window of 1 second keeps the tests that wait for window
        // updates short.
        System.setProperty("oauth.server", "http://127.0.0.1:" + stub.getPort());
        System.setProperty("oauth.windowSeconds", "1");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = ExampleServer.start(port);
        base = "http://127.0.0.1:" + port;
        client = ClientBuilder.newClient();
    }

    @AfterClass
    public static void stopStubAndExample() {
        client.close();
        server.stop();
        stub.stop();
    }

    /** Either part refuses a token when the token server gives no answer */
    @Test
    public void tokenServerWithoutAnswerRefuses() {
        String server = System.getProperty("oauth.server");
        // Port 1 on the loopback address, where the connection is expected to fail, so the
        // no-answer path runs; restored in finally so later tests reach the server again.
        System.setProperty("oauth.server", "http://127.0.0.1:1");
        try {
            assertEquals("401 Access denied for this resource", get("/example/plain", "Authorization: Bearer tok-alice"));
        } finally {
            System.setProperty("oauth.server", server);
        }
    }

    /** GETs a path with headers given as "Name: value" and returns the status, a space and the body */
    protected static String get(String path, String... headers) {
        Invocation.Builder request = client.target(base + path).request();
        for (String header : headers) {
            // Splits at the first ": " only, so a value may itself contain ": "; a header without
            // it throws ArrayIndexOutOfBoundsException.
            String[] nameValue = header.split(": ", 2);
            request.header(nameValue[0], nameValue[1]);
        }
        Response response = request.get();
        // For example "200 open to all".
        return response.getStatus() + " " + response.readEntity(String.class);
    }
}
