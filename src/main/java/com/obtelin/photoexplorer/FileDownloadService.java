/*
 * Downloads a list of photo URLs into a per-object, per-album folder on shared storage. It reports
 * progress through one status-bar notification and then hands the saved files to the media
 * scanner. onHandleIntent drives each run: it resolves and creates the folder, totals the sizes
 * with HEAD requests through getFileSize, then streams each URL to disk one byte at a time.
 * Cancellation arrives through the static deletedNotifyID list, which the loop polls for this
 * run's notify id. A run that finishes adds its id to the static CompletedNotifyID list. The
 * storage-path helpers are static so that other classes can compute the same folder.
 */
package com.obtelin.photoexplorer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class FileDownloadService extends MyIntentService {
    public static final String TAG = "FileDownloadService";
    public static final String ARG_RECEIVER = "ARG_RECEIVER";
    public static final String ARG_CACHE_FILE_NAME = "FILE_NAME";
    public static final String ARG_PROGRESS = "ARG_PROGRESS";
    public static final String ARG_URLS = "ARG_URLS";
    public static final String ARG_NOTIFY_ID ="ARG_NOTIFY_ID";
    public static final String ARG_ALBUM_NAME = "ALBUM_NAME";
    public static final String ARG_OBJECT_NAME = "OBJ_NAME";
    public static final int UPDATE_PROGRESS = 1;
    /**
     * These static lists are shared by every run in the process: this service reads
     * deletedNotifyID, appends to CompletedNotifyID, and onDestroy resets photoDownloadList to
     * null.
     */
    public static ArrayList<DownloadList> photoDownloadList = null;
    public static ArrayList<Integer> deletedNotifyID = null;
    public static ArrayList<Integer> CompletedNotifyID = null;
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;

    public FileDownloadService() {
        super(TAG);
    }

    public static String getBasePath(Resources res)
    {
        String basePath ="";
        // The flag is fixed at true, so the result is always the path built by
        // getInternalStoragePath.
        boolean isStorageInternal = true;

        if(isStorageInternal)
        {
            basePath = getInternalStoragePath(res);
        }else
        {
            basePath = getExternalStoragePath(res);
        }
        return basePath;
    }

    /**
     * Returns an empty string when external storage is not mounted, and onHandleIntent treats an
     * empty base path as no storage; otherwise it returns the storage root plus "/" plus the
     * folder_name string.
     */
    public static String getExternalStoragePath(Resources res)
    {
        String myPath = "";
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            myPath ="";
        }else {
            myPath = Environment.getExternalStorageDirectory() + "/";
            myPath +=res.getString(R.string.folder_name);
        }
        return myPath;
    }

    /**
     * Builds the path under the public Pictures directory, such as ".../Pictures/" followed by
     * folder_name, and does not check whether storage is mounted.
     */
    public static String getInternalStoragePath(Resources res)
    {
        String path ="";
        String folderName = res.getString(R.string.folder_name);
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/";
        path+= folderName;
        return path;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            ArrayList<String> urls = intent.getStringArrayListExtra(ARG_URLS);
            // Without a URL list there is nothing to download, so the intent is dropped without
            // showing any notification.
            if (urls == null) {
                return;
            }
            final String objName = intent.getStringExtra(ARG_OBJECT_NAME);
            final String albumName = intent.getStringExtra(ARG_ALBUM_NAME);
            // Defaults to 0 when missing. This id keys the notification, the delete intent and
            // both static lists, so two runs given the same id share one notification.
            final int notify_id = intent.getIntExtra(ARG_NOTIFY_ID, 0);
            boolean mediaStorageAvailable = false;
            String path ="";
            String basePath = "";
            try {
                        basePath = getBasePath(getResources());
                        if(Utils.isEmpty(basePath))
                        {
                            mediaStorageAvailable = false;
                        }else
                        {
                            // The folder layout is base/objName/albumName, and every file of the
                            // run is written directly into it.
                            path =basePath + "/" +  objName + "/" + albumName;
                            File mediaStorage = new File(path);

                            // mkdirs returns false both when it fails and when the folder already
                            // exists, so isDirectory tells the two cases apart.
                            if (!mediaStorage.mkdirs()) {
                                if(!mediaStorage.isDirectory())
                                {
                                    mediaStorageAvailable = false;
                                }else
                                {
                                    mediaStorageAvailable = true; //should return true if directory already exists
                                }
                            }else
                            {
                                mediaStorageAvailable = true;
                            }
                        }
            }catch (Exception ex)
            {
                // Any exception while resolving or creating the folder, including one from
                // getResources, counts as storage being unavailable.
                mediaStorageAvailable = false;
            }

            if(!mediaStorageAvailable)
            {
                //show a toast and stop.
                Context context = getApplicationContext();
                CharSequence text = "Media storage not available!";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }else {
                int totalPhoto = urls.size();
                int downloadedPhoto = 0;

                ArrayList<String> mediaProviderUpdateFileList = null;
                disableConnectionReuseIfNecessary();
                final int IO_BUFFER_SIZE = 8 * 1024;
                int b;
                long length_of_file;
                long totalFileSize = 0;
                long totalDownloadSize = 0;
                // Each URL is opened twice: once with HEAD here to build the total, then with GET
                // in the download loop. A URL with an unknown size adds 0, so totalFileSize can
                // end up below the bytes actually copied.
                for(String url :urls)
                {
                    length_of_file = getFileSize(url);
                    totalFileSize += length_of_file;
                }
                mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                mBuilder = new NotificationCompat.Builder(this);
                String title = getResources().getString(R.string.app_name);
                mBuilder.setContentTitle(title)
                        .setContentText("Downloading " + downloadedPhoto + "/" + totalPhoto + " photo(s)" + Utils.readableFileSize(totalDownloadSize)+ "/" + Utils.readableFileSize(totalFileSize));

                mBuilder.setSmallIcon(R.drawable.ic_action_download);
                //when user swipe away the notification
                Intent deleteIntent = new Intent(getApplicationContext(), NotificationDeleteReceiver.class);
                deleteIntent.putExtra("ARG_NOTIFY_ID", notify_id);
                mBuilder.setDeleteIntent(PendingIntent.getBroadcast(getApplicationContext(), 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                // Progress stays indeterminate (0, 0, true) for the whole run; only the text shows
                // counts and sizes.
                mBuilder.setProgress(0,0, true);
                mNotifyManager.notify(notify_id, mBuilder.build());

                boolean userCancelled = false;
                for(String url :urls)
                {
                    if (userCancelled) break;
                    HttpURLConnection urlConnection = null;
                    BufferedOutputStream out = null;
                    BufferedInputStream in = null;
                    try {

                        URL downUrl = new URL(url);
                        urlConnection = (HttpURLConnection) downUrl.openConnection();
                        // A response other than 200 skips the URL without any message; it is
                        // neither saved nor counted, so downloadedPhoto finishes below totalPhoto.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {

                            in = new BufferedInputStream(urlConnection.getInputStream(),IO_BUFFER_SIZE);

                            /*
                            Pick the file extension from the Content-Type http header:
                            png for PNG, JPG for anything else.
                             */
                            String contentType = urlConnection.getContentType();
                            // Only an exact, case-insensitive "image/png" gets png. A value with
                            // parameters, such as "image/png; charset=x", falls through to JPG.
                            String extension = "JPG";
                            if (!Utils.isEmpty(contentType)) {
                                if (contentType.equalsIgnoreCase("image/png")) {
                                    extension = "png";
                                } else {
                                    extension = "JPG";
                                }

                            }
                            // Because files are named by the URL's hash, the same URL always maps
                            // to the same file and overwrites an earlier copy.
                            String name = ImageCache.hashKeyForDisk(url) + "." + extension;
                            FileOutputStream output = new FileOutputStream(path + "/" + name);

                            out = new BufferedOutputStream(output, IO_BUFFER_SIZE);
                            b = in.read();
                            while (b != -1) {
                                // The counter is incremented before the cancel check, so the byte
                                // read at the moment cancellation is seen is included in the
                                // reported size.
                                totalDownloadSize++;
                                // Checked once per byte. As soon as this run's id appears in
                                // deletedNotifyID, the copy stops, the notification text changes,
                                // and the outer loop ends.
                                if(deletedNotifyID != null && deletedNotifyID.contains(notify_id))
                                {
                                    mBuilder.setContentText("User Cancelled: " +  downloadedPhoto + "/" + totalPhoto + " photo(s)" + Utils.readableFileSize(totalDownloadSize)+ "/" + Utils.readableFileSize(totalFileSize));
                                    mBuilder.setProgress(0,0, true);
                                    mNotifyManager.notify(notify_id, mBuilder.build());
                                    userCancelled=true;
                                    break;
                                }

                                out.write(b);
                                b = in.read();
                            }
                            // A write that fails on flush (a full disk) ends here, before the
                            // photo is counted.
                            out.flush();

                            // A cancelled file is flushed with its partial bytes but is neither
                            // counted nor added to the scan list.
                            if(!userCancelled) {
                                downloadedPhoto++;
                                mBuilder.setContentText("Downloading " + downloadedPhoto + "/" + totalPhoto + " photo(s)" + Utils.readableFileSize(totalDownloadSize)+ "/" + Utils.readableFileSize(totalFileSize));
                                // The icon alternates with the count. With 4 photos, it is
                                // ic_action_download after 1, ic_action_av_download after 2,
                                // ic_action_download after 3, and ic_action_download after 4
                                // because that is the last.
                                if(downloadedPhoto == totalPhoto)
                                {
                                    mBuilder.setSmallIcon(R.drawable.ic_action_download);
                                }
                                else if(downloadedPhoto !=0 && (downloadedPhoto % 2 == 0))
                                {
                                    mBuilder.setSmallIcon(R.drawable.ic_action_av_download);
                                }else
                                {
                                    mBuilder.setSmallIcon(R.drawable.ic_action_download);
                                }
                                mBuilder.setProgress(0,0, true);
                                mNotifyManager.notify(notify_id, mBuilder.build());

                                // The list is created lazily, so a run that saves nothing skips
                                // the media scan at the end.
                                if (mediaProviderUpdateFileList == null) {
                                    mediaProviderUpdateFileList = new ArrayList<>();
                                }
                                mediaProviderUpdateFileList.add(path + "/" + name);
                            }
                        }
                    }catch (IOException e) {
                        // An IO error on one URL is logged, and the loop moves on to the next URL.
                        Log.e("download", "Error in downloading." + e);
                    }finally
                    {
                        // Runs for every URL, whether it succeeded or failed, so each connection
                        // and stream is released before the next URL is opened.
                        if (urlConnection != null)
                            urlConnection.disconnect();
                        try {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        } catch (final IOException e) {
                        }
                    }
                    // A dismissal while no byte was copied (a failed or non-200 URL) ends the run too.
                    if (deletedNotifyID != null && deletedNotifyID.contains(notify_id)) userCancelled = true;

                }
                // Only a cancelled run skips this block. A run in which some URLs failed still
                // reports completion, with a lower photo count.
                if(!userCancelled) {
                    if(downloadedPhoto == totalPhoto)
                    {
                        // When every photo was saved, the byte counter is replaced by the HEAD
                        // total so the two shown sizes match, even if some Content-Length values
                        // were missing.
                        totalDownloadSize = totalFileSize;
                    }

                    mBuilder.setContentText("Download completed."+ downloadedPhoto + "/" + totalPhoto + " photo(s)" + Utils.readableFileSize(totalDownloadSize)+ "/" + Utils.readableFileSize(totalFileSize))
                            .setProgress(0, 0, false)
                            .setTicker("Download completed");
                    mNotifyManager.notify(notify_id, mBuilder.build());

                    if(CompletedNotifyID == null)
                    {
                        CompletedNotifyID = new ArrayList<>();
                    }
                    // The id is recorded only for runs that were not cancelled; if an id is
                    // reused, it is appended again.
                    CompletedNotifyID.add(notify_id);

                    if (mediaProviderUpdateFileList != null) {
                        // Passing null MIME types lets the scanner infer each type from the file
                        // extension, so saved photos show up in gallery apps. The completion
                        // callback does nothing.
                        MediaScannerConnection.scanFile(this,
                                mediaProviderUpdateFileList.toArray(new String[mediaProviderUpdateFileList.size()]), null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Resets the static download list each time the service is destroyed.
        photoDownloadList = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public static void disableConnectionReuseIfNecessary() {
        // HTTP connection reuse which was buggy pre-froyo
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
    /**
     * Sends a HEAD request and reads Content-Length. It returns 0 when the header is missing, is
     * not a number, or the request fails, so callers cannot tell an empty file from an unknown
     * size.
     */
    public long getFileSize(String url)
    {
        HttpURLConnection urlConnection = null;
        long result = 0;
        try{
            URL u = new URL(url);
            urlConnection =  (HttpURLConnection) u.openConnection();
            urlConnection.setRequestMethod("HEAD");

            try{
                // getHeaderField sends the request implicitly, so no explicit connect call is
                // needed.
                String val = urlConnection.getHeaderField("Content-Length");
                if(val!= null)
                {
                    result = Long.parseLong(val);
                }
            }catch(NumberFormatException ex)
            {

            }
        } catch (IOException e) {
            Log.e("download", "Error in downloadBitmap - " + e);

        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }
    public static class DownloadList{

        String ObjectName;
        String AlbumName;
        int TaskID;
        boolean userCancelled;
        HashMap<String, Boolean> Urls = new HashMap<String, Boolean>();
    }
}
