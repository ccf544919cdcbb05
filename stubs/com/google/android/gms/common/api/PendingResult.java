// Stand-in for Google Play services' PendingResult (play-services-base, not on the class path): holds a result that is already decided and hands it to the callback.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
