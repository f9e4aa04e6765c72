package com.cybenor.deluxe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class MessageBox {
  public static void showOk(final Activity activity, String message, final IMessageBox callback) {
    if (_alreadyVisible.get() == activity && callback == null) return;

    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
    alertDialog.setCancelable(false);
    alertDialog.setTitle(R.string.app_name);
    alertDialog.setMessage(message);
    alertDialog.setIcon(R.mipmap.ic_launcher);
    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (callback != null)
          callback.onConfirmed();
        else
          _alreadyVisible.clear();
      }
    });

    if (callback != null)
      alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (callback != null)
            callback.onCanceled();
        }
      });

    AlertDialog dlg = alertDialog.create();
    dlg.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    dlg.show();
    dlg.getWindow().getDecorView().setSystemUiVisibility(
        activity.getWindow().getDecorView().getSystemUiVisibility());
    dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    if (callback == null)
      _alreadyVisible = new WeakReference<>(activity);
  }

  // The activity whose message without callback is open; a destroyed or recreated one shows its own
  private static WeakReference<Activity> _alreadyVisible = new WeakReference<>(null);
}
