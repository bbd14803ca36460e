// Stand-in for Firebase's FirebaseInstanceId (the real SDK is not served here): a random id made once per process.
package com.google.firebase.iid;

import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static FirebaseInstanceId gInstance;

    private final String mId;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[16];
        // A new id each process here; the real id is stored and kept across restarts.
        new SecureRandom().nextBytes(bytes);
        mId = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (gInstance == null) {
            gInstance = new FirebaseInstanceId();
        }
        return gInstance;
    }

    public String getId() {
        return mId;
    }
}
