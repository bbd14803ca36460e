/*
 * Subclasses the platform AsyncTask and exposes its SERIAL_EXECUTOR as a public, non-final static
 * that callers can read or reassign.
 */
package dev.seltadex.apps.anexplorer.misc;

import java.util.concurrent.Executor;

/**
 * The platform's AsyncTask with the executor its callers name.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
    public static Executor sDefaultExecutor = android.os.AsyncTask.SERIAL_EXECUTOR;
}
