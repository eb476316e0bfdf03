/* Stand-in for Google Play services' wearable data layer (see README): a result delivered later. */
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {

    /** The callback runs on the main thread, posted, never inside this call. */
    void setResultCallback(ResultCallback<? super R> callback);
}
