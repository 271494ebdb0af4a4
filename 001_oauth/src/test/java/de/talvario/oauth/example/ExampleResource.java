/*
 * Offers one method per guard the tests exercise: PermitAll, DenyAll, OAuthScopes read,
 * RolesAllowed admin, and no annotation. The last three take the checked user as an OAuthUser
 * context parameter. They produce JSON, XML and plain text, so the tests can see that refusals
 * come in the method's produced type.
 */
package de.talvario.oauth.example;

import de.talvario.oauth.interceptor.OAuthScopes;
import de.talvario.oauth.interceptor.OAuthUser;

import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import io.swagger.annotations.Api;

/**
 * Puts these paths into the swagger.json listing; a test looks for /example/read there.
 */
@Api
@Path("/example")
public class ExampleResource {

    @GET
    @Path("public")
    @PermitAll
    @Produces(MediaType.TEXT_PLAIN)
    public String open() {
        return "open to all";
    }

    @GET
    @Path("closed")
    @DenyAll
    @Produces(MediaType.APPLICATION_JSON)
    public String closed() {
        // The tests never get this body, since DenyAll calls are refused.
        return "{\"closed\":false}";
    }

    @GET
    @Path("read")
    @OAuthScopes(scopes = "read")
    @Produces(MediaType.APPLICATION_JSON)
    public String read(@Context OAuthUser user) {
        return "{\"userId\":\"" + user.getUserId() + "\"}";
    }

    @GET
    @Path("admin")
    @RolesAllowed("admin")
    @Produces(MediaType.APPLICATION_XML)
    public String admin(@Context OAuthUser user) {
        return "<userId>" + user.getUserId() + "</userId>";
    }

    @GET
    @Path("plain")
    @Produces(MediaType.TEXT_PLAIN)
    public String plain(@Context OAuthUser user) {
        // Even this unannotated method needs an accepted token; tok-unknown is refused here.
        return user.getUserId();
    }
}
