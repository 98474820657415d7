package jp.line.android.sdk;

/**
 * Stand-in for LINE SDK 3's auth manager (sign-in is not rebuilt here). No LINE session is ever
 * opened here, so logging out leaves nothing behind.
 */
public class LineAuthManager {
    public void logout() {
    }
}
