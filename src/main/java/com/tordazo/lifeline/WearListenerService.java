/*
 * Receives Wearable data layer messages and routes them by path. Notification paths post a watch
 * notification unless the main activity is showing. All other paths go to the active MainActivity
 * with the story update prefix removed. Nothing is queued, so a non-notification message that
 * arrives while the activity is inactive has no effect here.
 */
package com.tordazo.lifeline;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearListenerService extends WearableListenerService {

  private String TAG = "WearListenerService";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }


  @Override
  public void onMessageReceived(MessageEvent messageEvent) {
    //have to make sure we unpack the message

    Log.d("Wear", "onMessageReceived: " + messageEvent.getPath());

    // The leading slash makes the first part empty, so /notification/Hello splits into "",
    // notification, Hello. That puts the kind at index 1 and the title at index 2, and paths with
    // fewer than three parts are ignored.
    String[] pathBits = messageEvent.getPath().split("/");

    if (pathBits.length < 3) {
      return;
    }

    if (pathBits[1].equals("notification")) {
      sendNotification(pathBits[2], "");
    } else {
      // Every occurrence of /storyUpdate/ is removed, so /storyUpdate/abc is delivered as abc.
      String dataPath = messageEvent.getPath().replace("/storyUpdate/", "");

      if (MainActivity.getInstance() != null && MainActivity.getInstance().isActive) {
        MainActivity.getInstance().messageRecieved(dataPath);
      }
    }
  }

  /**
   * Uses the title as the heading and the body as the text. The fixed id 0 makes each new
   * notification replace the previous one, and tapping it opens MainActivity.
   */
  private void sendNotification(String title, String body) {

    //check if MainActivity is visible - if so, we don't need to send a notification
    if (MainActivity.getInstance() != null && MainActivity.getInstance().isActive) {
      Log.d(TAG, "MainActivity is already active");
      return;
    }

    Intent viewIntent = new Intent(this, MainActivity.class);
    PendingIntent viewPendingIntent =
            PendingIntent.getActivity(this, 0, viewIntent, 0);

    // The decoded bitmap is used only as the watch background of the notification.
    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.black_square);

    NotificationCompat.WearableExtender wearableExtender =
            new NotificationCompat.WearableExtender()
                    .setBackground(bitmap);

    Notification notification =
            new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon_with_color_solid)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setColor(getResources().getColor(R.color.black))
                    .extend(wearableExtender)
                    .setContentIntent(viewPendingIntent)
                    .build();

    NotificationManagerCompat notificationManager =
            NotificationManagerCompat.from(this);

    notificationManager.notify(/* notificationId */ 0, notification);
  }

}
