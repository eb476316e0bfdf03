/* Stand-in for Google Play services' wearable data layer (see README): the result of a call. */
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
