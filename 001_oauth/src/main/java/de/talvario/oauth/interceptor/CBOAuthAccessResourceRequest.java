package de.talvario.oauth.interceptor;

import javax.servlet.http.HttpServletRequest;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;

/**
 * Reads the access token of a resource request: from the headers when CBBearerHeaderOAuthValidator
 * accepts them, else from the request parameters.
 */
public class CBOAuthAccessResourceRequest {

    private String accessToken;

    /**
     * A header that fails validation does not end the request: its problem is rethrown only when
     * the request parameters carry no token either, so a parameter token wins over a malformed
     * header.
     */
    public CBOAuthAccessResourceRequest(HttpServletRequest request) throws OAuthProblemException {
        try {
            new CBBearerHeaderOAuthValidator().performAllValidations(request);
            accessToken = new CBBearerHeaderTokenExtractor().getAccessToken(request);
        } catch (OAuthProblemException problem) {
            accessToken = new CBBearerBodyTokenExtractor().getAccessToken(request);
            if (OAuthUtils.isEmpty(accessToken)) {
                throw problem;
            }
        }
    }

    public String getAccessToken() {
        return accessToken;
    }
}
