/*
 * Handles download-complete broadcasts for up to two downloads at a time: one to open as an APK
 * install and one to share as an image. Callers store the id that DownloadManager returned through
 * setOpenDownloadedFile or setShareDownloadFile. When that id later finishes successfully,
 * onReceive starts the matching activity and resets the slot to -1. isUriInProgress lets callers
 * avoid starting the same download twice.
 */
package com.cybenor.deluxe;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class DownloadReceiver extends BroadcastReceiver {
    /**
     * -1 means no pending download; each slot fires once and is then reset.
     */
    private long _openDownloadId = -1;
    private long _shareDownloadId = -1;
    private static final String LOG_TAG = "DownloadReceiver: ";

    private Activity _activity;

    public DownloadReceiver (Activity activity) {
        _activity = activity;
    }

    public void setOpenDownloadedFile(long id) {
        _openDownloadId = id;
    }

    public void setShareDownloadFile(long id) {
        _shareDownloadId = id;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

        String uri;
        if ((uri = _getDownloadUri(downloadId)) != null) {
            if (downloadId == _openDownloadId) {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(Uri.parse(uri), "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                _activity.startActivity(installIntent);
                _openDownloadId = -1;
            }
            else if (downloadId == _shareDownloadId) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));

                Intent chooser = Intent.createChooser(shareIntent, _activity.getResources().getString(R.string.openByApp));

                // The chooser starts only if some app can receive an image share; the share slot
                // is cleared in either case.
                if (shareIntent.resolveActivity(_activity.getPackageManager()) != null) {
                    _activity.startActivity(chooser);
                }
                _shareDownloadId = -1;
            }
        }
    }

    /**
     * Queries paused, pending and running downloads together (the status flags are OR-ed into one
     * filter) and compares each one's source URI by exact string match. Returning from inside the
     * try still closes the cursor in finally.
     */
    public boolean isUriInProgress(String uri) {
        DownloadManager dm = (DownloadManager) _activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = null;
        try {
            c = dm.query(new DownloadManager.Query()
                    .setFilterByStatus(DownloadManager.STATUS_PAUSED
                            | DownloadManager.STATUS_PENDING
                            | DownloadManager.STATUS_RUNNING));

            if (c != null && c.moveToFirst()) {
                int uriIx = c.getColumnIndex(DownloadManager.COLUMN_URI);
                do {
                    if (c.getString(uriIx).equals(uri)) {
                        return true;
                    }
                }
                while (c.moveToNext());

            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Returns the local file URI only for STATUS_SUCCESSFUL. Any other status is logged with its
     * reason code and gives null, as does an unknown id.
     */
    private String _getDownloadUri(long id) {
        DownloadManager dm = (DownloadManager) _activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = null;
        try {
            c = dm.query(new DownloadManager.Query().setFilterById(id));

            if (c != null && c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    int uriIx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    return c.getString(uriIx);
                }
                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                Log.d(LOG_TAG, "Download not correct, status [" + status + "] reason [" + reason + "]");
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
