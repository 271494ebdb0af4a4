package de.talvario.oauth.interceptor;

import javax.servlet.http.HttpServletRequest;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;

/**
 * Reads the access token of a resource request: from the headers when CBBearerHeaderOAuthValidator
 * accepts them, else from the request parameters.
 */
public class CBOAuthAccessResourceRequest {

    private final String accessToken;

    public CBOAuthAccessResourceRequest(HttpServletRequest request) throws OAuthProblemException {
        String token;
        OAuthProblemException problem = null;
        try {
            new CBBearerHeaderOAuthValidator().performAllValidations(request);
            token = new CBBearerHeaderTokenExtractor().getAccessToken(request);
        } catch (OAuthProblemException e) {
            problem = e;
            token = new CBBearerBodyTokenExtractor().getAccessToken(request);
        }
        if (OAuthUtils.isEmpty(token)) {
            throw problem != null ? problem : OAuthProblemException.error("invalid_request", "Missing access token.");
        }
        accessToken = token;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
