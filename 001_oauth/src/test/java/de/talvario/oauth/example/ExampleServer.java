/*
 * Builds the RESTEasy application and serves it on Undertow; ExampleApp calls start on a free
 * port.
 */
package de.talvario.oauth.example;

import de.talvario.oauth.interceptor.OAuthInterceptor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import io.swagger.jaxrs.listing.ApiListingResource;
import io.swagger.jaxrs.listing.SwaggerSerializers;
import io.undertow.Undertow;
import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;

/**
 * Example application: RESTEasy on embedded Undertow at 127.0.0.1 (port 8080, or the first
 * argument), guarded by the OAuthInterceptor of the part on the class path.
 */
public class ExampleServer extends Application {

    @Override
    public Set<Class<?>> getClasses() {
        // The interceptor is registered like a resource class, so it guards every method, while
        // the Swagger classes serve the swagger.json listing.
        return new HashSet<Class<?>>(Arrays.asList(OAuthInterceptor.class, ApiListingResource.class,
                SwaggerSerializers.class, ExampleResource.class));
    }

    public static UndertowJaxrsServer start(int port) {
        UndertowJaxrsServer server = new UndertowJaxrsServer();
        // Binds only the loopback address, so the app is reachable from the same machine alone.
        server.start(Undertow.builder().addHttpListener(port, "127.0.0.1"));
        // Deploys after start, mounting the application on the running server.
        server.deploy(ExampleServer.class);
        return server;
    }

    public static void main(String[] args) {
        // A first argument that is not a number throws NumberFormatException before anything
        // starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Example listening on http://127.0.0.1:" + port + "/example");
    }
}
