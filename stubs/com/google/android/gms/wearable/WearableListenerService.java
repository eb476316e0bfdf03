/* Stand-in for Google Play services' wearable data layer (see README): the service messages are delivered to. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Used only by the stand-in when it creates the service to deliver a message. */
    void attachForStandIn(Context base) {
        attachBaseContext(base);
        onCreate();
    }
}
