/*
 * Records the notification id from the ARG_NOTIFY_ID extra, defaulting to 0, in
 * FileDownloadService's static deletedNotifyID list, creating that list on first use. An id
 * already listed there or in CompletedNotifyID is not added, so this receiver stores each id at
 * most once.
 */
package com.obtelin.photoexplorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class NotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        int notif_id = intent.getIntExtra("ARG_NOTIFY_ID", 0);

        if ((FileDownloadService.deletedNotifyID == null || !FileDownloadService.deletedNotifyID.contains(notif_id)) && (FileDownloadService.CompletedNotifyID == null || !FileDownloadService.CompletedNotifyID.contains(notif_id))) {

            if (FileDownloadService.deletedNotifyID == null)
                FileDownloadService.deletedNotifyID = new ArrayList<Integer>();

            FileDownloadService.deletedNotifyID.add(notif_id);
        }

    }
}
