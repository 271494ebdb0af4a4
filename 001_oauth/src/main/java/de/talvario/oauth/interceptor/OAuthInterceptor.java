/*
 * Guards resource calls. It lets the Swagger listing and PermitAll methods through and rejects
 * DenyAll methods with 403. Otherwise it extracts the bearer token and has TokenHelper validate
 * it, then either publishes an OAuthUser for the request or aborts with 401. Along the way it
 * builds a TokenCheckEntity from the request headers and the requested scopes and roles. That
 * entity goes into the shared tokenList of the TokenWindowUpdate singleton on every extraction
 * failure, and after validation when flagged. Error bodies are shaped as JSON or XML to match what
 * the target method produces.
 */
package de.talvario.oauth.interceptor;

import de.talvario.oauth.model.TokenCheckEntity;
import de.talvario.oauth.windowupdate.TokenWindowUpdate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;
import org.jboss.resteasy.core.Headers;
import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.jboss.resteasy.core.ServerResponse;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class OAuthInterceptor implements ContainerRequestFilter {

    private static final Logger LOG = LoggerFactory.getLogger(OAuthInterceptor.class);

    /**
     * These media type sets are tested by getServerResponse to choose the error body format.
     */
    private static final List<MediaType> typeJson = new ArrayList<>();
    private static final List<MediaType> typeXML = new ArrayList<>();

    private static final String XML_RESPONSE_ERROR = "<error>%s</error>";
    private static final String JSON_RESPONSE_ERROR = "{\"error\":\"%s\"}";
    private static final String ACCESS_DENIED = "Access denied for this resource";
    private static final String ACCESS_FORBIDDEN = "Nobody can access this resource";

    static {
        // JSON types
        typeJson.add(MediaType.APPLICATION_JSON_TYPE);

        // XML types
        typeXML.add(MediaType.APPLICATION_XML_TYPE);
        typeXML.add(MediaType.APPLICATION_ATOM_XML_TYPE);
        typeXML.add(MediaType.TEXT_XML_TYPE);
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        if(LOG.isInfoEnabled()){
        	LOG.info("Filtering request to: {}", requestContext.getUriInfo().getAbsolutePath().toString());
        }
        
        TokenWindowUpdate tokenWindowUpdate = TokenWindowUpdate.getInstance();
        // RESTEasy stores the matched resource method's invoker under this property; its Method
        // drives the annotation checks and its produced types drive the error format.
        ResourceMethodInvoker methodInvoker = (ResourceMethodInvoker) requestContext.getProperty("org.jboss.resteasy.core.ResourceMethodInvoker");
        Method method = methodInvoker.getMethod();
        //Access allowed for all
        if(method.getDeclaringClass().getName().equals("io.swagger.jaxrs.listing.ApiListingResource") && method.getName().equals("getListing")){
            LOG.info("Swagger Request URL:"+method.getName());
            return;
        }
        // PermitAll is checked before DenyAll, so a method carrying both is let through.
        if( method.isAnnotationPresent( PermitAll.class ) )
        {
            LOG.info("Method has PermitAll:"+method.getName());
            return;
        }
        //Access denied for all
        if( method.isAnnotationPresent( DenyAll.class ) )
        {
            LOG.info("Method has DenyAll:"+method.getName());
            // The request is rejected without touching the token or recording anything in
            // tokenList.
            requestContext.abortWith(getServerResponse(methodInvoker, ACCESS_FORBIDDEN, HttpServletResponse.SC_FORBIDDEN));
            return;
        }
        // The servlet request is taken from RESTEasy's context data because
        // ContainerRequestContext does not expose it.
        HttpServletRequest request = ResteasyProviderFactory.getContextData(HttpServletRequest.class);

       //collect request information
        TokenCheckEntity requestInfo=this.prepareHeaders(request,method);
        
        String accessToken = null;
        try {
            // Any exception from constructing the request wrapper or reading its token lands in
            // the catch below, which aborts with 401.
            CBOAuthAccessResourceRequest oauthRequest = new CBOAuthAccessResourceRequest(request);
            accessToken = oauthRequest.getAccessToken();
            if(LOG.isInfoEnabled()){
            	LOG.info("Access Token received");
            }   
            requestInfo.setAccessToken(accessToken);
            
        } catch (Exception ex) {
        	if(LOG.isErrorEnabled()){
        		LOG.error("Exception {}", ex);
        	}
        	requestInfo.setSuccess(false);
        	// Extraction failures are always recorded, unlike validation results, which are
        	// recorded only when isNeedServerSubmit is set.
        	tokenWindowUpdate.tokenList.add(requestInfo);
            requestContext.abortWith(getServerResponse(methodInvoker, ACCESS_DENIED, HttpServletResponse.SC_UNAUTHORIZED));
            return;
        }
       
        
        
        // The returned entity replaces requestInfo, and its success flag alone decides between
        // admitting and rejecting the request.
        requestInfo=new TokenHelper().validateAccessToken(requestInfo,method,accessToken);
        
        
        //Main Processing
        //If the token validation fails then reject the request
        OAuthUser u;
        if (requestInfo!=null && requestInfo.isSuccess()){
        		
        		u = new OAuthUser(accessToken, requestInfo.getUserId());
        		if(LOG.isInfoEnabled()){
        			LOG.info("Interceptor got user {} from token.", u.getUserId());
        		}   
        		// Makes the user available to the resource method through the RESTEasy context for
        		// this request.
        		ResteasyProviderFactory.pushContext(OAuthUser.class, u);
        		
        		//// Enabled for analysing request information
        		if(requestInfo.isNeedServerSubmit()){
        			tokenWindowUpdate.tokenList.add(requestInfo);
        		}
        		
        		// Returning without abortWith lets the request continue to the resource method.
        		return;
        }
        
        else{
        	
                LOG.error("Access denied for URL {}",requestInfo.getRequestURL());
                LOG.info("Request Info {}",requestInfo);
            	//// Enabled for analysing request information
            		if(requestInfo.isNeedServerSubmit()){
            			tokenWindowUpdate.tokenList.add(requestInfo);
            		}  
        }
        

        // abort with Access denied in all other cases
        requestContext.abortWith(getServerResponse(methodInvoker, ACCESS_DENIED, HttpServletResponse.SC_UNAUTHORIZED));
    }
    
    
    //Request headers
    private TokenCheckEntity prepareHeaders(HttpServletRequest request,Method method){
        
        // Each field is set only when its source value is non-empty, so absent headers leave the
        // entity's defaults.
        TokenCheckEntity tE = new TokenCheckEntity();
        
        String referrer =  request.getHeader("referrer"); 
        if(StringUtils.isNotEmpty(referrer)) tE.setReferrer(referrer);
       
        
        String ipAddress = request.getHeader("X-FORWARDED-FOR");  
        if (ipAddress == null) {  
        ipAddress = request.getRemoteAddr();  
        }    
        
        if(ipAddress!=null && ipAddress.contains(","))
               ipAddress =ipAddress.split(",")[0];
        
        
        if(StringUtils.isNotEmpty(ipAddress)) tE.setIpAddress(ipAddress);
        
        
        // The host follows the same pattern: the forwarded host header wins over the remote host
        // name.
        String host = request.getHeader("X-Forwarded-Host");
        if (host == null) {  
        	host = request.getRemoteHost();  
        }  
		
        if(StringUtils.isNotEmpty(host)) tE.setHost(host);
        	
        	
	    String langString = request.getHeader("Accept-Language");
	    
        if(StringUtils.isNotEmpty(langString)) tE.setAcceptLanguage(langString);
     
        
	    String browserInfo = request.getHeader("user-agent");
 	
	    if(StringUtils.isNotEmpty(browserInfo)) tE.setUserAgent(browserInfo);
	    
	    
	    String requestURL = request.getRequestURL().toString();
	    
        if(StringUtils.isNotEmpty(requestURL)) tE.setRequestURL(requestURL);
	    
	    
	    
		TokenHelper th=new TokenHelper();
		
	    // Scopes and roles come from annotations on the resource method, joined by TokenHelper.
	    tE.setRequestedScopes(th.getAnotationRequestedScopeJoined(method));		    
		
		tE.setRequestedRoles(th.getAnotationRequestedRolesJoined(method));
	    
		
		tE.setRequestInfo(new HashMap<String,String>());
		
		// Every header is copied into requestInfo; a repeated header keeps only the first value
		// that getHeader returns.
		List<String> allHeaders = Collections.list(request.getHeaderNames());
		
		for(String headerKey : allHeaders){
			tE.getRequestInfo().put(headerKey, request.getHeader(headerKey));
		}
        
        return tE;
        
    }

    /**
     * JSON is tested first, so a method producing both JSON and XML gets a JSON body, for example
     * {"error":"Access denied for this resource"} with status 401.
     */
    private ServerResponse getServerResponse(ResourceMethodInvoker methodInvoker, Object entity, int status) {
        // json
        if (methodInvoker.doesProduce(typeJson)) {
            return new ServerResponse(String.format(JSON_RESPONSE_ERROR, entity), status, new Headers());
        }
        // xml
        else if (methodInvoker.doesProduce(typeXML)) {
            return new ServerResponse(String.format(XML_RESPONSE_ERROR, entity), status, new Headers());
        }
        else {
            // Neither type matches, so the bare message string becomes the entity.
            return new ServerResponse(entity, status, new Headers());
        }
    }
}
