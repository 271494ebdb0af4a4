/*
 * Carries one token check in both directions. TokenHelper.validateAccessToken posts it as JSON to
 * the token server's check path, then copies only success and userId from the answer back into
 * this same object. It also sets needServerSubmit when the token is new to the LRUCache.
 * TokenWindowUpdate later posts the entities gathered in its tokenList as one JSON array to the
 * window path.
 */
package de.talvario.oauth.model;

import java.util.Map;

/**
 * One token check: what the request asked for, the token server's verdict and what the window
 * update reports to the token server.
 */
public class TokenCheckEntity {

    /**
     * Sent to the token server as accessToken.
     */
    private String accessToken;
    /**
     * Taken from the token server's answer and left unchanged when the call fails.
     */
    private String userId;
    /**
     * Stays false by default and is set false when the token server gives no answer, so a failed
     * call counts as a refusal.
     */
    private boolean success;
    /**
     * Set true only by the first check of a token that is not present in the LRUCache. A repeated
     * token within the cache's expiry leaves it false, which is why the tests see one window
     * record per token.
     */
    private boolean needServerSubmit;
    private String requestURL;
    /**
     * Comma-joined scopes of OAuthScopes, or null when the method has no such annotation; the
     * roles below follow the same rule.
     */
    private String requestedScopes;
    private String requestedRoles;
    private String referrer;
    private String ipAddress;
    private String host;
    private String acceptLanguage;
    private String userAgent;
    /**
     * In window records the tests look up request headers here by name, such as X-Case and
     * Authorization.
     */
    private Map<String, String> requestInfo;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isNeedServerSubmit() {
        return needServerSubmit;
    }

    public void setNeedServerSubmit(boolean needServerSubmit) {
        this.needServerSubmit = needServerSubmit;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public String getRequestedScopes() {
        return requestedScopes;
    }

    public void setRequestedScopes(String requestedScopes) {
        this.requestedScopes = requestedScopes;
    }

    public String getRequestedRoles() {
        return requestedRoles;
    }

    public void setRequestedRoles(String requestedRoles) {
        this.requestedRoles = requestedRoles;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAcceptLanguage() {
        return acceptLanguage;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Map<String, String> getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(Map<String, String> requestInfo) {
        this.requestInfo = requestInfo;
    }
}
