package jp.line.android.sdk;

/**
 * Stand-in for LINE SDK 3's context manager (sign-in is not rebuilt here): it hands out the one
 * SDK context, whose auth manager the app uses to sign out.
 */
public final class LineSdkContextManager {
    private static final LineSdkContext sdkContext = new LineSdkContext();

    private LineSdkContextManager() {
    }

    public static LineSdkContext getSdkContext() {
        return sdkContext;
    }
}
