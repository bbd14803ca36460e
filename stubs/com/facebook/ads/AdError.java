// Stand-in for Facebook Audience Network's AdError (the real SDK is not served here): no stand-in load fails, so none is made; it has no code or message.
package com.facebook.ads;

public class AdError {
    public int getErrorCode() {
        return 0;
    }

    public String getErrorMessage() {
        return null;
    }
}
