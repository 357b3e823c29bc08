/*
 * Carries a session id and a CSRF token as a mutable bean, with helpers that treat the session id
 * as the login cookie.
 */
package com.tencent.qnet.ui.login.model;

public class CookieInfo {
    private String csrfToken;
    private String sessionId;

    public String getCsrfToken() {
        return this.csrfToken;
    }

    /**
     * Never returns null: a missing session id gives an empty string.
     */
    public String getLoginCookie() {
        return this.sessionId != null ? this.sessionId : "";
    }

    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * True only for a non-null, non-empty session id. The CSRF token plays no part.
     */
    public boolean hasCookie() {
        if (this.sessionId == null || this.sessionId.equals("")) {
            return false;
        }
        return true;
    }

    public void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
