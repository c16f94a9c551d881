/*
 * Runs the app's single screen: a navigation drawer plus one content container whose fragment is
 * swapped by selection type. Drawer picks arrive in onNavigationDrawerItemSelected, and picks
 * inside tabbed lists arrive through mContentChangeListener and go on to doContentReplace. Each
 * content swap is pushed on the back stack under its selection type as a decimal string.
 * onBackPressed parses that name back into mCurrentSelectionType, which onCreateOptionsMenu reads
 * to choose a menu. Online sections need a current unexpired Facebook access token and a network
 * connection, otherwise the login fragment is shown. Shared static caches in Utils are dropped
 * when their owner ID changes and again in onDestroy.
 */
package com.obtelin.photoexplorer;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * ID value that mContentChangeListener treats as a request to invite friends rather than as an
     * object to open.
     */
    public static final String INVITE_FRIEND_ID="-1";

    /**
     * Selection type codes: fragment arguments, and, via String.valueOf, the back stack entry
     * names that onBackPressed parses with Integer.parseInt, so they must stay distinct ints.
     */
    public static final int SEL_TYPE_ME = 0;
    public static final int SEL_TYPE_MY_PHOTOS = 1;
    public static final int SEL_TYPE_MY_PHOTOS_ALBUM = 2;
    public static final int SEL_TYPE_MY_FRIENDS = 3;
    public static final int SEL_TYPE_PAGES = 4;
    public static final int SEL_TYPE_GROUPS = 5;
    public static final int SEL_TYPE_ALBUM = 6;
    public static final int SEL_TYPE_ALBUM_PHOTOS = 7;
    public static final int SEL_TYPE_PHOTO = 8;
    public static final int SEL_TYPE_PHOTO_COMMENTS = 9;
    public static final int SEL_TYPE_DOWNLOADS = 10;
    public static final int SEL_TYPE_DOWNLOADS_PHOTO =11;
    public static final int SEL_TYPE_DOWNLOADS_PHOTO_VIEW = 12;
    public static final int SEL_TYPE_EXIT = 13;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    public CharSequence mTitle;

    /**
     * Receives activity results forwarded by onActivityResult, so the invite dialog callback
     * registered in appInvite can be delivered; created in onCreate before any invite can start.
     */
    private CallbackManager callbackManager;

    /**
     * Consulted first on back; only one is held, and setOnBackPressedListener replaces it.
     */
    private BackPressedListener mBackPressedListener;
    /**
     * Search listeners for tabs 0, 1 and 2, chosen by mCurrentTabIndex when query text changes or
     * a page is left; a null slot simply gets no search calls.
     */
    private SearchListener mSearchListenerTAB1;
    private SearchListener mSearchListenerTAB2;
    private SearchListener mSearchListenerTAB3;
    /**
     * Assigned only when a searchable menu is built in onCreateOptionsMenu, so it stays null until
     * then and every use checks for null.
     */
    SearchView searchView;
    /**
     * Built in onCreate; package-private, so same-package classes can reach both listeners.
     */
    TabbedContentFragment.TabbedContentListChangeListener mContentChangeListener;
    ViewPager.OnPageChangeListener mPageChangeListener;

    /**
     * Set true by onBackPressed whenever it restores a selection type from the back stack.
     */
    boolean isFromBack;

    @Override
    protected void onResume(){
        super.onResume();

        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    protected void onPause(){
        super.onPause();

        if (mAdView != null)
            mAdView.pause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the status bar visible by dropping full-screen mode and forcing the
        // non-full-screen flag.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // The orientation comes from a boolean resource, so resource qualifiers decide it: true
        // locks portrait, false locks landscape.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Both branches inflate the same layout and assign mAdView, so the lifecycle methods can
        // drive it; premium users get the view hidden and no ad request, others load one.
        if (Utils.isPremium) {
            setContentView(R.layout.activity_main);
            mAdView = (AdView) findViewById(R.id.googleAds);
            mAdView.setVisibility(View.GONE);
        }
        else {
            setContentView(R.layout.activity_main);
            mAdView = (AdView) findViewById(R.id.googleAds);

            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.loadAd(adRequest);
        }

        // Must be looked up before setUp below and before onCreateOptionsMenu calls isDrawerOpen
        // on it.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Starts as the activity title until onSectionAttached picks a section title.
        mTitle = getTitle();

        callbackManager = CallbackManager.Factory.create();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // The invite ID with a valid, unexpired token opens a confirmation dialog whose positive
        // button calls appInvite; the invite ID without such a token does nothing; every other ID
        // is handed to doContentReplace unchanged.
        mContentChangeListener = new TabbedContentFragment.TabbedContentListChangeListener() {
            @Override
            public void onTabbedContentListChangeListener(int selectionType,
                                                          String ID,String Title,
                                                          String ParentTitle,int imagePos) {

                if (INVITE_FRIEND_ID.equals(ID)) {
                    AccessToken session = AccessToken.getCurrentAccessToken();
                    if (session != null && !session.isExpired()) {

                        showInviteFriendDialog("Invite your friends so that you can view their photos.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        appInvite();
                                    }
                                });
                    }
                }
                else
                    doContentReplace(selectionType, ID, Title, ParentTitle, imagePos);
            }
        };

        // Only page selection matters here, the scroll callbacks are empty.
        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Before the new position is stored, the search box is emptied and the tab being
                // left is told to search "", so it returns to an unfiltered list; a stored index
                // of -1 skips this reset.
                if (mCurrentTabIndex != -1) {
                    if (searchView != null)
                        searchView.setQuery("", false);

                    if (mCurrentTabIndex == 0 && mSearchListenerTAB1 != null)
                        mSearchListenerTAB1.onSearch("");
                    else if (mCurrentTabIndex == 1 && mSearchListenerTAB2 != null)
                        mSearchListenerTAB2.onSearch("");
                    else if (mCurrentTabIndex == 2 && mSearchListenerTAB3 != null)
                        mSearchListenerTAB3.onSearch("");
                }

                mCurrentTabIndex = position;

                // On the second tab of My Photos an action mode is started whose callback adds no
                // items: onCreateActionMode returns false and onPrepareActionMode finishes the
                // mode.
                if (mCurrentSelectionType == SEL_TYPE_MY_PHOTOS && mCurrentTabIndex == 1) {
                    startSupportActionMode(new ActionMode.Callback() {

                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {

                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            mode.finish();
                            return true;
                        }
                    });
                }
            }
        };
    }

    /**
     * Index of the visible tab, used to route search text; a drawer pick sets it back to 0.
     */
    int mCurrentTabIndex = 0;
    /**
     * Kind of content on screen; written by drawer picks, content picks and back navigation, read
     * when the options menu is built.
     */
    int mCurrentSelectionType = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Positions outside 0 to 5 throw ArrayIndexOutOfBoundsException from the lookup array; for
     * example position 4 gives SEL_TYPE_DOWNLOADS (10). Downloads open without login or network,
     * Exit finishes the activity, and Me always goes to login.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Maps drawer positions to selection types.
        mCurrentSelectionType = new int[]{SEL_TYPE_ME,SEL_TYPE_MY_PHOTOS,SEL_TYPE_MY_FRIENDS,SEL_TYPE_PAGES, SEL_TYPE_DOWNLOADS, SEL_TYPE_EXIT}[position];
        // A new section opens on its first tab, which fires no onPageSelected.
        mCurrentTabIndex = 0;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction;

        AccessToken session = AccessToken.getCurrentAccessToken();

        if (mCurrentSelectionType == SEL_TYPE_DOWNLOADS) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.addToBackStack(String.valueOf(mCurrentSelectionType));
            // At the root folder level the base path serves as both the ID and the title of the
            // list.
            String basePath = FileDownloadService.getBasePath(getResources());

            fragmentTransaction.replace(R.id.container,
                    DownloadImageFragmentList.newInstance(mCurrentSelectionType, DownloadImageFragmentList.FOLDER_LEVEL_OBJECT, basePath, basePath, "")).commit();
        }
        else if (mCurrentSelectionType == SEL_TYPE_EXIT) {
            finish();
        }
        else if (session == null || session.isExpired() || mCurrentSelectionType == SEL_TYPE_ME || !checkConnection()) {
            // Because the || short-circuits, checkConnection and its toast run only when a valid
            // token exists and the section is not Me. The login fragment then replaces the
            // container.
            initFBLogin();
        }
        else {
                // The three object list caches are dropped so the new section loads its own lists.
                Utils.objectList = null;
                Utils.objectList_movie = null;
                Utils.objectList_music = null;

                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(String.valueOf(mCurrentSelectionType));
                if (mCurrentSelectionType == SEL_TYPE_MY_PHOTOS) {

                    // My Photos always opens the object "me"; an album cache built for another
                    // object is dropped, and its owner is set to "" so it reloads. A null owner,
                    // as after onDestroy, is left alone.
                    if (Utils.AlbumList_ObjectId != null && !Utils.AlbumList_ObjectId.equals("me")) {
                        Utils.AlbumList = null;
                        Utils.AlbumList_reqhold = null;
                        Utils.AlbumList_ObjectId = "";
                    }

                    fragmentTransaction.replace(R.id.container,
                            PlaceholderFragment.newInstance(mCurrentSelectionType, "me", "Me")).commit();
                } else {
                    fragmentTransaction.replace(R.id.container,
                            PlaceholderFragment.newInstance(mCurrentSelectionType, null, null)).commit();
                }
        }
    }

    /**
     * Handles picks inside content and stores the selection type first, even when the result is
     * the login screen. The three download types open without login or network checks. For
     * SEL_TYPE_DOWNLOADS, imagePos + 1 fills the argument slot where the drawer passes
     * FOLDER_LEVEL_OBJECT.
     */
    public void doContentReplace(int SelectionType, String ID,String Title,String ParentTitle,int imagePos) {
        mCurrentSelectionType = SelectionType;

        AccessToken session = AccessToken.getCurrentAccessToken();

        if (SelectionType == SEL_TYPE_DOWNLOADS ||
                SelectionType == SEL_TYPE_DOWNLOADS_PHOTO ||
                SelectionType == SEL_TYPE_DOWNLOADS_PHOTO_VIEW) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.addToBackStack(String.valueOf(SelectionType));

            if (SelectionType == SEL_TYPE_DOWNLOADS) {
                fragmentTransaction.replace(R.id.container,
                        DownloadImageFragmentList.newInstance(SelectionType, imagePos + 1, ID, Title,ParentTitle)).commit();
            } else if (SelectionType == SEL_TYPE_DOWNLOADS_PHOTO)
                fragmentTransaction.replace(R.id.container,
                        DownloadImageFragment.newInstance(SelectionType, DownloadImageFragment.DISPLAYTYPE_ALL, ID, Title, ParentTitle)).commit();
            else if (SelectionType == SEL_TYPE_DOWNLOADS_PHOTO_VIEW) {
                // Thumbnail size in pixels, taken from a dimension resource so it scales with
                // screen density.
                final int imageThumbSize = getResources().getDimensionPixelSize(R.dimen.view_image_size_download);
                fragmentTransaction.replace(R.id.container,
                        DownloadImagePlacement.newInstance(SelectionType, ID, Title, imageThumbSize, imagePos)).commit();
            }
        }
        else if (session == null || session.isExpired() || mCurrentSelectionType == SEL_TYPE_ME || !checkConnection()) {

            // Rebuilds the menu for the new selection type before the login screen appears;
            // without a token or network, searchable types fall back to the global menu.
            supportInvalidateOptionsMenu();

            initFBLogin();
        } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(String.valueOf(SelectionType));
                if (SelectionType == SEL_TYPE_ALBUM_PHOTOS) {

                    // The photo cache belongs to one album ID; opening a different album drops it
                    // and sets the owner to "", so the grid reloads, while reopening the same
                    // album keeps it.
                    if (Utils.photoList_albumId != null && !Utils.photoList_albumId.equals(ID)) {
                        Utils.photoList = null;
                        Utils.photoList_reqhold = null;
                        Utils.photoList_albumId = "";
                    }

                    fragmentTransaction.replace(R.id.container,
                            PlaceholderFragmentGrid.newInstance(SelectionType, ID, Title, ParentTitle)).commit();
                }
                else if (SelectionType == SEL_TYPE_PHOTO) {

                    // The detail image size is half the larger screen side; for example 1080 by
                    // 1920 pixels gives 1920 / 2 = 960, whatever the orientation.
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int screenHeight = metrics.heightPixels;
                    int screenWidth = metrics.widthPixels;
                    int largestDimension = screenHeight > screenWidth ? screenHeight : screenWidth;
                    int size = largestDimension / 2;

                    fragmentTransaction.replace(R.id.container,
                            PlaceholderFragmentDetail.newInstance(SelectionType, ID, Title, ParentTitle, size, imagePos)).commit();
                } else if (SelectionType == SEL_TYPE_ALBUM) {
                    // The album cache is keyed by owner ID the same way the photo cache is keyed
                    // by album ID above.
                    if (Utils.AlbumList_ObjectId != null && !Utils.AlbumList_ObjectId.equals(ID)) {
                        Utils.AlbumList = null;
                        Utils.AlbumList_reqhold = null;
                        Utils.AlbumList_ObjectId = "";
                    }

                    fragmentTransaction.replace(R.id.container,
                            PlaceholderFragment.newInstance(SelectionType, ID, Title)).commit();
                } else {
                    fragmentTransaction.replace(R.id.container,
                            PlaceholderFragment.newInstance(SelectionType, ID, Title)).commit();
                }
        }
    }

    /**
     * The login fragment is not added to the back stack, so no entry carries its name and
     * onBackPressed never restores a selection type from it.
     */
    private void initFBLogin() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.container, fbloginfragment2.newInstance()).commit();
    }

    /**
     * Only the six listed types change the title; any other number leaves mTitle as it was.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case SEL_TYPE_ME:
                mTitle = getString(R.string.title_sel_me);
                break;
            case SEL_TYPE_MY_PHOTOS:
                mTitle = getString(R.string.title_sel_myphoto);
                break;
            case SEL_TYPE_MY_FRIENDS:
                mTitle = getString(R.string.title_sel_friends);
                break;
            case SEL_TYPE_PHOTO_COMMENTS:
                mTitle = getString(R.string.title_sel_photocomment);
                break;
            case SEL_TYPE_PAGES:
                mTitle = getString(R.string.title_sel_pages);
                break;
            case SEL_TYPE_DOWNLOADS:
                mTitle = getString(R.string.title_sel_downloads);
                break;
        }
    }

    /**
     * Puts mTitle on the action bar with the drawer toggle enabled; onCreateOptionsMenu calls it
     * only from the searchable branch.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * Chooses the menu from the drawer state and mCurrentSelectionType. An open drawer always gets
     * only the superclass menu. A photo gets the download menu. A downloaded photo view gets a
     * menu that depends on how the activity was started. Lists get search, and everything else
     * gets the global menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen() &&
                mCurrentSelectionType == SEL_TYPE_PHOTO) {
            getMenuInflater().inflate(R.menu.detail_down_cxt_menu, menu);
            return super.onCreateOptionsMenu(menu);

        } else if (!mNavigationDrawerFragment.isDrawerOpen() &&
                mCurrentSelectionType == SEL_TYPE_DOWNLOADS_PHOTO_VIEW) {
            // getCallingPackage is non-null only when the activity was started for a result, so
            // the pick variant of the menu is used for callers that want a photo back.
            if (getCallingPackage() == null)
                getMenuInflater().inflate(R.menu.downloaded_photo_menu, menu);
            else
                getMenuInflater().inflate(R.menu.downloaded_photo_menu_pick, menu);
            return super.onCreateOptionsMenu(menu);
        }
        else if (!mNavigationDrawerFragment.isDrawerOpen() &&
                (mCurrentSelectionType == SEL_TYPE_PAGES ||
                 mCurrentSelectionType == SEL_TYPE_MY_FRIENDS ||
                 mCurrentSelectionType == SEL_TYPE_DOWNLOADS ||
                mCurrentSelectionType == SEL_TYPE_ALBUM)) {

            // Downloads always get search because they are local. The other list types get it only
            // with a token and a connection, and otherwise return early with the global menu and
            // no search wiring.
            if (mCurrentSelectionType == SEL_TYPE_DOWNLOADS) {
                getMenuInflater().inflate(R.menu.main, menu);
            }
            else {
                AccessToken session = AccessToken.getCurrentAccessToken();
                if (session != null && checkConnection())
                    getMenuInflater().inflate(R.menu.main, menu);
                else {
                    getMenuInflater().inflate(R.menu.global, menu);
                    return true;
                }
            }

            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            // Each text change goes to the listener of the current tab, and submit is consumed
            // without further action, so filtering happens as the user types.
            MenuItem menusearch = menu.findItem(R.id.action_search);
            searchView = (SearchView) MenuItemCompat.getActionView(menusearch);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    if (mCurrentTabIndex == 0 && mSearchListenerTAB1 != null)
                        mSearchListenerTAB1.onSearch(newText);
                    else if (mCurrentTabIndex == 1 && mSearchListenerTAB2 != null)
                        mSearchListenerTAB2.onSearch(newText);
                    else if (mCurrentTabIndex == 2 && mSearchListenerTAB3 != null)
                        mSearchListenerTAB3.onSearch(newText);

                    return true;
                }

            });

            // From Ice Cream Sandwich on, collapsing the search action view clears the query;
            // older versions clear it from the SearchView close listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                MenuItemCompat.setOnActionExpandListener(menusearch, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        onSearchReset();
                        return true;  // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {

                        return true;
                    }
                });
            }
            else {
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        onSearchReset();
                        return true;
                    }
                });
            }

            restoreActionBar();
            return true;
        }

        // Types that reach this point get the global menu while the drawer is closed.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.global, menu);
            return true;
        }
        else
            return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Only the settings item is handled here, by showing AboutDialog with tag "about"; every
        // other item goes to the superclass.
        if (item.getItemId() == R.id.action_settings) {

            DialogFragment aboutDlg = new AboutDialog();
            aboutDlg.show(getSupportFragmentManager(), "about");
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog.
     */
    private void showInviteFriendDialog(String message,DialogInterface.OnClickListener positiveListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Invite Now", positiveListener)
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    @Override
    public void onBackPressed() {

        // A listener returning true has handled back itself (a tab moved left): nothing is popped,
        // so the selection type stays.
        if (mBackPressedListener != null && mBackPressedListener.onBackPressed())
            return;

        // The entry at topcount - 2 is the one that becomes the top after super.onBackPressed
        // pops; its name is the selection type it showed. For example, with entries named 3, 6 and
        // 7, back restores type 6. With fewer than two entries the type is left unchanged.
        if (getSupportFragmentManager() != null)
        {
            int topcount = getSupportFragmentManager().getBackStackEntryCount();

            if (topcount >= 2) {
                FragmentManager.BackStackEntry entry
                        = getSupportFragmentManager().getBackStackEntryAt(topcount - 2);
                if (entry != null) {
                    String entryTag = entry.getName();
                    if (entryTag != null && !entryTag.isEmpty()) {
                        mCurrentSelectionType = Integer.parseInt(entryTag);
                        isFromBack = true;
                    }
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Static caches in Utils outlive the activity, so they are cleared here and a new instance
        // starts empty. The owner IDs become null, which the owner checks above skip, since they
        // require a non-null owner.
        super.onDestroy();

        Utils.photoList = null;
        Utils.photoList_reqhold = null;
        Utils.photoList_albumId = null;
        Utils.AlbumList = null;
        Utils.AlbumList_reqhold = null;
        Utils.AlbumList_ObjectId = null;
        Utils.fileList = null;

        Utils.objectList = null;
        Utils.objectList_movie = null;
        Utils.objectList_music = null;

        Utils.AlbumSelectionList = null;

        if (mAdView != null)
            mAdView.destroy();
    }

    /**
     * Returning true means the back press was fully handled and nothing is popped.
     */
    public interface BackPressedListener {
        boolean onBackPressed();
    }

    /**
     * The boolean result is ignored everywhere in this class.
     */
    public interface SearchListener {
        boolean onSearch(String newText);
    }

    public void setOnBackPressedListener(BackPressedListener listener) {
        mBackPressedListener = listener;
    }

    /**
     * Tab indexes other than 0, 1 and 2 are ignored, and a null listener clears that slot.
     */
    public void setOnSearchListener(int tabIndex,SearchListener listener) {

        switch (tabIndex) {
            case 0:
                mSearchListenerTAB1 = listener;
                break;
            case 1:
                mSearchListenerTAB2 = listener;
                break;
            case 2:
                mSearchListenerTAB3 = listener;
                break;
        }
    }

    /**
     * Empties the query without submitting it; called when the search view collapses or closes.
     */
    public void onSearchReset() {

        if (searchView != null)
            searchView.setQuery("", false);
    }


    /**
     * Runs only when AppInviteDialog.canShow is true. Success shows a note that friends' photos
     * appear once they use the app; cancel and error are silent.
     */
    private void appInvite() {

        String appLinkUrl, previewImageUrl;

        appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
        previewImageUrl = "https://drive.google.com/uc?export=download&id=YOUR_PREVIEW_IMAGE_ID";

        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();


            AppInviteDialog appInviteDialog = new AppInviteDialog(this);

            // The callback is registered with callbackManager, which gets its data from
            // onActivityResult.
            appInviteDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {

                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("You will see your friends' photos once they start using this application.")
                            .setNegativeButton("OK", null)
                            .create().show();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {
                }
            });

            AppInviteDialog.show(this, content);
        }
    }

    /**
     * Counts a connecting network as available. A missing or disconnected network shows a long
     * toast as a side effect, so every failed gate check also informs the user.
     */
    private boolean checkConnection() {

        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            Toast.makeText(getApplicationContext(), R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
        }

        return isConnected;
    }

    /**
     * Null until onCreate assigns it, which is why onResume, onPause and onDestroy check it.
     */
    AdView mAdView = null;
}
