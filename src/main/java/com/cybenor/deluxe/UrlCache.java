/*
 * addResourceIfNeeded downloads a mirror resource once into a temp file and records its MIME type,
 * encoding and headers as a row. It then renames the file to that row's id. load finds the row by
 * the same host-less key and replays the file as a WebResourceResponse. The database handle opens
 * in the constructor and stays open until close().
 */
package com.cybenor.deluxe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// Web resources of the mirrors, kept in files and listed in DBHelper's metaTable. A resource is keyed by
// its URL without the host, so what one mirror gave serves the others too.
public class UrlCache {
  private static final String TABLE = "metaTable";
  private final Context _context;
  private final Set<String> _mirrors;
  private final SQLiteDatabase _db;
  /**
   * Starts false, so files go to the internal cache until setWriteExternalStorageGranted(true).
   * Changing it later moves the directory that load searches, and rows that point at files in the
   * other directory are then missed.
   */
  private boolean _isWriteExternalStorageGranted = false;

  public UrlCache(Context context, Set<String> mirrors) {
    _context = context;
    _mirrors = mirrors;
    _db = new DBHelper(context).getWritableDatabase();
  }

  public void setWriteExternalStorageGranted(boolean granted) {
    _isWriteExternalStorageGranted = granted;
  }

  /**
   * The lock matters because every download writes the same download.tmp, and concurrent calls
   * would overwrite each other's file. Holding it across the existence check and the insert also
   * means one key gets at most one row.
   */
  public synchronized void addResourceIfNeeded(
      Uri uri, String contentType, String contentEncoding, Map<String, String> headers) {
    String key = _key(uri);
    // Hosts that are not mirrors, and keys already listed, return before any network traffic.
    if (key == null || DatabaseUtils.queryNumEntries(_db, TABLE, "url=?", new String[] {key}) > 0) return;

    File dir = _dir();
    File tmp = new File(dir, "download.tmp");
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(uri.toString()).openConnection();
      con.setRequestProperty("Cookie", "mma=118long");
      // Responses other than 200 are not cached; the finally block still disconnects and deletes
      // the temp file.
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return;
      Utils.copyFiles(con.getInputStream(), new FileOutputStream(tmp));

      JSONObject headersJson = new JSONObject();
      for (Map.Entry<String, String> header : headers.entrySet())
        if (header.getKey() != null) headersJson.put(header.getKey(), header.getValue());

      long now = System.currentTimeMillis();
      ContentValues values = new ContentValues();
      values.put("url", key);
      values.put("addedTime", now);
      values.put("lastUsed", now);
      // Only the part before the first ';' is stored, so "image/png; q=1" becomes "image/png",
      // which ServerTest checks.
      values.put("mime", contentType == null ? null : contentType.split(";")[0].trim());
      values.put("encoding", contentEncoding);
      values.put("headers", headersJson.toString());
      long id = _db.insert(TABLE, null, values);
      // The file is named after the row id, which is how load finds it. If the rename fails, the
      // row is deleted so that no row points at a missing file. If insert returned -1, the temp
      // file is simply removed in finally.
      if (id != -1 && !tmp.renameTo(new File(dir, String.valueOf(id))))
        _db.delete(TABLE, "id=?", new String[] {String.valueOf(id)});
    } catch (IOException | JSONException e) {
      Log.d("UrlCache: ", "Can't cache " + uri);
    } finally {
      if (con != null) con.disconnect();
      // After a successful rename there is no temp file left to delete, so this only cleans up the
      // failure paths.
      tmp.delete();
    }
  }

  /**
   * Returns null for a non-mirror host, no row, a missing file or bad headers JSON, which lets
   * WebView fetch the resource itself. Each hit stamps lastUsed. This method is not synchronized
   * with addResourceIfNeeded.
   */
  public WebResourceResponse load(String url) {
    String key = _key(Uri.parse(url));
    if (key == null) return null;

    Cursor c = _db.query(TABLE, new String[] {"id", "mime", "encoding", "headers"}, "url=?",
        new String[] {key}, null, null, null);
    try {
      if (!c.moveToFirst()) return null;
      long id = c.getLong(0);
      File file = new File(_dir(), String.valueOf(id));
      // When the row remains but its file is gone, for example because the cache was cleared or
      // the directory switched, the result is null and the row is kept.
      if (!file.exists()) return null;

      Map<String, String> headers = new HashMap<>();
      JSONObject headersJson = new JSONObject(c.getString(3));
      for (Iterator<String> it = headersJson.keys(); it.hasNext();) {
        String name = it.next();
        headers.put(name, headersJson.getString(name));
      }

      ContentValues values = new ContentValues();
      values.put("lastUsed", System.currentTimeMillis());
      _db.update(TABLE, values, "id=?", new String[] {String.valueOf(id)});

      // The response always reports status 200 "OK", whatever the original status was, and hands
      // over the still-open FileInputStream for its reader to consume.
      return new WebResourceResponse(
          c.getString(1), c.getString(2), HttpURLConnection.HTTP_OK, "OK", headers, new FileInputStream(file));
    } catch (IOException | JSONException e) {
      return null;
    } finally {
      // All needed values are read from the cursor before this close runs, including those used in
      // the return expression.
      c.close();
    }
  }

  public void close() {
    _db.close();
  }

  // The URL without its host, or null when the host is not a mirror
  private String _key(Uri uri) {
    if (_mirrors == null || !_mirrors.contains(uri.getHost())) return null;
    String query = uri.getEncodedQuery();
    return uri.getEncodedPath() + (query == null ? "" : "?" + query);
  }

  private File _dir() {
    File base = _isWriteExternalStorageGranted ? _context.getExternalCacheDir() : null;
    // mkdirs runs on every call, so the directory is recreated if it was cleared.
    File dir = new File(base != null ? base : _context.getCacheDir(), "webCache");
    dir.mkdirs();
    return dir;
  }
}
