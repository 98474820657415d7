package com.facebook.login;

/**
 * Stand-in for Facebook's LoginManager (sign-in is not rebuilt here): the app only signs the
 * Facebook session out once its own server has taken the token. No Facebook session is ever opened
 * here, so logging out leaves nothing behind.
 */
public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Facebook's logOut clears the current access token and profile; this body does nothing.
     */
    public void logOut() {
    }
}
