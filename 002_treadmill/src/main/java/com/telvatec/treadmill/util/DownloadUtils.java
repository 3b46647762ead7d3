/*
 * Enqueues one file download through the system DownloadManager and reports how it ended with a
 * toast. downloadAPK must run first: it fetches the manager, stores the id returned by enqueue and
 * registers the receiver built in the constructor. Each completion broadcast after that makes
 * checkStatus query the stored id. installAPK opens the finished file as a package archive, using
 * the same manager and id.
 */
package com.telvatec.treadmill.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class DownloadUtils {

    private DownloadManager downloadManager;
    private BroadcastReceiver receiver;
    /**
     * Id returned by enqueue. checkStatus and installAPK look up only this download, so a second
     * downloadAPK call replaces it.
     */
    private long downloadId;
    private Context mContext;

    public DownloadUtils(Context context) {

        // The receiver ignores the intent's extras and always re-queries by the stored downloadId.
        // Any completion broadcast therefore triggers a check of this one download.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                checkStatus();
            }
        };

        mContext = context;
    }

    public void downloadAPK(String downLoadURL, String fileName) {

        Uri uri = Uri.parse(downLoadURL);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);//没有通知栏
        request.setTitle("新版本Apk");
        request.setDescription("Apk Downloading");
        request.setVisibleInDownloadsUi(true);

        // Saves under the external public directory "ZY" with the caller's fileName. installAPK
        // later finds the file through the manager, not through this path.
        request.setDestinationInExternalPublicDir("ZY", fileName);
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = downloadManager.enqueue(request);
        // Registered after enqueue, so downloadManager and downloadId are already set before
        // onReceive can call checkStatus.
        mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


    private void checkStatus() {

        Log.d("DownloadUtils", "checkStatus");
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An empty cursor, meaning no row exists for the id, goes straight to close.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            // Paused, pending and running leave the receiver registered so it waits for a later
            // broadcast. Successful and failed unregister it so it gets no further notifications.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:

                    break;
                case DownloadManager.STATUS_SUCCESSFUL:

                    mContext.unregisterReceiver(receiver);
                    Toast.makeText(mContext, "下载完成", Toast.LENGTH_SHORT).show();
                    break;
                case DownloadManager.STATUS_FAILED:
                    mContext.unregisterReceiver(receiver);
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        cursor.close();
    }

    private void installAPK() {

        // Returns null when the manager has no finished file for the id, and then nothing is
        // launched.
        Uri downloadFileUri = downloadManager.getUriForDownloadedFile(downloadId);
        if (downloadFileUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
            // Required when mContext is not an activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
