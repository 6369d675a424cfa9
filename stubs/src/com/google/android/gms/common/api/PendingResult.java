/*
 * Stand-in for Google Play services' PendingResult (sign-in service; not rebuilt, see README): a result already at hand, handed to its callback on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    final R result;

    /**
     * The result is known at construction, unlike Play services.
     */
    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
