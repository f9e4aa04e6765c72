package com.cybenor.deluxe;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NotificationIntentService extends IntentService {
  private static final int NOTIFICATION_ID = 1;

  public static Intent makeIntentForStartNotification(Context context) {
    return new Intent(context, NotificationIntentService.class);
  }

  public NotificationIntentService() { super(NotificationIntentService.class.getSimpleName()); }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      _sendNotification();
    } finally {
      WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
  }

  private void _sendNotification() {
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
    notificationBuilder.setContentTitle(getResources().getString(R.string.notificationTitle))
        .setContentText(getResources().getString(R.string.notificationText))
        .setTicker(getString(R.string.notificationTicker))
        .setAutoCancel(true)
        .setLights(Color.RED, 1500, 1000)
        .setDefaults(Notification.DEFAULT_SOUND)
        .setSmallIcon(R.drawable.ic_notification_small)
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

    Intent resultIntent = new Intent(this, MainActivity.class);
    PendingIntent resultPendingIntent = PendingIntent.getActivity(
        this, NOTIFICATION_ID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    notificationBuilder.setContentIntent(resultPendingIntent);

    NotificationManager notificationManager =
        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
  }
}
