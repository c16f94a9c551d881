/*
 * Exercises the photo grid, the full-screen viewer and the download flows, from the My Albums tab
 * down to the service intents the downloads start. Most tests chain myAlbums and holidays to reach
 * a grid, enter selection mode with a long press, pick items through action(), and read the
 * confirm dialog. downloads() then drains the recorded service starts, so each run can be compared
 * as text. Some tests first seed the static album and photo lists in Utils to reach counts the
 * served data doesn't have.
 */
package com.obtelin.photoexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The photo grid, the viewer, and downloads of selected photos or whole albums. */
public class PhotoGridTest extends AppTest {

    /** My Photos, tab My Albums, once its rows are in (and the My Photos tab's grid is loaded). */
    private ListView myAlbums() throws Exception {
        startSignedIn();
        drawer(1);
        PlaceholderFragment section = (PlaceholderFragment) content();
        section.mViewPager.setCurrentItem(1);
        idle();
        final TabbedContentFragment albums = (TabbedContentFragment) section.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        // Also waiting for the shared photo list to belong to "me" ensures the first tab's load
        // has finished before a test taps into an album and changes that list.
        waitFor(() -> albums.lvList.getChildCount() == 3 && "me".equals(Utils.photoList_albumId));
        return albums.lvList;
    }

    /** My Albums, then a tap on Holidays: its grid with the first page of photos. */
    private GridView holidays(ListView albums) throws Exception {
        // Row 0 is Holidays; the tap swaps the content for its grid, which then fills
        // asynchronously, hence the wait.
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        idle();
        final PlaceholderFragmentGrid grid = (PlaceholderFragmentGrid) content();
        waitFor(() -> grid.gridview.getChildCount() > 0);
        return grid.gridview;
    }

