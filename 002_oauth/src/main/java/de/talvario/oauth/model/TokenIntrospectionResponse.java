package de.talvario.oauth.model;

/**
 * The token server's verdict on a token: whether it is active and, if so, whose it is.
 */
public class TokenIntrospectionResponse {

    /**
     * An answer without active reads as false, the default of a boolean.
     */
    private boolean active;
    private String sub;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }
}
