/* Stand-in for Google Play services' wearable data layer (see README): the status of a call. */
package com.google.android.gms.common.api;

public final class Status implements Result {

    /** The status every stand-in call reports. */
    public static final Status RESULT_SUCCESS = new Status(0, "SUCCESS");

    private final int statusCode;
    private final String statusMessage;

    private Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
