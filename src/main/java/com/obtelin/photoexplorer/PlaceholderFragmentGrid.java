/*
 * Shows the photos of one album as a thumbnail grid, loading the list through a Graph API request
 * and keeping it in static Utils fields so that a later fragment for the same album reuses it.
 * onCreate builds the thumbnail fetcher, onCreateView either starts the request or binds at once,
 * and bindGridView wires single taps to the activity's content-change listener and multi-select to
 * a contextual action bar. From that bar, the checked positions index into Utils.photoList either
 * to start FileDownloadService after a confirmation dialog or to sum remote file sizes in the
 * background. Helpers also keep download-progress marker files in the cache directory and fetch
 * URLs over HttpURLConnection.
 */
package com.obtelin.photoexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class PlaceholderFragmentGrid extends Fragment {

    /**
     * Bundle keys shared by newInstance, onCreateView and onAttach; ARG_SECTION_NUMBER is always
     * set, while the other three are set only when an ID was given.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    public static final String ARG_PARENT_TITLE = "parenttitle";
    public static final String ARG_UNIQUE_ID = "unique_id";
    public static final String ARG_TITLE = "title";

    private ImageFetcher mImageFetcher;
    /**
     * Album title and its parent's title from the arguments; they feed the header label, the tap
     * path, the download notification text and the service extras, and stay "" when no ID was
     * passed.
     */
    String _Title = "";
    String _ParentTitle = "";

    GridViewImageAdapter mAdapter;
    GridView gridview;
    /**
     * Progress dialog shared by the Graph request callbacks and the size-summing task; onDestroy
     * dismisses it if one was ever shown.
     */
    MyProgressDialog progress;
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;
    /**
     * Static, so every instance uses the listener captured by whichever fragment attached most
     * recently.
     */
    static TabbedContentFragment.TabbedContentListChangeListener mTabbedContentListChangeListener;

    /**
     * Builds the fragment with its arguments; when ID is null only the section number is stored,
     * so onCreateView sets no header label.
     */
    public static PlaceholderFragmentGrid newInstance(int sectionNumber, String ID, String Title, String ParentTitle) {
        PlaceholderFragmentGrid fragment = new PlaceholderFragmentGrid();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        if (ID != null) {
            args.putString(ARG_UNIQUE_ID, ID);
            args.putString(ARG_TITLE, Title);
            args.putString(ARG_PARENT_TITLE, ParentTitle);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public PlaceholderFragmentGrid() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Each time the grid is shown, this leaves full-screen mode, restores and shows the action
        // bar, and asks the activity to rebuild its options menu.
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = ((MainActivity) getActivity());
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.restoreActionBar();
        activity.getSupportActionBar().show();
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fetcher must exist before onCreateView, since the scroll listener and the adapter
        // both use it.
        super.onCreate(savedInstanceState);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "thumbs");
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        // The thumbnail size comes from the gv_image_size dimension, so the fetcher scales to the
        // same size the grid cells use.
        int imageThumbSize = getResources().getDimensionPixelSize(R.dimen.gv_image_size);
        mImageFetcher = new ImageFetcher(getActivity(), imageThumbSize);
        mImageFetcher.setImageFadeIn(false);
        mImageFetcher.setLoadingImage(R.drawable.ic_loading);
        // The cache is registered through the activity's fragment manager and is flushed in
        // onPause and closed in onDestroy.
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final int sectionNumber = args.getInt(ARG_SECTION_NUMBER);
        final View rootView;

        // The My Photos tab uses the tab layout. Every other section uses the plain grid layout.
        if (sectionNumber == MainActivity.SEL_TYPE_MY_PHOTOS_ALBUM) rootView = inflater.inflate(R.layout.fragment_grid_tab, container, false);
        else rootView = inflater.inflate(R.layout.fragment_grid, container, false);


        // Without a current, unexpired access token the grid is neither set up nor filled, and the
        // bare inflated layout is returned.
        final AccessToken session = AccessToken.getCurrentAccessToken();
        if (session != null && !session.isExpired()) {

            final String UniqueID = args.getString(ARG_UNIQUE_ID);
            if (UniqueID != null) {
                _Title = args.getString(ARG_TITLE);
                _ParentTitle = args.getString(ARG_PARENT_TITLE);

                TextView lblTitle = ((TextView) rootView.findViewById(R.id.lblTitle));
                // The header reads "Parent>Title", for example "Alice>Holidays"; only some layouts
                // have lblTitle, hence the null check.
                if (lblTitle != null) lblTitle.setText(_ParentTitle + ">" + _Title);
            }

            gridview = (GridView) rootView.findViewById(R.id.gridview);
            // The fetcher is paused during a fling only when Utils.hasHoneycomb() is false; every
            // other scroll state resumes it.
            gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Pause fetcher to ensure smoother scrolling when flinging
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        if (!Utils.hasHoneycomb()) {
                            mImageFetcher.setPauseWork(true);
                        }
                    } else {
                        mImageFetcher.setPauseWork(false);
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Both section types below run the same steps: drop the shared list if it belongs to
            // another album, bind at once if a list remains, or else fetch it.
            switch (sectionNumber) {
                case MainActivity.SEL_TYPE_MY_PHOTOS_ALBUM:
                    //check _album.unique_id changed

                    if (Utils.photoList_albumId != null && !Utils.photoList_albumId.equals(UniqueID)) {
                        Utils.photoList = null;
                        Utils.photoList_reqhold = null;
                        Utils.photoList_albumId = "";
                    }
                    if (Utils.photoList != null) bindGridView();
                    else {
                        Bundle params = new Bundle();
                        params.putString("fields", "id,name,images,source,picture,width");
                        // Asks Graph for the album's photos with only the fields the adapter and
                        // downloads need; the callback builds the shared list and records the
                        // next-page request in photoList_reqhold.
                        GraphRequest reqPage = new GraphRequest(
                                session,
                                UniqueID + "/photos",
                                params,
                                HttpMethod.GET,
                                new GraphRequest.Callback() {
                                    public void onCompleted(GraphResponse response) {
                                        // On error the list stays null, so reopening the album
                                        // retries the request.
                                        if (response.getError() != null) {
                                            progress.dismiss();
                                            showResponseError();
                                        } else {
                                            if (Utils.photoList == null)
                                                Utils.photoList = new ArrayList<TabbedContentFragment.DataObject>();
                                            if (Utils.photoList_reqhold == null)
                                                Utils.photoList_reqhold = new TabbedContentFragment.RequestHolder();
                                            Utils.photoList_albumId = UniqueID;
                                            // constructAlbumPhotoList appends the parsed photos to
                                            // Utils.photoList and returns the next-page request,
                                            // which is kept in reqNext.
                                            Utils.photoList_reqhold.reqNext = FBResponseHandler.constructAlbumPhotoList(response, Utils.photoList);
                                            progress.dismiss();
                                            bindGridView();
                                        }
                                    }
                                }
                        );
                        reqPage.executeAsync();
                        // The dialog is shown right after the request is queued; the callback
                        // dismisses it on success and on error.
                        progress = MyProgressDialog.show(getActivity());
                    }

                    break;
                case MainActivity.SEL_TYPE_ALBUM_PHOTOS:
                    // Same steps as the My Photos case above, for an album opened from the album
                    // list.
                    if (Utils.photoList_albumId != null && !Utils.photoList_albumId.equals(UniqueID)) {
                        Utils.photoList = null;
                        Utils.photoList_reqhold = null;
                        Utils.photoList_albumId = "";
                    }
                    if (Utils.photoList != null) bindGridView();
                    else {
                        Bundle params = new Bundle();
                        params.putString("fields", "id,name,images,source,picture,width");
                        GraphRequest reqPage = new GraphRequest(
                                session,
                                UniqueID + "/photos",
                                params,
                                HttpMethod.GET,
                                new GraphRequest.Callback() {
                                    public void onCompleted(GraphResponse response) {
                                        if (response.getError() != null) {
                                            progress.dismiss();
                                            showResponseError();
                                        } else {
                                            if (Utils.photoList == null)
                                                Utils.photoList = new ArrayList<TabbedContentFragment.DataObject>();
                                            if (Utils.photoList_reqhold == null)
                                                Utils.photoList_reqhold = new TabbedContentFragment.RequestHolder();
                                            Utils.photoList_albumId = UniqueID;
                                            Utils.photoList_reqhold.reqNext = FBResponseHandler.constructAlbumPhotoList(response, Utils.photoList);
                                            progress.dismiss();
                                            bindGridView();
                                        }
                                    }
                                }
                        );
                        reqPage.executeAsync();
                        progress = MyProgressDialog.show(getActivity());
                    }
                    break;
            }
        }
        // Returned on every path, including when there is no token or the section matches neither
        // case.
        return rootView;
    }

    /**
     * Sets a new adapter on the grid and attaches the tap and multi-select listeners; the
     * getActivity check skips all of it if the fragment was detached before the Graph callback
     * arrived.
     */
    private void bindGridView() {
        if (getActivity() != null) {
            mAdapter = new GridViewImageAdapter(getActivity(), mImageFetcher);

            gridview.setAdapter(mAdapter);

            // The selection hint is offered only when there is at least one photo and the user has
            // not yet marked PREF_USER_LEARNED_GRID_SEL as learned.
            if (mAdapter != null && mAdapter.listSize > 0) {
                InfoDialog _dg = new InfoDialog();
                if (!_dg.hasLearned("PREF_USER_LEARNED_GRID_SEL", getActivity()))
                    _dg.show(getFragmentManager(), "info");
            }


            gridview.setOnItemClickListener(new GridView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent, View v, int position, long id) {

                    // Each cell view carries its photo title and id as tags; a missing title
                    // becomes "", while the id tag is read unchecked.
                    Object obj = v.getTag(R.string.tag_key_title);
                    String title = "";
                    if (obj != null) title = obj.toString();

                    // SEL_TYPE_PHOTO carries the photo id, its title, the path "ParentTitle,Title"
                    // and the grid position.
                    if (mTabbedContentListChangeListener != null)
                        mTabbedContentListChangeListener.onTabbedContentListChangeListener(MainActivity.SEL_TYPE_PHOTO,
                                v.getTag(R.string.tag_key_id).toString(),
                                title, _ParentTitle + "," + _Title, position
                        );
                }
            });

            // Long-press selection drives a contextual action bar whose items start downloads at
            // three sizes, toggle select-all, or report the total size of the selection.
            gridview.setMultiChoiceModeListener(new GridView.MultiChoiceModeListener() {
                // nr counts checked items for the action mode title; it and isSelectAll are reset
                // whenever the mode is created.
                private int nr = 0;
                private boolean isSelectAll = false;

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Closing the bar by any route clears the adapter's highlight state, so the
                    // next mode starts with nothing marked.
                    mAdapter.clearSelection();
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    nr = 0;
                    isSelectAll = false;
                    // Inflates the contextual menu each time the mode starts, after zeroing the
                    // counters so no count remains from an earlier mode.
                    MenuInflater inflater = getActivity().getMenuInflater();
                    inflater.inflate(R.menu.down_cxt_menu, menu);

                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Respond to clicks on the actions in the CAB
                    Integer[] values;
                    switch (item.getItemId()) {
                        case R.id.action_download_normal:
                            // The number passed to startDownload picks the URL field: 1 normal, 2
                            // medium, 3 high.
                            startDownload(1);

                            mAdapter.clearSelection();
                            mode.finish(); // Action picked, so close the CAB
                            return true;
                        case R.id.action_download_medium:
                            startDownload(2);

                            mAdapter.clearSelection();
                            mode.finish(); // Action picked, so close the CAB
                            return true;
                        case R.id.action_download_high:
                            startDownload(3);

                            mAdapter.clearSelection();
                            mode.finish(); // Action picked, so close the CAB
                            return true;
                        case R.id.action_selall:
                            // Checks every position when isSelectAll is false and unchecks them
                            // all when it is true, then flips the flag, so repeated taps
                            // alternate.
                            nr = 0;
                            for (int i = 0; i < mAdapter.listSize; i++)
                                gridview.setItemChecked(i, !isSelectAll);
                            isSelectAll = !isSelectAll;
                            return true;
                        case R.id.action_settings:
                            // Copies the checked positions into an Integer array, the form the
                            // AsyncTask takes as its argument.
                            values = Arrays.copyOf(mAdapter.getCurrentCheckedPosition().toArray(), mAdapter.getCurrentCheckedPosition().toArray().length, Integer[].class);
                            AsyncTask<Integer[], Void, Long> task = new AsyncTask<Integer[], Void, Long>() {
                                @Override
                                protected void onPreExecute() {
                                    progress = MyProgressDialog.show(getActivity());
                                }

                                @Override
                                protected Long doInBackground(Integer[]... params) {

                                    // Runs off the main thread because getFileSize makes one
                                    // blocking HEAD request per photo; each photo counts its
                                    // normal-size URL, and failed lookups add 0.
                                    long _size = 0;
                                    for (int key : params[0]) {
                                        TabbedContentFragment.DataObject object = Utils.photoList.get(key);
                                        if (object != null)
                                            _size += getFileSize(object.Image_URL_Normal);
                                    }
                                    return _size;
                                }

                                @Override
                                protected void onPostExecute(Long result) {
                                    // Clears the selection after the size result comes back, since
                                    // the mode has already been finished by then.
                                    nr = 0;
                                    mAdapter.clearSelection();
                                    progress.dismiss();
                                    Toast.makeText(getActivity(), Utils.readableFileSize(result), Toast.LENGTH_SHORT).show();
                                }
                            };
                            // The mode is finished immediately after the task starts, without
                            // waiting for the result toast.
                            task.execute(values);

                            mode.finish(); // Action picked, so close the CAB
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                      long id, boolean checked) {
                    // Here you can perform updates to the CAB due to
                    // an item being selected or deselected
                    if (checked) {
                        // Keeps nr in step with the adapter's selection set, adding on check and
                        // removing on uncheck.
                        nr++;
                        mAdapter.setNewSelection(position, checked);
                    } else {
                        nr--;
                        mAdapter.removeSelection(position);
                    }

                    // Singular for counts up to 1: one item gives "1 photo", three give "3
                    // photos", and zero gives "0 photo".
                    if (nr > 1) {
                        mode.setTitle(nr + " photos");
                    } else {
                        mode.setTitle(nr + " photo");
                    }
                }
            });
        }
    }

    /**
     * True only when the active network is Wi-Fi; a mobile network, any other type, or no active
     * network gives false.
     */
    private boolean isWifiConnected() {
        boolean _wifiConnected = false;
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                _wifiConnected = true;
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                _wifiConnected = false;
        } else _wifiConnected = false;

        return _wifiConnected;
    }

    /**
     * Gathers the checked positions, chooses a confirmation dialog by count and network, and only
     * when the user confirms builds the URL list, posts a waiting notification and starts
     * FileDownloadService.
     */
    private void startDownload(final int resolution) {
        Integer[] values = Arrays.copyOf(mAdapter.getCurrentCheckedPosition().toArray(), mAdapter.getCurrentCheckedPosition().toArray().length, Integer[].class);
        int totalPhotoCount = values.length;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ArrayList<String> arrURL = new ArrayList<String>();
                // Positions index straight into Utils.photoList; a resolution other than 1, 2 or 3
                // adds no URLs.
                for (int key : values) {
                    final TabbedContentFragment.DataObject object = Utils.photoList.get(key);
                    if (object != null) {
                        if (resolution == 1) arrURL.add(object.Image_URL_Normal);
                        else if (resolution == 2) arrURL.add(object.Image_URL_Medium);
                        else if (resolution == 3) arrURL.add(object.Image_URL_High);
                    }
                }

                // Random id in 0..99999, passed to the service as ARG_NOTIFY_ID so that it can
                // update this same notification.
                int notif_id = new Random().nextInt(100000);
                Intent intent = new Intent(getActivity(), FileDownloadService.class);
                intent.putStringArrayListExtra("ARG_URLS", arrURL);
                intent.putExtra("OBJ_NAME", _ParentTitle);
                intent.putExtra("ALBUM_NAME", _Title);
                intent.putExtra("ARG_NOTIFY_ID", notif_id);

                mNotifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(getActivity());
                mBuilder.setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText("Waiting to download " + _Title + "-" + _ParentTitle)
                        .setSmallIcon(R.drawable.ic_action_download)
                        .setTicker("Photo download");
                // Determinate bar at 0 of 100, shown before the service reports any progress.
                mBuilder.setProgress(100, 0, false);
                mNotifyManager.notify(notif_id, mBuilder.build());

                getActivity().startService(intent);

                Toast.makeText(getActivity(), "Download started.", Toast.LENGTH_SHORT).show();
            }
        };

        // Over the maximum the dialog has only a Cancel button, so nothing is downloaded; the
        // message text is fixed and does not read MaxAllowedPhotoCount.
        if (totalPhotoCount > TabbedContentFragment.MaxAllowedPhotoCount) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage("Maximum photos limit for one time download is 5000 photos.\nYour have selected " + totalPhotoCount + " photos.")
                    .setNegativeButton("Cancel", null)
                    .create();
            dialog.show();
        } else {
            // On Wi-Fi any allowed count gets a plain OK dialog.
            if (isWifiConnected()) {//Wifi Connection
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(totalPhotoCount + " photo(s) will be downloaded.")
                        .setPositiveButton("OK", okListener)
                        .setNegativeButton("Cancel", null)
                        .create();
                dialog.show();
            } else {//Not Wifi
                // Off Wi-Fi, counts above WifiCheckPhotoCount get a data-charge warning with
                // "Download Anyway", and smaller counts get the plain dialog.
                if (totalPhotoCount > TabbedContentFragment.WifiCheckPhotoCount) {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage(totalPhotoCount + " photo(s) will be downloaded.\nRecommend to use Wifi to avoid Data charges.")
                            .setPositiveButton("Download Anyway", okListener)
                            .setNegativeButton("Cancel", null)
                            .create();
                    dialog.show();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage(totalPhotoCount + " photo(s) will be downloaded.")
                            .setPositiveButton("OK", okListener)
                            .setNegativeButton("Cancel", null)
                            .create();
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
        mTabbedContentListChangeListener = ((MainActivity) activity).mContentChangeListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the fetcher run tasks again after onPause set them to exit early, and redraws the
        // adapter so thumbnails reload.
        mImageFetcher.setExitTasksEarly(false);
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unpauses before exiting early so that no worker stays blocked, then writes pending cache
        // entries out.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the image cache for good; a later onCreate would have to add it again.
        mImageFetcher.closeCache();
        if (progress != null) progress.dismiss();
    }

    private void showResponseError() {
        Toast.makeText(getActivity(), getString(R.string.err_failed_response), Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes a marker file named prefix_count_size_p whose content is its own name. mkdir is false
     * when the directory already exists, so the prefix becomes the entry count: with 3 files, 12
     * photos and 2048000 bytes the name is "3_12_2048000_p"; a new directory uses prefix "0".
     */
    public void saveDownloadProgressCache(String totalPhoto, long size) {
        try {
            String prefix = "0";
            File cacheDir;
            cacheDir = new File(getActivity().getCacheDir(), "download_progress");
            if (!cacheDir.mkdir()) {
                prefix = cacheDir.list().length + "";
            }
            String filename = prefix + "_" + totalPhoto + "_" + size + "_p";//prefix_Count_Size_Prog/Comp
            File _file = new File(cacheDir, filename);
            OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(_file, false));
            streamWriter.write(filename);
            streamWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doneDownloadProgressCache(String filename) {

        try {
            File cacheDir;
            cacheDir = new File(getActivity().getCacheDir(), "download_progress");
            // Renames the marker from "_p" to "_c", for example "3_12_2048000_p" to
            // "3_12_2048000_c"; a name that does not exist is left alone.
            String _filename = filename.replace("_p", "_c");
            File _fileOrg = new File(cacheDir, filename);
            if (_fileOrg.exists()) {
                File _file = new File(cacheDir, _filename);
                _fileOrg.renameTo(_file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String[] readDownloadProgressFilesFromCache(Context context) {
        String[] names = null;
        try {
            File cacheDir = new File(context.getCacheDir(), "download_progress");
            // Returns null when the directory does not exist or listing throws; otherwise the bare
            // marker names.
            if (cacheDir.exists()) names = cacheDir.list();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return names;
    }

    public static File[] readDownloadProgressFilesObjectFromCache(Context context) {
        File[] files = null;
        try {
            File cacheDir = new File(context.getCacheDir(), "download_progress");
            // Same as readDownloadProgressFilesFromCache, but it returns File objects, so callers
            // can open or delete the markers.
            if (cacheDir.exists()) files = cacheDir.listFiles();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * Sends a HEAD request and returns the Content-Length header as a byte count, or 0 when the
     * header is absent or an IOException occurs.
     */
    public long getFileSize(String urlString) {

        disableConnectionReuseIfNecessary();

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("HEAD");
            String val = urlConnection.getHeaderField("Content-Length");

            if (val == null) return 0;
            else return Long.parseLong(val);

        } catch (final IOException e) {
            android.util.Log.e("download", "Error in downloadBitmap - " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return 0;
    }

    /**
     * Copies the content at a URL into the given stream.
     * Returns false in case of an I/O error.
     *
     * @param urlString  The URL to fetch the content from
     * @param outputStream The stream to write the content to
     */
    public boolean downloadUrlToStream(String urlString, OutputStream outputStream) {

        disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            out = new BufferedOutputStream(outputStream, 8192);

            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return true;

        } catch (final IOException e) {
            android.util.Log.e("download", "Error in downloadBitmap - " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
        return false;
    }

    /**
     * Disables HTTP keep-alive on releases before Froyo.
     */
    public static void disableConnectionReuseIfNecessary() {
        // Sets http.keepAlive to false for the whole process, and only on devices older than
        // Froyo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
