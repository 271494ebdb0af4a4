/*
 * Runs before each JAX-RS resource method to decide whether the request may go on. The Swagger
 * listing and methods marked @PermitAll pass at once, and @DenyAll methods are aborted. Every
 * other request gets an introspection request built from the method's scope and role annotations,
 * a filtered copy of the headers and the client address. Its bearer token is then checked through
 * the ValidateToken singleton. An active token puts an OAuthUser into the RESTEasy context, and
 * any other outcome aborts with a 401 whose body is formatted to match the method's produced media
 * type.
 */
package de.talvario.oauth.interceptor;

import de.talvario.oauth.model.TokenCheckEntity;
import de.talvario.oauth.model.TokenIntrospectionRequest;
import de.talvario.oauth.model.TokenIntrospectionResponse;
import de.talvario.oauth.windowupdate.TokenWindowUpdate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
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
	 * getServerResponse checks these lists to choose between a JSON body, an XML body or the bare
	 * message.
	 */
	private static final List<MediaType> typeJson = new ArrayList<MediaType>();
	private static final List<MediaType> typeXML = new ArrayList<MediaType>();

	static {
		typeJson.add(MediaType.APPLICATION_JSON_TYPE);
		typeXML.add(MediaType.APPLICATION_XML_TYPE);
		typeXML.add(MediaType.APPLICATION_ATOM_XML_TYPE);
		typeXML.add(MediaType.TEXT_XML_TYPE);
	}

	private static final String XML_RESPONSE_ERROR = "<error>%s</error>";
	private static final String JSON_RESPONSE_ERROR = "{\"error\":\"%s\"}";

	private static final String ACCESS_DENIED = "Access denied for this resource";
	private static final String ACCESS_FORBIDDEN = "Nobody can access this resource";

	@Override
	public void filter(ContainerRequestContext requestContext) {
		ResourceMethodInvoker methodInvoker;
		Method method;

		LOG.info("Filtering request to: {}", requestContext.getUriInfo().getAbsolutePath().toString());
		// Called only for its side effect; the returned instance is not used.
		TokenWindowUpdate.getInstance();

		// RESTEasy stores the matched resource method under this property; the cast ties this
		// filter to RESTEasy.
		methodInvoker = (ResourceMethodInvoker) requestContext
				.getProperty("org.jboss.resteasy.core.ResourceMethodInvoker");
		method = methodInvoker.getMethod();

		if (method.getDeclaringClass().getName().equals("io.swagger.jaxrs.listing.ApiListingResource")
				&& method.getName().equals("getListing")) {
			LOG.info("Swagger Request URL:" + method.getName());
			return;
		}

		// Only annotations on the method itself are read, and PermitAll is checked first, so a
		// method that carries both PermitAll and DenyAll is let through.
		if (method.isAnnotationPresent(PermitAll.class)) {
			LOG.info("Method has PermitAll:" + method.getName());
			return;
		}

		if (method.isAnnotationPresent(DenyAll.class)) {
			LOG.info("Method has DenyAll:" + method.getName());
			requestContext.abortWith(getServerResponse(methodInvoker, ACCESS_DENIED, HttpServletResponse.SC_UNAUTHORIZED));
			return;
		}

		TokenIntrospectionRequest requestInfo;
		String accessToken = null;

		// The servlet request comes from RESTEasy's per-request context data rather than from the
		// JAX-RS context.
		HttpServletRequest request = ResteasyProviderFactory.getContextData(HttpServletRequest.class);

		try {
			// Any failure while building the request, for example a missing servlet request, ends
			// in a 401 instead of reaching the client as a server error.
			requestInfo = prepareTokenRequest(request, method);
		} catch (Exception e1) {
			LOG.error("Exception {}", e1);
			requestContext.abortWith(getServerResponse(methodInvoker, ACCESS_DENIED, HttpServletResponse.SC_UNAUTHORIZED));
			return;
		}

		try {
			CBOAuthAccessResourceRequest oauthRequest = new CBOAuthAccessResourceRequest(request);

			// A request without a token only logs false here; requestInfo then carries a null
			// token and the validation result decides.
			accessToken = oauthRequest.getAccessToken();

			LOG.info("Access Token present: {}", accessToken != null);
			requestInfo.setToken(accessToken);
		} catch (Exception e1) {
			LOG.error("Exception {}", e1);
			requestContext.abortWith(getServerResponse(methodInvoker, ACCESS_DENIED, HttpServletResponse.SC_UNAUTHORIZED));
			return;
		}

		TokenIntrospectionResponse tokenValidationResp = ValidateToken.getInstance().validateAccessToken(requestInfo);

		// A null response and an inactive token both fall through to the 401 below.
		if (tokenValidationResp != null && tokenValidationResp.isActive()) {
			OAuthUser u = new OAuthUser(accessToken, tokenValidationResp.getSub());
			LOG.info("Interceptor got user {} from token.", u.getUserId());
			// Pushing the user lets resource methods receive the OAuthUser through @Context
			// injection.
			ResteasyProviderFactory.pushContext(OAuthUser.class, u);
			return;
		}

		LOG.error("Access denied for URL {}", requestInfo.getRequest_url());
		LOG.info("Request Info {}", requestInfo);
		requestContext.abortWith(getServerResponse(methodInvoker, ACCESS_DENIED, HttpServletResponse.SC_UNAUTHORIZED));

	}

	/**
	 * Builds the payload for the token check: the scopes and roles the method requires, the
	 * current time, the full request URL, the headers minus credentials, and the client address.
	 */
	private TokenIntrospectionRequest prepareTokenRequest(HttpServletRequest request, Method method) throws Exception {

		TokenIntrospectionRequest tokenIntrospectionRequest = new TokenIntrospectionRequest();

		tokenIntrospectionRequest.setScopes(getAnotationRequestedScope(method));
		tokenIntrospectionRequest.setRoles(getAnotationRequestedRoles(method));
		tokenIntrospectionRequest.setRequest_time(new Date().getTime());
		tokenIntrospectionRequest.setRequest_url(request.getRequestURL().toString());

		// copy the request headers, leaving out cookies and credentials
		List<String> allHeaders = Collections.list(request.getHeaderNames());

		for (String headerKey : allHeaders) {
			String lowerCaseKey = headerKey.toLowerCase();
			// The match is case-insensitive and catches any name containing "cookie", so both
			// "Cookie" and "Set-Cookie" are dropped; getHeader keeps only the first value of a
			// header that has several.
			if (!lowerCaseKey.contains("cookie") && !lowerCaseKey.equals("authorization")
					&& !lowerCaseKey.equals("__access_token")) {
				tokenIntrospectionRequest.getRequest_headers().put(headerKey, request.getHeader(headerKey));
			}
		}

		// get client ip address
		String ipAddress = request.getHeader("X-FORWARDED-FOR");
		// Without a forwarding header the socket peer address is used; with a list such as "a, b"
		// only the first hop "a" is kept.
		if (ipAddress == null) {
			ipAddress = request.getRemoteAddr();
		}

		if (ipAddress != null && ipAddress.contains(",")) {
			ipAddress = ipAddress.split(",")[0];
		}

		if (StringUtils.isNotEmpty(ipAddress)) {
			tokenIntrospectionRequest.getRequest_headers().put("x-forwarded-for", ipAddress);
		}
		return tokenIntrospectionRequest;
	}

	/**
	 * Collects client details into a TokenCheckEntity. Unlike prepareTokenRequest, it copies every
	 * header, including cookies and Authorization.
	 */
	private TokenCheckEntity prepareHeaders(HttpServletRequest request, Method method) {
		TokenCheckEntity tE = new TokenCheckEntity();
		// get referer
		String referrer = request.getHeader("referrer");
		if (StringUtils.isNotEmpty(referrer))
			tE.setReferrer(referrer);

		// get client ip address
		String ipAddress = request.getHeader("X-FORWARDED-FOR");
		if (ipAddress == null) {
			ipAddress = request.getRemoteAddr();
		}

		if (ipAddress != null && ipAddress.contains(",")) {
			ipAddress = ipAddress.split(",")[0];
		}

		if (StringUtils.isNotEmpty(ipAddress))
			tE.setIpAddress(ipAddress);

		// get the remote client host
		String host = request.getHeader("X-Forwarded-Host");
		if (host == null)
			host = request.getRemoteHost();
		if (StringUtils.isNotEmpty(host))
			tE.setHost(host);

		// get browser accept languages
		String langString = request.getHeader("Accept-Language");

		if (StringUtils.isNotEmpty(langString))
			tE.setAcceptLanguage(langString);

		// get the user Agent information
		String browserInfo = request.getHeader("user-agent");

		if (StringUtils.isNotEmpty(browserInfo))
			tE.setUserAgent(browserInfo);

		// get the request URL
		String requestURL = request.getRequestURL().toString();
		if (StringUtils.isNotEmpty(requestURL))
			tE.setRequestURL(requestURL);

		TokenHelper th = new TokenHelper();
		tE.setRequestedScopes(th.getAnotationRequestedScopeJoined(method));
		tE.setRequestedRoles(th.getAnotationRequestedRolesJoined(method));
		tE.setRequestInfo(new HashMap<String, String>());

		List<String> allHeaders = Collections.list(request.getHeaderNames());

		for (String headerKey : allHeaders) {
			tE.getRequestInfo().put(headerKey, request.getHeader(headerKey));
		}
		return tE;
	}

	/**
	 * Returns null rather than an empty array when the annotation is missing or lists no scopes;
	 * getAnotationRequestedRoles does the same for roles.
	 */
	protected String[] getAnotationRequestedScope(Method method) {
		if (method.isAnnotationPresent(OAuthScopes.class)) {
			OAuthScopes oAuthScopes = method.getAnnotation(OAuthScopes.class);
			if (oAuthScopes != null && oAuthScopes.scopes().length > 0)
				return oAuthScopes.scopes();

		}
		return null;
	}

	protected String[] getAnotationRequestedRoles(Method method) {
		if (method.isAnnotationPresent(RolesAllowed.class)) {
			RolesAllowed rolesAnnotation = method.getAnnotation(RolesAllowed.class);
			if (rolesAnnotation != null && rolesAnnotation.value().length > 0)
				return rolesAnnotation.value();

		}
		return null;
	}

	private ServerResponse getServerResponse(ResourceMethodInvoker methodInvoker, Object entity, int status) {

		// JSON is checked first, so a method producing JSON gets {"error":"Access denied for this
		// resource"}. The message is inserted without escaping, and a method producing neither
		// JSON nor XML gets the plain message.
		if (methodInvoker.doesProduce(typeJson)) {
			return new ServerResponse(String.format(JSON_RESPONSE_ERROR, entity), status, new Headers<Object>());
		} else if (methodInvoker.doesProduce(typeXML)) {
			return new ServerResponse(String.format(XML_RESPONSE_ERROR, entity), status, new Headers<Object>());
		} else {
			return new ServerResponse(entity, status, new Headers<Object>());
		}
	}

}
