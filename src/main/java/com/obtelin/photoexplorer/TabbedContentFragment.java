/*
 * Shows one tab of list content from the Facebook Graph API, picked by the section and tab numbers
 * in the fragment arguments: friends, liked pages, movies, music or an object's albums. It also
 * starts photo downloads for several albums at once. onCreateView inflates the list and passes it
 * to bindFriendList, bindPageList or bindAlbumList. Each of these reuses a list cached in Utils
 * static fields, or requests the first page, shows it, and fetches the remaining pages in an
 * AsyncTask. Row clicks go to the registered TabbedContentListChangeListener, and search text from
 * MainActivity filters the current adapter. Checking albums leads through prepareDownload,
 * AlbumDownloadTask, loadPhotosbyAlbum and retrieveNextPhotos, which gather the photos album by
 * album into Utils.photoList, and then to startDownload, which starts one FileDownloadService per
 * album; prepareDownload resets the shared Utils counters, so a new selection discards any earlier
 * run's state.
 */
package com.obtelin.photoexplorer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Each instance serves a single tab, but the lists it shows live in Utils static fields, so a
 * recreated fragment shows a non-null cached list again without sending a request.
 */
public class TabbedContentFragment  extends Fragment{

   public static final String ARG_TAB_NUMBER = "tab_number";
   /**
    * Assigned in onCreateView before any bind method runs; bindAlbumList reaches the list only
    * through this field, while the other bind methods also take it as a parameter.
    */
   ListView lvList;
   /**
    * Shown when a first-page request is sent and dismissed by that request's callback.
    */
   MyProgressDialog progress;
    /**
     * Shown by AlbumDownloadTask while album photos are collected; dismissed in
     * donePhotoListPreparing or when a photo request fails.
     */
    MyProgressDialogInfo progressInfo;
   /**
    * Search slot in MainActivity under which the friend and page binds register their search
    * listener: 0 for friends, and 2, 1 or 0 for likes, movies or music. It keeps its previous
    * value when a tab matches no branch.
    */
   int tabIndex = 0;

   /**
    * Sent as OBJ_NAME in each download intent and used in the waiting notification text; set to
    * "My Albums" or to the album tab's title.
    */
   private String selPageTitle = "";
   /**
    * 1, 2 or 3 for normal, medium or high image URLs. It is kept in a field because startDownload
    * reads it only after every photo page has been fetched.
    */
   private int selResolution = 0;
   public static final String IMAGE_CACHE_DIR = "thumbs";
    public static final String IMAGE_CACHE_DIR_GRID = "grid_images";
    ListViewImageAdapter mAdapter;
    ListViewImageAdapterAlbum mAdapterAlbum;
    private int mImageThumbSize;
    private ImageFetcher mImageFetcher;
    private TabbedContentListChangeListener mTabbedContentListChangeListener;
    /**
     * Size of Utils.photoList when the previous album finished; the difference from the current
     * size is the photo count of the album that just finished.
     */
    private int currentPhotoDownloaded = 0;
    /**
     * Shared parameters for every album photo request; its fields entry is written in
     * onCreateView, so loadPhotosbyAlbum relies on that having run first.
     */
    final Bundle _paramsPhotos = new Bundle();
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;
    /**
     * Subdirectory of the app cache dir used by saveDataToCache and readDataFromCache.
     */
    public static final String CACHE_DIR_PROGRESS = "download_progress";