    /** Touches a cell or row and holds it until the long press fires. */
    private static void longPress(AbsListView list, int pos) {
        View cell = list.getChildAt(pos);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, 5 px inside the cell. With no move or up following it, the
        // long-press callback fires once the looper is advanced past the timeout.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cell.getX() + 5, cell.getY() + 5, 0));
        // Three times the long-press timeout leaves room for the tap timeout that comes before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 3));
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Every service start so far, as "owner/album: [urls]" with the image address cut short. */
    private List<String> downloads() {
        List<String> runs = new ArrayList<>();
        Intent i;
        // Each getNextStartedService call removes that intent from Robolectric's queue, so a later
        // call of downloads() returns only the starts made since.
        while ((i = shadowOf(activity.getApplication()).getNextStartedService()) != null)
            runs.add(i.getStringExtra("OBJ_NAME") + "/" + i.getStringExtra("ALBUM_NAME") + ": "
                    + i.getStringArrayListExtra("ARG_URLS").toString().replace(server.url() + "/img/", ""));
        return runs;
    }

    private static String md5(String s) throws Exception {
        // Zero-padding to 32 hex digits keeps a leading zero byte in place, because BigInteger
        // drops leading zeros; this matches the cache's key format.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    @Test
    public void gridShowsThumbnailsAndTapOpensViewerAtThatPhoto() throws Exception {
        final GridView grid = holidays(myAlbums());
        // Holidays' first page holds two photos; the third only appears once the viewer asks for
        // the next page.
        assertEquals(2, grid.getChildCount());
        waitFor(() -> ((ImageView) grid.getChildAt(1).findViewById(R.id.image)).getDrawable() instanceof RecyclingBitmapDrawable);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle();
        ViewPager pager = (ViewPager) content().getView().findViewById(R.id.pager);
        assertTrue(content() instanceof PlaceholderFragmentDetail);
        // The viewer opens on the tapped position, index 1.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void viewerFetchesNextPageResetsZoomAndDownloadsShownPhoto() throws Exception {
        GridView grid = holidays(myAlbums());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle();
        final PlaceholderFragmentDetail viewer = (PlaceholderFragmentDetail) content();
        final ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.pager);
        // The pager growing to three pages shows the viewer fetched the album's next page by
        // itself.
        waitFor(() -> pager.getAdapter().getCount() == 3);

        MainRecyclingImageView image = null;
        // The page is found by its caption among the created pages rather than by its index in the
        // fragment list; null entries in that list are skipped.
        for (Fragment page : viewer.getChildFragmentManager().getFragments())
            if (page != null && "Harbour".equals(((TextView) page.getView().findViewById(R.id.text)).getText().toString()))
                image = (MainRecyclingImageView) page.getView().findViewById(R.id.image);
        final MainRecyclingImageView shown = image;
        waitFor(() -> shown.getDrawable() instanceof RecyclingBitmapDrawable);
        touch(shown, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger starts at (150,150) and moves to (250,250). This widens the finger
        // spread from about 71 px to about 212 px, three times, which zooms the image above its
        // fitted scale.
        touch(shown, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 150);
        touch(shown, MotionEvent.ACTION_MOVE, 100, 100, 250, 250);
        touch(shown, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 250, 250);
        touch(shown, MotionEvent.ACTION_UP, 100, 100);
        touch(shown, MotionEvent.ACTION_DOWN, 100, 100);
        touch(shown, MotionEvent.ACTION_MOVE, 3000, 100); // dragged to the edge: the pager takes over
        // newScaleFactorWidth holds the zoomed scale while scaleFactorWidth keeps the fitted one,
        // so after the pinch they must differ.
        assertTrue(shown.newScaleFactorWidth > shown.scaleFactorWidth);
        // Moving to another page must reset the zoomed image: its scale goes back to fitted and
        // its matrix back to the default.
        pager.setCurrentItem(2);
        idle();
        assertEquals(shown.scaleFactorWidth, shown.newScaleFactorWidth, 0f);
        assertEquals(shown.defaultMatrix, shown.matrix);
        // A pinch of a tenth above the fitted scale keeps the detail shown once the fingers lift.
        final List<Boolean> detail = new ArrayList<>();
        shown.setShowDetailListener(isShow -> detail.add(isShow));
        touch(shown, MotionEvent.ACTION_DOWN, 100, 100);
        // A spread of 100 px growing to 110 px is a ratio of 1.1. After the lift, the listener
        // must have heard true exactly once, with no false.
        touch(shown, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(shown, MotionEvent.ACTION_MOVE, 100, 100, 210, 100);
        touch(shown, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 210, 100);
        touch(shown, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(Arrays.asList(true), detail);

        Menu menu = shadowOf(activity).getOptionsMenu();
        // Each download item starts one run for the shown photo only, p3, at its quality; the
        // owner label here is upper case, unlike the runs started from the album list.
        for (int id : new int[]{R.id.action_download_normal, R.id.action_download_medium, R.id.action_download_high})
            menu.performIdentifierAction(id, 0);
        assertEquals(Arrays.asList("MY ALBUMS/Holidays: [n.jpg?p3]", "MY ALBUMS/Holidays: [m.jpg?p3]",
                "MY ALBUMS/Holidays: [h.png?p3]"), downloads());
    }

    private static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void selectedPhotosDownloadIntoOwnerAlbumFolder() throws Exception {
        GridView grid = holidays(myAlbums());
        longPress(grid, 0);
        // Select-all checks both loaded photos before the high-quality download is asked for.
        action(grid, R.id.action_selall);
        action(grid, R.id.action_download_high);
        assertEquals("2 photo(s) will be downloaded.", message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // The positive button only records a service start. The test builds the service from that
        // intent and calls onHandleIntent itself, so the files are written before the checks
        // below.
        Robolectric.buildService(FileDownloadService.class, intent).create().get().onHandleIntent(intent);

        // Files land under the base path in owner/album folders, each named by the MD5 of its URL
        // plus the image's extension.
        File album = new File(FileDownloadService.getBasePath(activity.getResources()), "MY ALBUMS/Holidays");
        String[] files = album.list();
        // File.list() gives no order, so both sides are sorted before comparing.
        Arrays.sort(files);
        String[] expected = {md5(server.url() + "/img/h.png?p1") + ".png", md5(server.url() + "/img/h.png?p2") + ".png"};
        Arrays.sort(expected);
        assertEquals(Arrays.asList(expected), Arrays.asList(files));
        // Matching the served file's length shows the bytes were written whole.
        assertEquals(new File("stubs/graph-data/img/h.png").length(), new File(album, files[0]).length());
    }

    @Test
    public void sizeOfSelectionInToast() throws Exception {
        GridView grid = holidays(myAlbums());
        longPress(grid, 0);
        action(grid, R.id.action_selall);
        action(grid, R.id.action_settings);
        // The size toast comes asynchronously, so the test waits for it to appear.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("1.5 KB", ShadowToast.getTextOfLatestToast()); // 2 normal photos of 748 B
    }

    @Test
    public void wholeAlbumsFetchedPageByPageOneServiceStartPerAlbum() throws Exception {
        ListView albums = myAlbums();
        longPress(albums, 0);
        action(albums, R.id.action_selall);
        action(albums, R.id.action_download_normal);
        // Selecting all three albums counts their photos before any are fetched: 3 + 2 + 1 = 6 in
        // the confirm message.
        assertEquals("6 photo(s) will be downloaded.", message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Download started.".equals(ShadowToast.getTextOfLatestToast()));
        // There is one service start per album, in list order, each with all that album's pages
        // joined into one list.
        assertEquals(Arrays.asList("My Albums/Holidays: [n.jpg?p1, n.jpg?p2, n.jpg?p3]",
                "My Albums/Family: [n.jpg?p4, n.jpg?p5]", "My Albums/Profile Pictures: [n.jpg?p6]"), downloads());
    }

    /** Seeds the My Albums list as if loaded, each album as {id, title, count}. */
    private static void seedAlbums(String[]... albums) {
        // Replaces the shared list outright; the owner id "me" and a fresh request holder go with
        // it so the list counts as the signed-in user's loaded albums.
        Utils.AlbumList = new ArrayList<>();
        for (String[] a : albums) {
            TabbedContentFragment.DataObject album = new TabbedContentFragment.DataObject();
            album.ID = a[0];
            album.Title = a[1];
            album.count = Integer.parseInt(a[2]);
            Utils.AlbumList.add(album);
        }
        Utils.AlbumList_ObjectId = "me";
        Utils.AlbumList_reqhold = new TabbedContentFragment.RequestHolder();
    }

    /** Plain on Wi-Fi, data-charge warning over 30 photos off Wi-Fi, refusal over 5000: albums, then photos. */
    @Test
    public void confirmDialogThresholds() throws Exception {
        // Holidays alone is 31, one over the off-Wi-Fi warning; Holidays plus Family is 31 + 4970
        // = 5001, one over the 5000 cap.
        seedAlbums(new String[]{"a1", "Holidays", "31"}, new String[]{"a2", "Family", "4970"}, new String[]{"a3", "P", "0"});
        ListView albums = myAlbums();
        longPress(albums, 0);
        action(albums, R.id.action_download_normal);
        assertEquals("31 photo(s) will be downloaded.\nRecommend to use Wifi to avoid Data charges.", message());
        // A second long press starts a new selection with row 0, and checking row 1 adds Family.
        longPress(albums, 0);
        albums.setItemChecked(1, true);
        action(albums, R.id.action_download_normal);
        assertTrue(message().startsWith("Maximum photos limit for one time download is 5000 photos."));

        // 5001 blank entries for album a1 give the Holidays grid enough items to check past each
        // threshold.
        Utils.photoList = new ArrayList<>();
        for (int i = 0; i < 5001; i++)
            Utils.photoList.add(new TabbedContentFragment.DataObject());
        Utils.photoList_albumId = "a1";
        GridView grid = holidays(albums);
        // Before Wi-Fi is set, 31 photos warn and 30 do not, so the warning starts above 30.
        assertEquals("31 photo(s) will be downloaded.\nRecommend to use Wifi to avoid Data charges.", confirm(grid, 31));
        assertEquals("30 photo(s) will be downloaded.", confirm(grid, 30));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With Wi-Fi active, 5000 gets the plain message and 5001 is still refused, so the cap
        // holds on any network.
        assertEquals("5000 photo(s) will be downloaded.", confirm(grid, 5000));
        assertTrue(confirm(grid, 5001).startsWith("Maximum photos limit for one time download is 5000 photos."));
    }

    private static String confirm(GridView grid, int count) {
        for (int i = 0; i < count; i++)
            grid.setItemChecked(i, true);
        action(grid, R.id.action_download_normal);
        return message();
    }

    /** Albums share one photo list back to back; an empty album starts no run and shifts nothing. */
    @Test
    public void wholeAlbumDownloadSplitsPhotosPerAlbum() throws Exception {
        // With three, zero and two photos, the runs take slices 0–2 and 3–4 of the shared list,
        // and the empty album takes no slice.
        seedAlbums(new String[]{"a1", "Holidays", "3"}, new String[]{"a4", "Empty", "0"}, new String[]{"a2", "Family", "2"});
        ListView list = myAlbums();
        longPress(list, 0);
        action(list, R.id.action_selall);
        action(list, R.id.action_download_normal);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Download started.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("My Albums/Holidays: [n.jpg?p1, n.jpg?p2, n.jpg?p3]",
                "My Albums/Family: [n.jpg?p4, n.jpg?p5]"), downloads());
    }

    /**
     * A failed album ends the run without leaving "Preparing..." up; the next run starts afresh.
     * Its own grid takes its spinner down too.
     */
    @Test
    public void failedAlbumEndsRunOrGridAndNextRunStartsFromItsFirstAlbum() throws Exception {
        seedAlbums(new String[]{"a1", "Holidays", "3"}, new String[]{"a9", "Missing", "1"}, new String[]{"a2", "Family", "2"});
        ListView list = myAlbums();
        longPress(list, 0);
        // The selection is Holidays, from the long press, plus Missing, whose album id a9 fails to
        // load.
        list.setItemChecked(1, true);
        action(list, R.id.action_download_normal);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The progress dialog must close even though the run stopped partway, and the failure
        // shows as a toast.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.err_failed_response), ShadowToast.getTextOfLatestToast());
        longPress(list, 2);
        action(list, R.id.action_download_normal);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Download started.".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh run for Family alone starts exactly one service, with nothing from the failed
        // run carried over.
        assertEquals(Arrays.asList("My Albums/Family: [n.jpg?p4, n.jpg?p5]"), downloads());
        final int toasts = ShadowToast.shownToastCount();
        // Opening Missing's own grid must also end with a new toast and no spinner left showing.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(content() instanceof PlaceholderFragmentGrid);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
