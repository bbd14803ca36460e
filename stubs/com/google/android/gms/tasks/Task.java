// Stand-in for Google Play services' Task (the real SDK is not served here): an asynchronous operation's outcome.
package com.google.android.gms.tasks;

public abstract class Task<T> {
    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);

    public abstract boolean isSuccessful();
}
