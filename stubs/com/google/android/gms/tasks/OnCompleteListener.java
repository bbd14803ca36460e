// Stand-in for Google Play services' OnCompleteListener (the real SDK is not served here): called when a Task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
