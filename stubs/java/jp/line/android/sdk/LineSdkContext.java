package jp.line.android.sdk;

/** Stand-in for LINE SDK 3's context (sign-in is not rebuilt here): holds the auth manager. */
public class LineSdkContext {
    private final LineAuthManager authManager = new LineAuthManager();

    public LineAuthManager getAuthManager() {
        return authManager;
    }
}
