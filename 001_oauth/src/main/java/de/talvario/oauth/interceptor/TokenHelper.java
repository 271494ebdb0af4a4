package de.talvario.oauth.interceptor;

import de.talvario.oauth.cache.LRUCache;
import de.talvario.oauth.model.TokenCheckEntity;

import java.lang.reflect.Method;
import java.util.Date;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has the token server check an access token against what the resource method asks for.
 */
public class TokenHelper {

    private static final Logger LOG = LoggerFactory.getLogger(TokenHelper.class);

    /** The scopes of the method's OAuthScopes joined by commas, null without the annotation */
    public String getAnotationRequestedScopeJoined(Method method) {
        OAuthScopes oAuthScopes = method.getAnnotation(OAuthScopes.class);
        // An empty scopes array gives "" rather than null; two scopes give "read,write".
        return oAuthScopes == null ? null : StringUtils.join(oAuthScopes.scopes(), ",");
    }

    /** The roles of the method's RolesAllowed joined by commas, null without the annotation */
    public String getAnotationRequestedRolesJoined(Method method) {
        RolesAllowed rolesAllowed = method.getAnnotation(RolesAllowed.class);
        return rolesAllowed == null ? null : StringUtils.join(rolesAllowed.value(), ",");
    }

    /**
     * Posts the request info to the token server and copies its verdict into it. A token seen for
     * the first time within the cache's expiry is marked for the window update.
     */
    public TokenCheckEntity validateAccessToken(TokenCheckEntity requestInfo, Method method, String accessToken) {
        LRUCache cache = LRUCache.getInstance();
        // Check and put under one lock, so two concurrent checks of the same new token cannot both
        // find it absent and both be marked.
        synchronized (cache) {
            if (!cache.isPresent(accessToken)) {
                // The stored time lets the entry count as absent again once the cache's expiry has
                // passed, so the token is then marked anew.
                cache.put(accessToken.hashCode(), new Date().getTime());
                requestInfo.setNeedServerSubmit(true);
            }
        }
        // An unreachable server, an error status and an unreadable answer all end in a refusal;
        // userId then keeps whatever it held.
        try {
            TokenCheckEntity answer = post("check", requestInfo, TokenCheckEntity.class);
            requestInfo.setSuccess(answer.isSuccess());
            requestInfo.setUserId(answer.getUserId());
        } catch (RuntimeException e) {
            LOG.error("Token server gave no answer for {}: {}", method.getName(), e.toString());
            requestInfo.setSuccess(false);
        }
        return requestInfo;
    }

    /** Posts an entity as JSON to a path of the token server and reads the answer as the given type */
    public static <T> T post(String path, Object entity, Class<T> type) {
        // A new client per call, closed in finally even when the post throws.
        Client client = ClientBuilder.newClient();
        try {
            // oauth.server is read on each call, so a changed system property applies to the next
            // post.
            return client.target(Constants.get_server()).path(path).request(MediaType.APPLICATION_JSON)
                    .post(Entity.json(entity), type);
        } finally {
            client.close();
        }
    }
}