    /**
     * Above this many photos, a download over a connection other than Wi-Fi gets a data-charge
     * warning instead of a plain confirmation.
     */
    public static final int WifiCheckPhotoCount = 30;
    /**
     * Largest number of photos one download may take; checked against the summed album counts in
     * prepareDownload and again against the fetched list in donePhotoListPreparing.
     */
    public static final int MaxAllowedPhotoCount = 5000;

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.lv_icon_size);
        // This one fetcher is handed to every adapter built in this fragment, and the lifecycle
        // methods below pause, flush and close it.
        mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.ic_loading);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    /**
     * Returns null when there is no valid, unexpired access token, or when the arguments match no
     * branch. SEL_TYPE_DOWNLOADS also yields null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;

        // Read once per view creation and passed to every bind method; without a token, or with an
        // expired one, no view is built.
        final AccessToken session = AccessToken.getCurrentAccessToken();


        // Rewritten on every view creation; the same Bundle later goes with every album photo
        // request.
        _paramsPhotos.putString("fields", "id,name,images,source,picture,width");
        if (!(session == null || session.isExpired())) {

            // Bundle returns 0 for a missing int key and null for a missing string key, so an
            // absent unique_id skips both album branches.
            final int selNumber = getArguments().getInt("section_number");
            final int TabNumber = getArguments().getInt("tab_number");
            final String UniqueID = getArguments().getString("unique_id");
            final String TabTitle = getArguments().getString("title");

            if (selNumber == MainActivity.SEL_TYPE_MY_PHOTOS && UniqueID != null) {

                // lvList must be assigned before bindAlbumList, which sets the adapter and the
                // multi-choice listener through the field.
                rootView = inflater.inflate(R.layout.fragment_list, container, false);
                lvList = (ListView) rootView.findViewById(R.id.lvList);

                // Only TAB_MY_ALBUMS is handled; any other tab number leaves an inflated but empty
                // list.
                switch (TabNumber) {

                    case PlaceholderFragment.TAB_MY_ALBUMS:

                        lvList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                        selPageTitle = "My Albums";

                        bindAlbumList(UniqueID, session);

                        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                          @Override
                                                          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                                              if (mTabbedContentListChangeListener != null) {
                                                                  // The album opens in its photo grid. The row view must
                                                                  // carry the id and title tags, or toString throws.
                                                                  mTabbedContentListChangeListener.onTabbedContentListChangeListener(MainActivity.SEL_TYPE_ALBUM_PHOTOS, v.getTag(R.string.tag_key_id).toString(), v.getTag(R.string.tag_key_title).toString(), TabTitle, position);
                                                              }

                                                          }
                                                      }
                        );

                        break;

                }

            } else if (selNumber == MainActivity.SEL_TYPE_DOWNLOADS) {
            }else if (selNumber == MainActivity.SEL_TYPE_ALBUM && UniqueID != null) {

                rootView = inflater.inflate(R.layout.fragment_list, container, false);
                lvList = (ListView) rootView.findViewById(R.id.lvList);

                lvList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

                switch (TabNumber) {

                    case PlaceholderFragment.TAB_ALL:

                        // The tab title becomes OBJ_NAME for downloads, and it is also passed as
                        // the subtitle when an album opens.
                        selPageTitle = TabTitle;

                        bindAlbumList(UniqueID, session);

                        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                          @Override
                                                          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                                              // Same tag requirement as the My Albums list: both
                                                              // tags must be present on the row view.
                                                              if (mTabbedContentListChangeListener != null) {
                                                                  mTabbedContentListChangeListener.onTabbedContentListChangeListener(MainActivity.SEL_TYPE_ALBUM_PHOTOS, v.getTag(R.string.tag_key_id).toString(), v.getTag(R.string.tag_key_title).toString(), TabTitle, position);
                                                              }

                                                          }
                                                      }
                        );

                        // getActivity can be null when the fragment is detached, so the search
                        // listener for slot 0 is registered only when an activity exists.
                        MainActivity actMain = (MainActivity) getActivity();
                        if (actMain != null){

                            actMain.mCurrentTabIndex = 0;
                            actMain.setOnSearchListener(0, new MainActivity.SearchListener() {
                                @Override
                                public boolean onSearch(String text) {

                                    if (mAdapterAlbum != null) {
                                        mAdapterAlbum.setSearchText(text);
                                        mAdapterAlbum.notifyDataSetChanged();
                                    }
                                    return true;
                                }
                            });

                        }



                        break;

                }

            } else if (selNumber == MainActivity.SEL_TYPE_MY_FRIENDS) {

                rootView = inflater.inflate(R.layout.fragment_list, container, false);
                lvList = (ListView) rootView.findViewById(R.id.lvList);
                lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // Pause fetcher to ensure smoother scrolling when flinging
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                            // Before Honeycomb pause image loading on scroll to help with performance
                            if (!Utils.hasHoneycomb()) {
                                mImageFetcher.setPauseWork(true);
                            }
                        } else {
                            mImageFetcher.setPauseWork(false);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                    }
                });


                // The list is passed explicitly, but it is the same object as the field assigned
                // just above.
                bindFriendList(TabNumber, selNumber, session, lvList);

            } else if (selNumber == MainActivity.SEL_TYPE_PAGES) {

                rootView = inflater.inflate(R.layout.fragment_list, container, false);
                lvList = (ListView) rootView.findViewById(R.id.lvList);
                lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // Pause fetcher to ensure smoother scrolling when flinging
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                            // Before Honeycomb pause image loading on scroll to help with performance
                            if (!Utils.hasHoneycomb()) {
                                mImageFetcher.setPauseWork(true);
                            }
                        } else {
                            mImageFetcher.setPauseWork(false);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                    }
                });

                bindPageList(TabNumber, selNumber, session, lvList);

            }

        }

        return rootView;
    }

    /**
     * Loads me/friends only for SEL_TYPE_MY_FRIENDS and TAB_ALL. The first page is shown at once,
     * and the remaining pages are fetched in a background loop and appended together at the end.
     * Other combinations execute no request and only attach the click and search listeners.
     */
    private void bindFriendList(final int tabType, final int selectionType, final AccessToken session, final ListView lvList) {

        // Fetches every page after the first on a worker thread and collects them in nextPages;
        // the shown list is untouched until onPostExecute.
        final AsyncTask<RequestHolder, Void, ArrayList<DataObject>> pagesLoadTask = new AsyncTask<RequestHolder, Void, ArrayList<DataObject>>() {


            // Pages gathered by this task only, kept apart from the shown list so the adapter's
            // data is never changed off the UI thread.
            final ArrayList<DataObject> nextPages = new ArrayList<DataObject>();

            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected ArrayList<DataObject> doInBackground(RequestHolder... params) {

                final RequestHolder reqhold = params[0];

                // The first next-page request is marked done so the loop's first pass executes it.
                if (reqhold.reqNext != null) {

                    reqhold.reqNext.setTag("done");

                }

                // The tag keeps a request from running twice: a request tagged executing is
                // skipped until its callback replaces reqNext with the next page's request tagged
                // done, or with null, which ends the loop.
                while (reqhold.reqNext != null) {

                    if (reqhold.reqNext.getTag() == "done") {
                        reqhold.reqNext.setCallback(new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                // The request returned for the following page replaces reqNext,
                                // and a null return ends the paging.
                                reqhold.reqNext = FBResponseHandler.constructFriendList(response, nextPages);
                                if (reqhold.reqNext != null)
                                    reqhold.reqNext.setTag("done");
                            }
                        });
                        reqhold.reqNext.setTag("executing");
                        // Blocks this worker thread until the response arrives, so pages are
                        // fetched strictly one after another.
                        reqhold.reqNext.executeAndWait();
                    }
                }

                return nextPages;
            }

            @Override
            protected void onPostExecute(ArrayList<DataObject> _list)
            {
                super.onPostExecute(_list);

                if (_list != null){

                    // mAdapter is read when the task ends, so the pages go into whichever adapter
                    // the field holds at that moment.
                    mAdapter.list.addAll(_list);
                    mAdapter.notifyDataSetChanged();
                }
            }
        };

        String paramsFields = "";
        String graphPath = "";

        if (selectionType == MainActivity.SEL_TYPE_MY_FRIENDS){

            paramsFields = "picture.type(normal),name,id";

            // Only TAB_ALL gets a graph path; for any other tab graphPath stays empty and the
            // request built below is never executed.
            if (tabType == PlaceholderFragment.TAB_ALL){
                graphPath = "me/friends";
                tabIndex = 0;
            }

        }

        final Bundle params = new Bundle();
        params.putString("fields", paramsFields);

        // When the first page answers, its rows are added to Utils.objectList, the dialog closes,
        // an adapter is built with the next-page request, and paging starts if more pages exist.
        GraphRequest reqPage = new GraphRequest(
                session,
                graphPath,
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                        final RequestHolder reqhold = new RequestHolder();

                        if (tabType == PlaceholderFragment.TAB_ALL) {
                            reqhold.reqNext = FBResponseHandler.constructFriendList(response, Utils.objectList);
                            progress.dismiss();
                            if (Utils.objectList != null) {
                                mAdapter = new ListViewImageAdapter(getActivity(), Utils.objectList, reqhold.reqNext, mImageFetcher);
                                lvList.setAdapter(mAdapter);
                                // An AsyncTask may be executed only once; this callback runs for
                                // the single first-page request, so the one task instance is
                                // enough.
                                if (reqhold.reqNext != null)
                                    pagesLoadTask.execute(reqhold);
                            }

                        }

                    }
                }
        );

        if (tabType == PlaceholderFragment.TAB_ALL) {
            // The list is created before the request is sent, so a bind made while the first page
            // is still loading takes the else branch and shows whatever the list holds then.
            if (Utils.objectList == null) {

                Utils.objectList = new ArrayList<DataObject>();

                // Placeholder row with ID "-1" and an empty URL, added first when the list is
                // created and not added again when the cached list is reused.
                DataObject entity = new DataObject();
                entity.ID = "-1";
                entity.Title = "Cannot find your friends? Tap here";
                entity.URL = "";

                Utils.objectList.add(entity);

                reqPage.executeAsync();
                progress = MyProgressDialog.show(getActivity());
            } else {
                // A cached list is shown with no next-page request, so no further paging happens
                // for it.
                mAdapter = new ListViewImageAdapter(getActivity(), Utils.objectList, null, mImageFetcher);
                lvList.setAdapter(mAdapter);
            }

        }

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                          @Override
                                          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                              if (mTabbedContentListChangeListener != null) {
                                                  // SEL_TYPE_ALBUM with an empty subtitle is sent for
                                                  // both friend and page rows. The id and title tags must
                                                  // be on the row view, because toString on a missing
                                                  // tag throws NullPointerException.
                                                  mTabbedContentListChangeListener.onTabbedContentListChangeListener(MainActivity.SEL_TYPE_ALBUM, v.getTag(R.string.tag_key_id).toString(), v.getTag(R.string.tag_key_title).toString(), "", position);
                                              }

                                          }
                                      }
        );



        // The search listener is registered under tabIndex as set above; for a tab other than
        // TAB_ALL, tabIndex keeps its earlier value.
        MainActivity actMain = (MainActivity) getActivity();
        if (actMain != null){

            actMain.setOnSearchListener(tabIndex, new MainActivity.SearchListener() {
                @Override
                public boolean onSearch(String text) {

                    if (mAdapter != null) {
                        mAdapter.setSearchText(text);
                        mAdapter.notifyDataSetChanged();
                    }
                    return true;
                }
            });

        }


    }

    /**
     * Shows the albums of UniqueID with multi-choice selection for downloading. A non-null
     * Utils.AlbumList is shown as it is, with its stored next-page request; otherwise the first
     * page is requested and the later pages are appended by pagesLoadTask. The action mode hands
     * the checked positions to prepareDownload with the chosen resolution.
     */
    private void bindAlbumList(final String UniqueID, final AccessToken session) {



        InfoDialog _dg = new InfoDialog();

        // The info dialog appears until InfoDialog reports that this preference key has been
        // learned.
        if (!_dg.hasLearned("PREF_USER_LEARNED_SEL_ALBUM_LIST",getActivity())){

            _dg.show(getFragmentManager(),"info");
        }

        if (Utils.AlbumList == null) {

            final AsyncTask<RequestHolder, Void, ArrayList<DataObject>> pagesLoadTask = new AsyncTask<RequestHolder, Void, ArrayList<DataObject>>() {


                final ArrayList<DataObject> nextPages = new ArrayList<DataObject>();
                // Kept as a field rather than a local so onPostExecute can compare it with
                // Utils.AlbumList_reqhold.
                RequestHolder reqhold;

                protected void onPreExecute() {
                    super.onPreExecute();

                }

                @Override
                protected ArrayList<DataObject> doInBackground(RequestHolder... params) {

                    reqhold = params[0];

                    if (reqhold.reqNext != null) {

                        reqhold.reqNext.setTag("done");

                    }

                    while (reqhold.reqNext != null) {

                        if (reqhold.reqNext.getTag() == "done") {
                            reqhold.reqNext.setCallback(new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    reqhold.reqNext = FBResponseHandler.constructAlbumList(response, nextPages);
                                    if (reqhold.reqNext != null)
                                        reqhold.reqNext.setTag("done");
                                }
                            });
                            reqhold.reqNext.setTag("executing");
                            reqhold.reqNext.executeAndWait();
                        }
                    }

                    return nextPages;
                }


                @Override
                protected void onPostExecute(ArrayList<DataObject> _list) {
                    super.onPostExecute(_list);

                    // Pages of an answer that a later one replaced are dropped.
                    if (_list != null && reqhold == Utils.AlbumList_reqhold) {

                        mAdapterAlbum._list.addAll(_list);
                        mAdapterAlbum.notifyDataSetChanged();
                    }
                }
            };


            final Bundle params = new Bundle();
            // count is requested with each album; prepareDownload sums DataObject.count over the
            // checked albums to check the download size.
            params.putString("fields", "id,name,count,type,cover_photo,created_time");

            GraphRequest reqPage = new GraphRequest(
                    session,
                    UniqueID + "/albums",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {


                            // The cached list is created on each response, not when the
                            // request is sent. Until a response arrives, Utils.AlbumList stays
                            // null and later binds request again; each answer then starts the
                            // list afresh, so none is added to another's.
                            Utils.AlbumList = new ArrayList<DataObject>();

                            // A new holder per response gives each answer its own identity, which
                            // onPostExecute compares against.
                            Utils.AlbumList_reqhold = new RequestHolder();

                            // Records which object the cached albums belong to; this method only
                            // writes it.
                            Utils.AlbumList_ObjectId = UniqueID;
                            Utils.AlbumList_reqhold.reqNext = FBResponseHandler.constructAlbumList(response, Utils.AlbumList);

                            // Dismisses the dialog that was stored in progress right after the
                            // request was sent.
                            progress.dismiss();

                            if (Utils.AlbumList  != null) {
                                mAdapterAlbum = new ListViewImageAdapterAlbum(getActivity(), Utils.AlbumList,Utils.AlbumList_reqhold.reqNext, mImageFetcher);
                                lvList.setAdapter(mAdapterAlbum);
                            }

                            if (Utils.AlbumList_reqhold.reqNext != null)
                                pagesLoadTask.execute(Utils.AlbumList_reqhold);

                        }

                    }
            );

            reqPage.executeAsync();
            progress = MyProgressDialog.show(getActivity());
        }else{
            // Utils.AlbumList_reqhold is set in the same callback that creates Utils.AlbumList, so
            // it is non-null whenever this branch runs.
            mAdapterAlbum= new ListViewImageAdapterAlbum(getActivity(), Utils.AlbumList,Utils.AlbumList_reqhold.reqNext, mImageFetcher);
            lvList.setAdapter(mAdapterAlbum);
        }


        // nr counts checked rows for the action mode title, and isSelectAll records which way the
        // select-all item acts on its next press.
        lvList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            private int nr = 0;
            private boolean isSelectAll = false;

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter's record of selected positions whenever action mode closes,
                // including after a download item finishes it.
                mAdapterAlbum.clearSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                nr = 0;
                isSelectAll = false;
                getActivity().getMenuInflater().inflate(R.menu.down_cxt_menu, menu);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // Arrays.copyOf into Integer[] throws ArrayStoreException unless every element of
                // the adapter's checked positions is an Integer.
                final Object arrObj[] = mAdapterAlbum.getCurrentCheckedPosition().toArray();
                final Integer[] values = Arrays.copyOf(arrObj, arrObj.length, Integer[].class);

                switch (item.getItemId()) {
                    case R.id.action_download_normal:
                        // startDownload picks Image_URL_Normal for 1, Image_URL_Medium for 2 and
                        // Image_URL_High for 3.
                        selResolution = 1;
                        prepareDownload(values);
                        // end action mode
                        mode.finish();
                        break;
                    case R.id.action_download_medium:
                        selResolution = 2;
                        prepareDownload(values);
                        mode.finish();
                        break;
                    case R.id.action_download_high:
                        selResolution = 3;
                        prepareDownload(values);
                        mode.finish();
                        break;
                    // The first press checks every row of the visible list, which means search
                    // results while searching. The next press unchecks them. Each new action mode
                    // starts with the first press again.
                    case R.id.action_selall:

                        nr = 0;
                        if (mAdapterAlbum.isSearch){
                            for (int i = 0; i < mAdapterAlbum._listSearch.size(); i++) {
                                lvList.setItemChecked(i, !(isSelectAll));
                            }
                        }else{
                            for (int i = 0; i < mAdapterAlbum._list.size(); i++) {
                                lvList.setItemChecked(i, !(isSelectAll));
                            }
                        }

                        isSelectAll = !(isSelectAll);

                        break;
                    case R.id.action_settings:
                        mode.finish();
                        break;
                    default:
                        return false;

                }

                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Update the selection and the title in the CAB

                if (checked) {
                    // setNewSelection and removeSelection keep the adapter's checked set in step
                    // with the list, because onActionItemClicked reads positions from the adapter,
                    // not from the ListView.
                    nr++;
                    mAdapterAlbum.setNewSelection(position, checked);
                } else {
                    nr--;
                    mAdapterAlbum.removeSelection(position);
                }
                // Example: three checked rows give the title "3 albums", and one gives "1 album".
                if (nr > 1) {
                    mode.setTitle(nr + " albums");
                } else {
                    mode.setTitle(nr + " album");
                }
            }
        });
    }

    /**
     * Shown when an album photo request answers with an error.
     */
    private void showResponseError(){
        Toast.makeText(getActivity(), getString(R.string.err_failed_response), Toast.LENGTH_SHORT).show();

    }


    /**
     * True only when the active network is of type Wi-Fi; mobile, any other type, or no active
     * network all give false.
     */
    private boolean isWifiConnected(){

        boolean _wifiConnected = false;

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {
                // connected to the internet
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

                    _wifiConnected = true;

                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    _wifiConnected = false;
                }
            } else {

                _wifiConnected = false;
            }


        return _wifiConnected;


    }

    /**
     * Runs after the last album's pages are in Utils.photoList. The counters are reset before the
     * limit check, so they are 0 even when the download is refused.
     */
    private void donePhotoListPreparing(){
        Utils.albumDone = 0;
        currentPhotoDownloaded = 0;

        if(progressInfo != null)
            progressInfo.dismiss();

        int photoCount = Utils.photoList.size();

        // This check uses the number of photos actually fetched rather than the album counts
        // summed in prepareDownload; on refusal Utils.photoList stays filled until the next
        // prepareDownload clears it.
        if (photoCount > MaxAllowedPhotoCount){

            AlertDialog dg = new AlertDialog.Builder(getActivity())
                    .setMessage("Maximum photos limit for one time download is " + MaxAllowedPhotoCount + " photos." +
                            "\nYour have selected " + photoCount + " photos.")
                    .setNegativeButton("Cancel",null)
                    .create();
            dg.show();

            return;

        }

        startDownload(selResolution);
    }

    /**
     * Splits Utils.photoList into one URL list per selected album, using each AlbumSelection.count
     * as the length of that album's run. Each album with photos gets a waiting notification and
     * its own FileDownloadService start. Example: counts 3 and 2 give indices 0 to 2 for the first
     * album and 3 to 4 for the second.
     */
    private void startDownload(final int resolution) {

        Random rdm = new Random();

        final Context context = getActivity();

        // photos of all selected albums are stored one after another in Utils.photoList
        int albumStartIndex = 0;

        for (int s = 0; s < Utils.AlbumSelectionList.size(); s++) {

            final ArrayList<String> arrURL  = new ArrayList<String>();

            int startIndex, iCount = 0;
            final AlbumSelection selObj = Utils.AlbumSelectionList.get(s);

            startIndex = albumStartIndex;
            albumStartIndex += selObj.count;

            if (selObj.count > 0) {

                // Null entries are skipped, and a resolution outside 1 to 3 adds no URL, so arrURL
                // can be shorter than the album's count.
                for (int i = startIndex; i < selObj.count + startIndex; i++) {

                    iCount++;

                    DataObject object = Utils.photoList.get(i);
                    if (object != null) {

                        if (resolution == 1){
                            arrURL.add(object.Image_URL_Normal);
                        }else if (resolution == 2) {
                            arrURL.add(object.Image_URL_Medium);
                        } else if (resolution == 3) {
                            arrURL.add(object.Image_URL_High);
                        }

                    }

                }

                // Random id from 0 to 99999; the same value tags the waiting notification and is
                // sent to the service as ARG_NOTIFY_ID.
                int notif_id  = rdm.nextInt(100000);

                Intent intent = new Intent(context, FileDownloadService.class);
                intent.putStringArrayListExtra("ARG_URLS",arrURL);
                intent.putExtra("OBJ_NAME",selPageTitle);
                intent.putExtra("ALBUM_NAME",selObj.Title);
                intent.putExtra("ARG_NOTIFY_ID",notif_id);

                mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(context);
                mBuilder.setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText("Waiting to download " + selObj.Title + "-" + selPageTitle)
                        .setSmallIcon(R.drawable.ic_action_download).setTicker("Photo download");
                // Shows a determinate bar at 0 of 100 while the album waits.
                mBuilder.setProgress(100, 0, false);
                mNotifyManager.notify(notif_id, mBuilder.build());

                context.startService(intent);


            }

        }

        // All download state is cleared once every intent has been sent, so the next
        // prepareDownload starts from nothing.
        Utils.photoList = null;
        Utils.photoList_reqhold = null;
        Utils.photoList_albumId  = "";
        Utils.AlbumSelectionList = null;

        Toast.makeText(context, "Download started.", Toast.LENGTH_SHORT).show();

    }

    /**
     * Sends the stored next-page request for the current album and calls itself from the callback
     * until the album has no further page. It then records the album's count and either finishes
     * the run or requests the next album. Does nothing when reqNext is already null.
     */
    private void retrieveNextPhotos(){

        // The token read now is used if this callback moves on to the next album.
        final AccessToken _session = AccessToken.getCurrentAccessToken();

        if (Utils.photoList_reqhold.reqNext != null) {

            Utils.photoList_reqhold.reqNext.setCallback(new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response) {

                    // Appends this page to the shared photo list and stores the request for the
                    // page after it.
                    Utils.photoList_reqhold.reqNext = FBResponseHandler.constructAlbumPhotoList(response, Utils.photoList);

                    if (Utils.photoList_reqhold.reqNext == null) {

                        int iCount = Utils.photoList.size();

                        Utils.albumDone++;

                        // albumDone was just increased, so albumDone - 1 is the index of the
                        // finished album. Example: with currentPhotoDownloaded at 3 and 5 photos
                        // in the list, the second album's count becomes 2.
                        AlbumSelection sel = Utils.AlbumSelectionList.get(Utils.albumDone - 1);

                        sel.count = iCount - currentPhotoDownloaded;

                        currentPhotoDownloaded = iCount;

                        if (Utils.albumCount == Utils.albumDone) {

                            donePhotoListPreparing();

                        } else {

                            AlbumSelection objSel = Utils.AlbumSelectionList.get(Utils.albumDone);

                            loadPhotosbyAlbum(_session, objSel.ID);

                        }


                    } else {

                        retrieveNextPhotos();
                    }

                }

            });

            Utils.photoList_reqhold.reqNext.executeAsync();
        }



    }

    /**
     * Turns the checked positions into Utils.AlbumSelectionList, sums the albums' photo counts and
     * asks for confirmation; the confirming button starts AlbumDownloadTask. Example: 6000 photos
     * are refused, 40 on mobile data get the Wi-Fi warning, and 40 on Wi-Fi or 20 on mobile data
     * get a plain confirmation.
     */
    private void prepareDownload(final Integer values[]){

        // Clears any earlier photo list so that the first album of this run starts a new one in
        // loadPhotosbyAlbum.
        Utils.photoList = null;
        Utils.photoList_reqhold = null;
        Utils.photoList_albumId  = "";
        Utils.albumCount = values.length;
        Utils.albumDone = 0;
        currentPhotoDownloaded = 0;

        DataObject entity = null;
        AlbumSelection objSel = null;

        Utils.AlbumSelectionList = new ArrayList<AlbumSelection>();
        int index = 0;

        int totalPhotoCount = 0;

        for (int key : values) {

            index += 1;

            // While searching, positions refer to the search results, so the matching list must be
            // indexed.
            if (!mAdapterAlbum.isSearch){
                entity = mAdapterAlbum._list.get(key);
            }else{
                entity = mAdapterAlbum._listSearch.get(key);
            }

            totalPhotoCount += entity.count;

            objSel = new AlbumSelection();
            // Index is 1-based because index is increased before it is used; count starts at 0 and
            // receives the fetched photo count when the album finishes.
            objSel.Index = index;
            objSel.Title = entity.Title;
            objSel.ID = entity.ID;
            objSel.count = 0;

            Utils.AlbumSelectionList.add(objSel);

        }

        // The adapter's selection is cleared here, before the user answers the dialog.
        mAdapterAlbum.clearSelection();

        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Runs only from the confirming button; Cancel leaves the selection list built but
                // starts nothing.
                new AlbumDownloadTask().execute();

            }
        };

        if (totalPhotoCount > MaxAllowedPhotoCount){

            AlertDialog dg = new AlertDialog.Builder(getActivity())
                    .setMessage("Maximum photos limit for one time download is " + MaxAllowedPhotoCount + " photos." +
                            "\nYour have selected " + totalPhotoCount + " photos.")
                    .setNegativeButton("Cancel",null)
                    .create();
            dg.show();

            // The selection list is dropped, so nothing can continue from this refusal.
            Utils.AlbumSelectionList = null;

        }else if (isWifiConnected()){

            AlertDialog dg = new AlertDialog.Builder(getActivity())
                    .setMessage(totalPhotoCount + " photo(s) will be downloaded.")
                    .setPositiveButton("OK", okListener)
                    .setNegativeButton("Cancel", null)
                    .create();

            dg.show();

        }else{


            if (totalPhotoCount > WifiCheckPhotoCount){

                AlertDialog dg = new AlertDialog.Builder(getActivity())
                        .setMessage(totalPhotoCount + " photo(s) will be downloaded.\nRecommend to use Wifi to avoid Data charges.")
                        .setPositiveButton("Download Anyway", okListener)
                        .setNegativeButton("Cancel", null)
                        .create();

                dg.show();

            }else{

                AlertDialog dg = new AlertDialog.Builder(getActivity())
                        .setMessage(totalPhotoCount + " photo(s) will be downloaded.")
                        .setPositiveButton("OK", okListener)
                        .setNegativeButton("Cancel", null)
                        .create();

                dg.show();

            }
        }





    }

    /**
     * Starts the chain at the album at index albumDone, which prepareDownload set to 0; when
     * albumCount is 0, no request is sent.
     */
    private void startRequestPhotos(){

        final AccessToken session = AccessToken.getCurrentAccessToken();
        AlbumSelection objSel = null;
        if (Utils.albumCount > 0){

           objSel = Utils.AlbumSelectionList.get(Utils.albumDone);
           loadPhotosbyAlbum(session, objSel.ID);

        }

    }

    /**
     * Fetches the first page of one album's photos with the shared _paramsPhotos. Further pages go
     * through retrieveNextPhotos. An error response closes the progress dialog, shows a toast and
     * ends the chain here, and no later album is requested.
     */
    private void loadPhotosbyAlbum(final AccessToken session, final String Album_UniqueID){


        // The photo list and its holder are created on the first successful response of a run,
        // because prepareDownload set both to null; later albums append to the same list.
        final GraphRequest reqPage = new GraphRequest(
                session,
                Album_UniqueID + "/photos",
                _paramsPhotos,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                        if (response.getError() != null){

                            progressInfo.dismiss();
                            showResponseError();

                        }else {

                            if (Utils.photoList == null)
                                Utils.photoList = new ArrayList<DataObject>();

                            if (Utils.photoList_reqhold == null)
                                Utils.photoList_reqhold = new RequestHolder();

                            Utils.photoList_albumId = Album_UniqueID;
                            Utils.photoList_reqhold.reqNext = FBResponseHandler.constructAlbumPhotoList(response, Utils.photoList);

                            // Further pages go through retrieveNextPhotos, which does the same
                            // end-of-album bookkeeping.
                            if (Utils.photoList_reqhold.reqNext != null) {

                                retrieveNextPhotos();

                            } else {

                                // A single-page album is finished here. Example: list sizes 0
                                // before and 4 after give this album a count of 4.
                                int iCount = Utils.photoList.size();

                                Utils.albumDone++;

                                AlbumSelection sel = Utils.AlbumSelectionList.get(Utils.albumDone-1);
                                sel.count = iCount - currentPhotoDownloaded;

                                currentPhotoDownloaded = iCount;

                                // When albumDone reaches albumCount every album is in the list;
                                // otherwise the next album is requested with the same token.
                                if (Utils.albumCount == Utils.albumDone) {

                                    donePhotoListPreparing();

                                } else {

                                    AlbumSelection objSel = Utils.AlbumSelectionList.get(Utils.albumDone);

                                    loadPhotosbyAlbum(session, objSel.ID);

                                }

                            }

                        }
                    }

                }
        );

        reqPage.executeAsync();
    }


    /**
     * TAB_ALL, TAB_MOVIES and TAB_MUSIC load me/likes, me/movies and me/music into their own Utils lists, with
     * search slots 2, 1 and 0. Any other tab sends no request. Unlike friends, these lists
     * start without a placeholder row.
     */
    private void bindPageList(final int tabType, final int selectionType, final AccessToken session, final ListView lvList) {

        // Same paging loop as in bindFriendList, but each page is parsed with constructPageList.
        final AsyncTask<RequestHolder, Void, ArrayList<DataObject>> pagesLoadTask = new AsyncTask<RequestHolder, Void, ArrayList<DataObject>>() {


            final ArrayList<DataObject> nextPages = new ArrayList<DataObject>();

            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected ArrayList<DataObject> doInBackground(RequestHolder... params) {

                final RequestHolder reqhold = params[0];

                if (reqhold.reqNext != null) {

                    reqhold.reqNext.setTag("done");

                }

                while (reqhold.reqNext != null) {

                    if (reqhold.reqNext.getTag() == "done") {
                        reqhold.reqNext.setCallback(new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                reqhold.reqNext = FBResponseHandler.constructPageList(response, nextPages);
                                if (reqhold.reqNext != null)
                                    reqhold.reqNext.setTag("done");
                            }
                        });
                        reqhold.reqNext.setTag("executing");
                        reqhold.reqNext.executeAndWait();
                    }
                }

                return nextPages;
            }

            @Override
            protected void onPostExecute(ArrayList<DataObject> _list)
            {
                super.onPostExecute(_list);

                if (_list != null){

                    mAdapter.list.addAll(_list);
                    mAdapter.notifyDataSetChanged();
                }
            }
        };

        String paramsFields = "";
        String graphPath = "";

        // For an unmatched tab graphPath stays empty, the request is never executed, and tabIndex
        // keeps its previous value.
        if (selectionType == MainActivity.SEL_TYPE_PAGES){
            paramsFields = "picture.type(normal),name,id";

            if (tabType == PlaceholderFragment.TAB_ALL){
                graphPath = "me/likes";
                tabIndex = 2;
            }else if (tabType == PlaceholderFragment.TAB_MOVIES){
                graphPath = "me/movies";
                tabIndex = 1;
            }else if (tabType == PlaceholderFragment.TAB_MUSIC){
                graphPath = "me/music";
                tabIndex = 0;
            }

        }


        final Bundle params = new Bundle();
        params.putString("fields", paramsFields);

        GraphRequest reqPage = new GraphRequest(
                session,
                graphPath,
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {


                        final RequestHolder reqhold = new RequestHolder();

                        // Each tab fills its own Utils list; TAB_ALL uses Utils.objectList, the
                        // same field as the friends tab.
                        if (tabType == PlaceholderFragment.TAB_ALL) {
                            reqhold.reqNext = FBResponseHandler.constructPageList(response, Utils.objectList);
                            progress.dismiss();
                            if (Utils.objectList != null) {
                                mAdapter = new ListViewImageAdapter(getActivity(), Utils.objectList, reqhold.reqNext, mImageFetcher);
                                lvList.setAdapter(mAdapter);
                                if (reqhold.reqNext != null)
                                    pagesLoadTask.execute(reqhold);
                            }

                        }else if (tabType == PlaceholderFragment.TAB_MOVIES) {
                            reqhold.reqNext = FBResponseHandler.constructPageList(response, Utils.objectList_movie);
                            progress.dismiss();
                            if (Utils.objectList_movie != null) {
                                mAdapter = new ListViewImageAdapter(getActivity(), Utils.objectList_movie, reqhold.reqNext, mImageFetcher);
                                lvList.setAdapter(mAdapter);
                                if (reqhold.reqNext != null)
                                    pagesLoadTask.execute(reqhold);
                            }

                        }else if (tabType == PlaceholderFragment.TAB_MUSIC) {
                            reqhold.reqNext = FBResponseHandler.constructPageList(response, Utils.objectList_music);
                            progress.dismiss();
                            if (Utils.objectList_music != null) {
                                mAdapter = new ListViewImageAdapter(getActivity(), Utils.objectList_music, reqhold.reqNext, mImageFetcher);
                                lvList.setAdapter(mAdapter);
                                if (reqhold.reqNext != null)
                                    pagesLoadTask.execute(reqhold);
                            }

                        }

                    }

                }
        );

        if (tabType == PlaceholderFragment.TAB_ALL) {

            // As with friends, the list exists before the response arrives, so a rebind during
            // loading shows its current contents instead of requesting again.
            if (Utils.objectList == null) {
                Utils.objectList = new ArrayList<DataObject>();
                reqPage.executeAsync();
                progress = MyProgressDialog.show(getActivity());
            } else {
                mAdapter = new ListViewImageAdapter(getActivity(), Utils.objectList, null, mImageFetcher);
                lvList.setAdapter(mAdapter);
            }

        }else if (tabType == PlaceholderFragment.TAB_MOVIES) {

            if (Utils.objectList_movie == null) {
                Utils.objectList_movie = new ArrayList<DataObject>();
                reqPage.executeAsync();
                progress = MyProgressDialog.show(getActivity());
            } else {
                mAdapter = new ListViewImageAdapter(getActivity(), Utils.objectList_movie, null, mImageFetcher);
                lvList.setAdapter(mAdapter);
            }

        }else if (tabType == PlaceholderFragment.TAB_MUSIC) {

            if (Utils.objectList_music == null) {
                Utils.objectList_music = new ArrayList<DataObject>();
                reqPage.executeAsync();
                progress = MyProgressDialog.show(getActivity());
            } else {
                mAdapter = new ListViewImageAdapter(getActivity(), Utils.objectList_music, null, mImageFetcher);
                lvList.setAdapter(mAdapter);
            }

        }

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                          @Override
                                          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                              if (mTabbedContentListChangeListener != null) {
                                                  mTabbedContentListChangeListener.onTabbedContentListChangeListener(MainActivity.SEL_TYPE_ALBUM, v.getTag(R.string.tag_key_id).toString(), v.getTag(R.string.tag_key_title).toString(), "", position);
                                              }

                                          }
                                      }
        );



        // Registered under the tabIndex chosen above; with no activity attached, no search
        // listener is set.
        MainActivity actMain = (MainActivity) getActivity();
        if (actMain != null){

            actMain.setOnSearchListener(tabIndex, new MainActivity.SearchListener() {
                @Override
                public boolean onSearch(String text) {

                    if (mAdapter != null) {
                        mAdapter.setSearchText(text);
                        mAdapter.notifyDataSetChanged();
                    }
                    return true;
                }
            });

        }

    }


    /**
     * Row clicks do nothing until this is set, because each click handler checks it for null.
     */
    public void setTabbedContentListChangeListener(TabbedContentListChangeListener mTabbedContentListChangeListener) {
        this.mTabbedContentListChangeListener = mTabbedContentListChangeListener;
    }
    /**
     * imagePos receives the clicked row position.
     */
    public interface TabbedContentListChangeListener {

        /**
         * type is SEL_TYPE_ALBUM from friend and page rows and SEL_TYPE_ALBUM_PHOTOS from album
         * rows; id and title come from the row view's tags.
         */
        void onTabbedContentListChangeListener(int type, String id, String title, String subtitle, int imagePos);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the early exit set in onPause, then refreshes the current adapter so its rows are
        // redrawn.
        mImageFetcher.setExitTasksEarly(false);
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pause is lifted, early exit is set and the cache is flushed each time the fragment
        // leaves the foreground; onResume clears early exit again.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache is closed only when the fragment is destroyed, after the flushes done in
        // onPause.
        mImageFetcher.closeCache();
    }

    /**
     * One row of any list here: friend, page or album; prepareDownload reads count as an album's
     * photo count.
     */
    static class DataObject {
        String ID;
        String Title;
        /**
         * The three URL sizes that selResolution 1, 2 and 3 choose between in startDownload.
         */
        String Image_URL_Normal;
        String Image_URL_Medium;
        String Image_URL_High;
        String URL;
        int count;
    }

    /**
     * One album of a download run; count is 0 until its photos are fetched, and after that it is
     * the length of the album's run in Utils.photoList.
     */
    static class AlbumSelection {
        int Index;
        String Title;
        String ID;
        int count;
    }

    /**
     * Mutable holder so that request callbacks can replace the next-page request that the paging
     * loops and other callbacks read.
     */
    static class RequestHolder {
        GraphRequest reqNext;
    }

    /**
     * Its parameters are unused. doInBackground only starts the first asynchronous request and
     * returns at once. progressInfo is dismissed later, in donePhotoListPreparing or on an
     * error in loadPhotosbyAlbum, not in onPostExecute.
     */
    public class AlbumDownloadTask extends AsyncTask<Integer, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Shown on the UI thread before doInBackground sends the first request.
            progressInfo = MyProgressDialogInfo.show(getActivity(),
                    "Preparing...", true, false, null);
        }

        @Override
        protected String doInBackground(Integer... values) {

            // Sends only the first album request; the rest of the run continues in request
            // callbacks.
            startRequestPhotos();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


        }

    }


    /**
     * Overwrites cacheDir/download_progress/filename with data in the platform default charset.
     * Any exception is printed and swallowed, so callers get no sign of failure.
     */
    public void saveDataToCache(String filename, String data){

        try {
            File cacheDir = new File(getActivity().getCacheDir(), TabbedContentFragment.CACHE_DIR_PROGRESS);
            // mkdir returns false when the directory already exists, and the result is ignored.
            cacheDir.mkdir();
            File _file = new File(cacheDir, filename);
            OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(_file, false));
            streamWriter.write(data);
            streamWriter.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the last line of the cached file, or "" when the file is missing or empty. Example:
     * a file holding the lines "10", "20" and "30" returns "30". After an exception it returns the
     * last line read before the failure.
     */
    public String readDataFromCache(String filename){

        String lastLine = "";

        try {

            File cacheDir = new File(getActivity().getCacheDir(), TabbedContentFragment.CACHE_DIR_PROGRESS);
            cacheDir.mkdir();
            File _file = new File(cacheDir, filename);

            if (!_file.exists())
                return lastLine;

            InputStreamReader streamReader = new InputStreamReader(new FileInputStream(_file));

            if (streamReader != null) {

                BufferedReader bufferedReader = new BufferedReader(streamReader);

                String receiveString = "";

                while ( (receiveString = bufferedReader.readLine()) != null ) {

                    lastLine = receiveString;

                }

                streamReader.close();
                bufferedReader.close();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastLine;

    }

}
