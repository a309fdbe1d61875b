// Stand-in for the Facebook SDK's Session: holds the access token of a sign-in. The legacy
// Facebook class keeps its own session, so nothing here opens an active session.
package com.facebook;

public class Session {
    private static Session activeSession;
    private final String accessToken;

    public Session(String accessToken) {
        this.accessToken = accessToken;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
