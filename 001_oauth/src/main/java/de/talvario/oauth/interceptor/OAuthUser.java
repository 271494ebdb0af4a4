package de.talvario.oauth.interceptor;

/**
 * Holds the oauth token submitted within the HTTP request and the user id it belongs to.
 *
 */
public class OAuthUser {

    /**
     * Both fields are final and have no setters. The interceptor creates one instance only after
     * successful token validation.
     */
    private final String oauthToken;

    private final String userId;

    public OAuthUser(String oauthToken, String userId) {
        super();
        this.oauthToken = oauthToken;
        this.userId = userId;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public String getUserId(){
        return userId;
    }
}
