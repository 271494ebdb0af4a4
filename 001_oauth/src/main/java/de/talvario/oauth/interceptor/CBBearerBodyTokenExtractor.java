package de.talvario.oauth.interceptor;

import javax.servlet.http.HttpServletRequest;

import org.apache.oltu.oauth2.rs.extractor.BearerBodyTokenExtractor;

class CBBearerBodyTokenExtractor extends BearerBodyTokenExtractor {

	/**
	 * Adds another auth token name, see Constants.get_tokenKey();
	 * checks if that parameter is available before the default lookup
	 */
    @Override
    public String getAccessToken(HttpServletRequest request) {

        // A request parameter named by Constants.get_tokenKey() wins. The default body lookup is
        // used only when that parameter is absent.
        String token = request.getParameter(Constants.get_tokenKey());
        if (token == null) {
            token = super.getAccessToken(request);
        }
        return token;

    }

}
