// Stand-in for Firebase's FirebaseApp (the real SDK is not served here): the default app, keeping the application context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp gInstance;

    private final Context mApplicationContext;

    private FirebaseApp(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (gInstance == null) {
            // No options are read here, so this always succeeds; the real call returns null when
            // it finds none.
            gInstance = new FirebaseApp(context.getApplicationContext());
        }
        return gInstance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (gInstance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return gInstance;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
