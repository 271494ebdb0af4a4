/*
 * Reads the access token from the Authorization header, or from the header named by
 * Constants.get_tokenKey() when Authorization is absent; both overloads behave the same and ignore
 * tokenName.
 */
package de.talvario.oauth.interceptor;

import javax.servlet.http.HttpServletRequest;

import org.apache.oltu.oauth2.common.utils.OAuthUtils;
import org.apache.oltu.oauth2.rs.extractor.TokenExtractor;

public class CBBearerHeaderTokenExtractor implements TokenExtractor {

    public String getAccessToken(HttpServletRequest request) {
        String authzHeader = request.getHeader("Authorization");
        if (authzHeader == null) {
            // The fallback value is returned as sent, without scheme parsing, and is null when
            // neither header exists.
            return request.getHeader(Constants.get_tokenKey());
        }
        return OAuthUtils.getAuthHeaderField(authzHeader);
    }

    /**
	 * @param request
	 * @param tokenName
	 *            not used by bearer, can be null
	 */
    public String getAccessToken(HttpServletRequest request, String tokenName) {
        String authzHeader = request.getHeader("Authorization");
        if (authzHeader == null) {
            return request.getHeader(Constants.get_tokenKey());
        }
        return OAuthUtils.getAuthHeaderField(authzHeader);
    }

}
