package com.obtelin.photoexplorer;

import android.app.IntentService;

/**
 * Base of FileDownloadService: intents are handled one at a time on a worker thread by
 * onHandleIntent, and the service stops itself when the queue is empty. A run is cancelled
 * through FileDownloadService.deletedNotifyID, which NotificationDeleteReceiver fills.
 */
public abstract class MyIntentService extends IntentService {

    public MyIntentService(String name) {
        super(name);
    }
}
