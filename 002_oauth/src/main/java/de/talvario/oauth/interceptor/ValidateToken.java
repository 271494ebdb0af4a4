package de.talvario.oauth.interceptor;

import de.talvario.oauth.model.TokenIntrospectionRequest;
import de.talvario.oauth.model.TokenIntrospectionResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has the token server introspect an access token.
 */
public class ValidateToken {

    private static final Logger LOG = LoggerFactory.getLogger(ValidateToken.class);

    /**
     * Created eagerly when the class loads, so getInstance needs no lock.
     */
    private static final ValidateToken instance = new ValidateToken();

    public static ValidateToken getInstance() {
        return instance;
    }

    /** The token server's answer, or null when it gives none */
    public TokenIntrospectionResponse validateAccessToken(TokenIntrospectionRequest request) {
        // Null covers an unreachable server, an error status and an unreadable answer alike; it
        // does not mean an inactive token.
        try {
            return TokenHelper.post("introspect", request, TokenIntrospectionResponse.class);
        } catch (RuntimeException e) {
            LOG.error("Token server gave no answer for {}: {}", request.getRequest_url(), e.toString());
            return null;
        }
    }
}
