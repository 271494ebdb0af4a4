/*
 * Sent as JSON under the field names shown (token, scopes, roles, request_time, request_url,
 * request_headers), which IntrospectionTest reads back. ValidateToken posts it to the token
 * server's introspect path.
 */
package de.talvario.oauth.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What the token server needs to introspect a token: the token, what the resource method asks for
 * and the request it came with.
 */
public class TokenIntrospectionRequest {

    private String token;
    /**
     * The test sees roles as null for a method with only OAuthScopes and scopes as null for one
     * with only RolesAllowed.
     */
    private String[] scopes;
    private String[] roles;
    private long request_time;
    private String request_url;
    /**
     * Created empty and never replaced; callers fill it through getRequest_headers. The test
     * expects cookie, authorization and __access_token left out, and x-forwarded-for cut to its
     * first address.
     */
    private final Map<String, String> request_headers = new HashMap<String, String>();

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    public String[] getRoles() {
        return roles;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public long getRequest_time() {
        return request_time;
    }

    public void setRequest_time(long request_time) {
        this.request_time = request_time;
    }

    public String getRequest_url() {
        return request_url;
    }

    public void setRequest_url(String request_url) {
        this.request_url = request_url;
    }

    public Map<String, String> getRequest_headers() {
        return request_headers;
    }
}
