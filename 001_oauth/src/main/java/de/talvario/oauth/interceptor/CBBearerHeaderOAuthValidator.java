package de.talvario.oauth.interceptor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;
import org.apache.oltu.oauth2.common.validators.AbstractValidator;

/**
 * Accepts either an "Authorization: Bearer <token>" header or a bare token in the header named by
 * Constants.get_tokenKey().
 */
public class CBBearerHeaderOAuthValidator extends AbstractValidator<HttpServletRequest> {

    @Override
    public void validateMethod(HttpServletRequest request) throws OAuthProblemException {
    	// no check on the HTTP method
    }

    @Override
    public void validateContentType(HttpServletRequest request) throws OAuthProblemException {
    	// no check on the content type
    }



    @Override
    public void validateRequiredParameters(HttpServletRequest request) throws OAuthProblemException {
    	
    	// Set when the token came from the alternate header. That value carries no scheme, so the
    	// Bearer checks below are skipped.
    	boolean talvarioStyle = false;
    	
        // either in Authorization Header or
        // in the token header there must be an access token
    	String authzHeader = request.getHeader("Authorization");
    	
    	// fall back to the token header
    	if (OAuthUtils.isEmpty(authzHeader)) {
    		
    		// is token in header?
    		authzHeader = request.getHeader(Constants.get_tokenKey());
    		
    		
			// Neither header is present, so reject with an empty error code.
			if (OAuthUtils.isEmpty(authzHeader)) {
			
				throw OAuthProblemException.error("",
						"Missing authorization header.");
	        }
			
			talvarioStyle = true;
   
    	} 
    	
    	if (!talvarioStyle)
    	{
	    	
	        String authzMethod = OAuthUtils.getAuthzMethod(authzHeader);
	        // The scheme must equal "Bearer" exactly, and the comparison is case-sensitive.
	        if (!"Bearer".equals(authzMethod)) {
	                throw OAuthProblemException.error("",
	                        "Incorrect authorization method."); // add header Bearer
	        }
	
	        final String headerField =  OAuthUtils.getAuthHeaderField(authzHeader);
	        if (OAuthUtils.isEmpty(headerField)) {
	                throw OAuthProblemException.error("invalid_request",
	                        "Missing required parameter.");
	        }
	        
    	}
            // reject OAuth 1.0 style headers
            
        Map<String, String> values = OAuthUtils.decodeOAuthHeader(authzHeader);
        // Runs for both header styles. Any oauth_signature_method parameter marks an OAuth 1.0
        // header and is rejected.
        String oauthVersionDiff = values.get("oauth_signature_method");
        if (!OAuthUtils.isEmpty(oauthVersionDiff)) {
                throw OAuthProblemException.error("invalid_request",
                        "Incorrect OAuth version. Found OAuth V1.0.");
        }
           

    }

}
