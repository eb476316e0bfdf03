package com.telvator.lifeline;

import com.telvator.lifeline.data.StoryData;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Forwards message paths received from the wearable to the story data.
 */
public class ListenerService extends WearableListenerService {


    @Override
    public void onMessageReceived(MessageEvent event){
        // The message path itself is the payload handed to the story data.
        String message = event.getPath();

        StoryData.getInstance(this).handleMessage(message);
    }




}
