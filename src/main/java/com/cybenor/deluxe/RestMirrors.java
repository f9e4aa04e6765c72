/*
 * Fetches the mirrors config through a Retrofit interface and posts it on the default EventBus as
 * a RestMirrorsEvent. If the request fails, it reads the copy saved under
 * MainActivity.LOCAL_MIRRORS, parses it with Gson and posts that instead. A listener therefore
 * receives the same event type from either path, and never sees the error itself.
 */
package com.cybenor.deluxe;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;
import rx.functions.Action1;

// Asks the server for the mirrors config; a failed request is answered from the local copy
public class RestMirrors {
  public static void sendRequest(Retrofit retrofit) {
    retrofit.create(IMirrorsRestApi.class).getMirrors().subscribe(new Action1<MirrorsRes>() {
      @Override
      public void call(MirrorsRes res) {
        EventBus.getDefault().post(new RestMirrorsEvent(res));
      }
    }, new Action1<Throwable>() {
      @Override
      public void call(Throwable error) {
        Log.e("RestMirrors: ", "Mirrors request failed, using the local copy: " + error);
        try {
          // Relies on MyApplication.onCreate having run, since getAppContext returns null before
          // then. If the saved file is missing or unreadable, nothing is posted at all and only
          // the log line remains.
          String json = Utils.loadStringFromInputStream(
              MyApplication.getAppContext().openFileInput(MainActivity.LOCAL_MIRRORS));
          EventBus.getDefault().post(new RestMirrorsEvent(new Gson().fromJson(json, MirrorsRes.class)));
        } catch (IOException e) {
          Log.e("RestMirrors: ", "Can't read " + MainActivity.LOCAL_MIRRORS);
        }
      }
    });
  }
}
