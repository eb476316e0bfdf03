/* Stand-in for Google Play services' wearable data layer (see README): a client that always connects. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks =
                new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API is ignored here; the real builder records each added API for the client to
         * connect to.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** The stand-in always connects, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context.getApplicationContext(), connectionCallbacks);
        }
    }

    /** The application context; the wearable stand-in reads it (by reflection) to route messages. */
    private final Context applicationContext;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private boolean connected;
    private Runnable pendingConnect;

    private GoogleApiClient(Context applicationContext,
            List<ConnectionCallbacks> connectionCallbacks) {
        this.applicationContext = applicationContext;
        this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(connectionCallbacks);
    }

    public synchronized void connect() {
        if (connected || pendingConnect != null) {
            return;
        }
        Runnable connectNow = new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (pendingConnect != this) {
                        // disconnect() dropped this connect before it ran.
                        return;
                    }
                    pendingConnect = null;
                    connected = true;
                }
                for (ConnectionCallbacks callbacks
                        : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        };
        pendingConnect = connectNow;
        // Connecting always succeeds here, on a later main-loop turn and with a null hint; the
        // real client can fail and call its failure listeners.
        new Handler(Looper.getMainLooper()).post(connectNow);
    }

    public synchronized void disconnect() {
        connected = false;
        pendingConnect = null;
    }

    public synchronized boolean isConnected() {
        return connected;
    }
}
