/*
 * Tests the download service and the Downloads screens against real files under the app's download
 * base folder. Files are made with make before the screen is opened, because the lists read the
 * folders when they load. Service tests start FileDownloadService with the grids' intent, poll
 * until it stops itself, and read the last notification posted under their id. Screen tests reach
 * Downloads through drawer entry 4, then step from owner rows to album rows to the photo grid and
 * its viewer. The static helpers share Utils.fileList with the code under test.
 */
package com.obtelin.photoexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The download service and its cancel; the Downloads browser, its deletes and its viewer. */
public class DownloadsTest extends AppTest {

    static File base() {
        // The folder that the service saves into and the Downloads screens read; make, saved files
        // and assertFiles all resolve paths against it.
        return new File(FileDownloadService.getBasePath(RuntimeEnvironment.getApplication().getResources()));
    }

    /** Makes folders ("x/") and photos under the base; each photo is newer than the one before. */
    static void make(String... paths) throws IOException {
        // Every photo gets the bytes of the same served image, whatever its extension.
        byte[] jpg = Files.readAllBytes(new File("stubs/graph-data/img/n.jpg").toPath());
        for (int i = 0; i < paths.length; i++) {
            File f = new File(base(), paths[i]);
            // A trailing slash marks a folder: it is made empty and takes no timestamp, though it
            // still uses up its index.
            if (paths[i].endsWith("/")) {
                f.mkdirs();
                continue;
            }
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), jpg);
            // The i-th path is stamped i minutes (i * 60000 ms) after a fixed base time, so for
            // paths 0 and 1 the second is one minute newer; the order of arguments sets the
            // newest-first order.
            f.setLastModified(1000000000000L + i * 60000L);
        }
    }

    /** Starts the service with the intent the grids start it with; it runs on its own thread. */
    static FileDownloadService startService(int id, String... urls) {
        // ARG_URLS lists what to fetch, the two names become the owner/album subfolder, and
        // ARG_NOTIFY_ID is the id that finish and notification look up.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloadService.class)
                .putStringArrayListExtra("ARG_URLS", new ArrayList<String>(Arrays.asList(urls)))
                .putExtra("OBJ_NAME", "Alice Moreau").putExtra("ALBUM_NAME", "Paris")
                .putExtra("ARG_NOTIFY_ID", id);
        // startCommand delivers the intent; get returns the service instance so its shadow can
        // report when it stopped itself.
        return Robolectric.buildService(FileDownloadService.class, intent).create().startCommand(0, 1).get();
    }

    /** Waits until the run ends and returns its last notification text. */
    static String finish(final FileDownloadService service, int id) throws Exception {
        // waitFor tries 500 times with 10 ms sleeps, about five seconds, idling the main looper
        // each time.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return text(notification(id));
    }

    static Notification notification(int id) {
        // The shadow keeps the latest notification per id, so this is the last text the run
        // posted.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static String[] saved(String... urls) {
        String[] names = new String[urls.length];
        // The expected name is the disk hash key of the URL plus ".png" when the URL contains
        // ".png", otherwise ".JPG"; for example ".../h.png?p1" gives key + ".png" and
        // ".../n.jpg?p1" gives key + ".JPG".
        for (int i = 0; i < urls.length; i++)
            names[i] = ImageCache.hashKeyForDisk(urls[i]) + (urls[i].contains(".png") ? ".png" : ".JPG");
        return names;
    }

    static void assertFiles(File dir, String... names) {
        // list() gives null for a missing folder, so assertFiles(dir) with no names accepts a
        // missing or an empty folder; comparing sets ignores order.
        String[] list = dir.list();
        assertEquals(new HashSet<String>(Arrays.asList(names)),
                new HashSet<String>(Arrays.asList(list == null ? new String[0] : list)));
    }

    @Test
    public void serviceSavesImagesByContentTypeAndSkipsFailedUrl() throws Exception {
        String img = server.url() + "/img/";
        // missing.jpg fails, so two of the three URLs are saved and the text begins "Download
        // completed.2/3".
        String text = finish(startService(10, img + "n.jpg?p1", img + "missing.jpg", img + "h.png?p1"), 10);
        assertTrue(text, text.startsWith("Download completed.2/3"));
        // Only the two loaded images are in the album folder; nothing is left for the failed URL.
        assertFiles(new File(base(), "Alice Moreau/Paris"), saved(img + "n.jpg?p1", img + "h.png?p1"));
    }

    @Test
    public void dismissedNotificationStopsTheRun() throws Exception {
        // sending opens once the first 100 bytes are out; dismissed lets the handler send the
        // rest.
        final CountDownLatch sending = new CountDownLatch(1), dismissed = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A photo that stalls half way until the notification is dismissed.
        slow.createContext("/", ex -> {
            boolean get = ex.getRequestMethod().equals("GET");
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            // A length of 0 sends a body of unknown length for GET; -1 sends headers only for
            // other methods.
            ex.sendResponseHeaders(200, get ? 0 : -1);
            if (get) {
                ex.getResponseBody().write(new byte[100]);
                ex.getResponseBody().flush();
                sending.countDown();
                try {
                    // The wait is capped at 10 seconds so a run that is never dismissed cannot
                    // block the handler thread for good.
                    dismissed.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                ex.getResponseBody().write(new byte[100]);
            }
            ex.close();
        });
        final CountDownLatch asked = new CountDownLatch(1), dismissedLate = new CountDownLatch(1);
        // A photo that fails once the notification is dismissed while it is asked for.
        slow.createContext("/late.jpg", ex -> {
            if (ex.getRequestMethod().equals("GET")) {
                asked.countDown();
                try {
                    dismissedLate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            // Every request to this path ends in 404 with no body, after the GET has waited for
            // the dismissal.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        slow.start();
        // This URL would load, so its absence after the cancel shows the run stopped before
        // reaching it.
        String next = server.url() + "/img/n.jpg?p2";
        try {
            FileDownloadService service = startService(13,
                    "http://127.0.0.1:" + slow.getAddress().getPort() + "/big.jpg", next, server.url() + "/img/gone.jpg");
            // Once the first bytes arrive, the run is inside the first download when the
            // notification is dismissed.
            assertTrue(sending.await(10, TimeUnit.SECONDS));
            // Sends the intent the notification fires when swiped away; idle delivers it on the
            // main looper.
            notification(13).deleteIntent.send();
            idle();
            // The stalled response is released only after the cancel is delivered, so the first
            // download can end.
            dismissed.countDown();
            String text = finish(service, 13);
            assertTrue(text, text.startsWith("User Cancelled"));
            assertFalse(new File(base(), "Alice Moreau/Paris/" + saved(next)[0]).exists());
            // Dismissed while the last photo is asked for, which then fails: no completion either.
            service = startService(14, next, "http://127.0.0.1:" + slow.getAddress().getPort() + "/late.jpg");
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            notification(14).deleteIntent.send();
            idle();
            dismissedLate.countDown();
            text = finish(service, 14);
            // The last text stays the progress line for 1 of 2; no completion or cancel text
            // replaces it.
            assertTrue(text, text.startsWith("Downloading 1/2"));
        } finally {
            // Releasing both latches lets the handler threads return before stop(0) closes the
            // server at once, also when an assertion failed earlier.
            dismissedLate.countDown();
            dismissed.countDown();
            slow.stop(0);
        }
    }

    ListView list() throws Exception {
        // The list loads asynchronously, so this waits until the container holds a list fragment
        // whose adapter is set.
        waitFor(() -> content() instanceof DownloadImageFragmentList
                && ((DownloadImageFragmentList) content()).mAdapter != null);
        return ((DownloadImageFragmentList) content()).listview;
    }

    GridView grid() throws Exception {
        waitFor(() -> content() instanceof DownloadImageFragment
                && ((DownloadImageFragment) content()).mAdapter != null);
        return ((DownloadImageFragment) content()).gridview;
    }

    /** The rows as shown: "name: count". */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView with no recycled view, so the text follows
            // the adapter's data; for example "Paris: 2 photos, Birthday: 0 photo".
            View row = list.getAdapter().getView(i, null, list);
            sb.append(sb.length() > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.text)).getText())
                    .append(": ").append(((TextView) row.findViewById(R.id.lblcount)).getText());
        }
        return sb.toString();
    }

    static int position(ListView list, String name) {
        // The search has no bound, and a name not shown ends in an index exception from split;
        // matching name plus ":" keeps a longer name with the same start from matching.
        for (int i = 0; ; i++)
            if (rows(list).split(", ")[i].startsWith(name + ":"))
                return i;
    }

    static void tap(ListView list, String name) {
        int i = position(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
    }

    /** Presses an item of the list's selection action mode, then Yes in the confirm dialog. */
    static void actionAndConfirm(AbsListView list, int itemId) {
        action(list, itemId);
        // Only delete opens a confirm dialog; other actions, such as select all, take effect at
        // once.
        if (itemId == R.id.action_delete) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    @Test
    public void downloadsListsOwnersThenAlbumsThenPhotosNewestFirst() throws Exception {
        // Two owners: the first has Paris with two photos, new.png made after old.jpg, and an
        // empty Birthday folder.
        make("Alice Moreau/Paris/old.jpg", "Alice Moreau/Paris/new.png", "Alice Moreau/Birthday/",
                "Blue Lake Band/Posters/p.jpg");
        startSignedIn();
        // Pages, left on its second tab, before Downloads: the Downloads search still filters.
        drawer(3);
        waitFor(() -> content() instanceof PlaceholderFragment && ((PlaceholderFragment) content()).mViewPager != null);
        ((PlaceholderFragment) content()).mViewPager.setCurrentItem(1);
        drawer(4);
        ListView owners = list();
        // The title counts the two owner folders.
        assertEquals("Downloads (2)", activity.getSupportActionBar().getTitle());
        assertTrue(rows(owners), rows(owners).contains("Alice Moreau: 2 albums"));
        // "LAKE" matches "Blue Lake Band" without regard to case, leaving one row.
        activity.searchView.setQuery("LAKE", false);
        assertEquals("Blue Lake Band: 1 album", rows(owners));
        // The query is cleared before tapping, because tap looks rows up among all names.
        activity.searchView.setQuery("", false);
        tap(owners, "Alice Moreau");
        ListView albums = list();
        assertTrue(rows(albums), rows(albums).contains("Paris: 2 photos"));
        // An empty album reads "0 photo", singular as for one.
        assertTrue(rows(albums), rows(albums).contains("Birthday: 0 photo"));
        tap(albums, "Paris");
        GridView grid = grid();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Downloads (2)", activity.getSupportActionBar().getTitle());
        // Utils.fileList puts new.png first because it was made one minute after old.jpg.
        assertTrue(Utils.fileList.get(0).Path.endsWith("new.png"));
    }

    @Test
    public void deletesSelectedOwnersAlbumsAndPhotos() throws Exception {
        // The Garden folder under the first owner holds only a text file.
        make("Alice Moreau/Paris/a.jpg", "Alice Moreau/Paris/b.png", "Alice Moreau/Birthday/c.jpg",
                "Alice Moreau/Garden/notes.txt", "Bruno Keller/Garden/d.jpg");
        File alice = new File(base(), "Alice Moreau");
        start();
        drawer(4);
        ListView owners = list();
        owners.setItemChecked(position(owners, "Bruno Keller"), true);
        actionAndConfirm(owners, R.id.action_delete);
        // Deletion runs in the background; the remaining owner shows three albums, as Garden
        // counts though it has no photo.
        waitFor(() -> rows(owners).equals("Alice Moreau: 3 albums"));
        assertFalse(new File(base(), "Bruno Keller").exists());
        tap(owners, "Alice Moreau");
        ListView albums = list();
        albums.setItemChecked(position(albums, "Birthday"), true);
        albums.setItemChecked(position(albums, "Garden"), true);
        actionAndConfirm(albums, R.id.action_delete);
        // Garden keeps a file that is no photo, so its folder stays, and so does its row.
        waitFor(() -> albums.getAdapter().getCount() == 2);
        // Birthday is gone; Garden stays because notes.txt is left in it.
        assertFiles(alice, "Paris", "Garden");
        assertFiles(new File(alice, "Garden"), "notes.txt");
        tap(albums, "Paris");
        GridView grid = grid();
        grid.setItemChecked(0, true);
        // Checking one photo starts the action mode; select all then checks both before the
        // delete.
        actionAndConfirm(grid, R.id.action_selall);
        actionAndConfirm(grid, R.id.action_delete);
        // The grid is checked right after the confirm's idle, without polling.
        assertEquals(0, grid.getAdapter().getCount());
        assertFiles(new File(alice, "Paris"));
    }

    /** A delete confirmed across a recreated activity closes; one still running as the activity goes ends quietly. */
    @Test
    public void deleteOutlivesItsScreen() throws Exception {
        make("Alice Moreau/Paris/a.jpg", "Bruno Keller/Garden/d.jpg");
        start();
        drawer(4);
        list().setItemChecked(0, true);
        // The delete dialog opens but is not confirmed before the activity is recreated.
        action(list(), R.id.action_delete);
        controller.recreate();
        activity = controller.get();
        idle();
        // The recreated activity has no dialog tagged "delete", so the unconfirmed confirm does
        // not come back.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("delete"));
        // The fragment of the recreated activity is kept so its adapter can be checked after that
        // activity is destroyed.
        final DownloadImageFragmentList shown = (DownloadImageFragmentList) content();
        list().setItemChecked(position(list(), "Bruno Keller"), true);
        // The delete task waits behind this one until the activity is gone.
        final CountDownLatch gone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gone.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        actionAndConfirm(list(), R.id.action_delete);
        // The activity is destroyed before the latch is released, so the delete finishes with no
        // screen left.
        controller.pause().stop().destroy();
        gone.countDown();
        // The old fragment's list still drops to one row after its activity is gone.
        waitFor(() -> shown.mAdapter._list.size() == 1);
    }

    /** Opens the downloads grid of Alice Moreau/Paris and taps its second photo. */
    ViewPager openSecondPhoto() throws Exception {
        // old.jpg is made first and new.png one minute later, so newest-first puts old.jpg at grid
        // position 1.
        make("Alice Moreau/Paris/old.jpg", "Alice Moreau/Paris/new.png");
        drawer(4);
        tap(list(), "Alice Moreau");
        tap(list(), "Paris");
        GridView grid = grid();
        // Tapping position 1 opens the viewer on old.jpg.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        idle();
        assertTrue(content() instanceof DownloadImagePlacement);
        return (ViewPager) content().getView().findViewById(R.id.pager);
    }

    Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    @Test
    public void viewerShowsTappedPhotoAndDeletesIt() throws Exception {
        start();
        ViewPager pager = openSecondPhoto();
        assertEquals(1, pager.getCurrentItem());
        // With no calling package the viewer offers delete and not pick.
        assertNull(menu().findItem(R.id.action_pick));
        assertTrue(menu().performIdentifierAction(R.id.action_delete, 0));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the shown old.jpg leaves new.png, and the pager drops to one page.
        assertFiles(new File(base(), "Alice Moreau/Paris"), "new.png");
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void viewerPicksShownPhotoForCallingApp() throws Exception {
        start();
        // With a calling package the viewer offers pick instead of delete.
        shadowOf(activity).setCallingPackage("com.example.gallery");
        openSecondPhoto();
        assertNull(menu().findItem(R.id.action_delete));
        assertTrue(menu().performIdentifierAction(R.id.action_pick, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is the file Uri of the photo shown at position 1, old.jpg.
        assertEquals(Uri.fromFile(new File(base(), "Alice Moreau/Paris/old.jpg")), shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void folderCountsAndPhotoListTakeOnlyPhotosNewestFirst() throws Exception {
        // Indexes set the times: b.PNG 0, x.jpeg 1, y.txt 2, a.JPG 3, c.jpg 4; Empty is a folder
        // and loose.jpg lies directly under the owner.
        make("Owner/Album/b.PNG", "Owner/Album/x.jpeg", "Owner/Album/y.txt", "Owner/Album/a.JPG",
                "Owner/Album/c.jpg", "Owner/Empty/", "Owner/loose.jpg");
        File owner = new File(base(), "Owner");
        // The owner counts two album folders, Album and Empty; the loose photo is not counted.
        assertEquals(2, DownloadImageFragment.getSubDirObject(base().getPath()).get(0).Count);
        String counts = "";
        for (DownloadImageFragment.FileObject album : DownloadImageFragment.getSubDirAlbum(owner.getPath()))
            counts += album.Name + album.Count + " ";
        // Album counts three: b.PNG, a.JPG and c.jpg count, while x.jpeg and y.txt do not.
        assertTrue(counts, counts.contains("Album3 ") && counts.contains("Empty0 "));
        // The return value is ignored; the call fills Utils.fileList, which is read below.
        DownloadImageFragment.getFilesObject(new File(owner, "Album").getPath());
        String order = "";
        for (DownloadImageFragment.FileObject photo : Utils.fileList)
            order += new File(photo.Path).getName() + " ";
        // Newest first by the stamps: c.jpg (4), a.JPG (3), b.PNG (0).
        assertEquals("c.jpg a.JPG b.PNG ", order);
    }
}
