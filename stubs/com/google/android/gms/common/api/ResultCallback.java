/* Stand-in for Google Play services' wearable data layer (see README): receives a pending result. */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
