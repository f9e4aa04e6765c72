package com.cybenor.deluxe;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {
  private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 24;

  public static void startNotification(Context context) {
    setupAlarm(MyApplication.getAppContext());
  }

  public static void cancelNotification(Context context) { cancelAlarm(context); }

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent startServiceIntent = NotificationIntentService.makeIntentForStartNotification(context);
    if (startServiceIntent != null) {
      startWakefulService(context, startServiceIntent);
    }
  }

  public static void setupAlarm(Context context) {
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent alarmIntent = _getStartPendingIntent(context);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      alarmManager.setExactAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP, _getTimeInMillis(), alarmIntent);
    else
      alarmManager.set(AlarmManager.RTC_WAKEUP, _getTimeInMillis(), alarmIntent);
  }

  public static void cancelAlarm(Context context) {
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent alarmIntent = _getStartPendingIntent(context);
    alarmManager.cancel(alarmIntent);
  }

  private static PendingIntent _getStartPendingIntent(Context context) {
    Intent intent = new Intent(context, NotificationEventReceiver.class);
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static long _getTimeInMillis() {
    return System.currentTimeMillis() + NOTIFICATIONS_INTERVAL_IN_HOURS * 60 * 60 * 1000;
  }
}
