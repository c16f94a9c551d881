/*
 * Drives the signed-in list screens through the drawer and their tabbed pagers, checking rows
 * across pages, search filtering, and taps that open albums, grids and the invite flow. The
 * helpers share one pattern: switch a tab or tap a row, idle the main looper so fragment
 * transactions and posted work run, then poll until both the list's adapter and its laid-out
 * children reach the expected count. Tab pages are found by the tag a FragmentPagerAdapter gives
 * its pages, "android:switcher:" plus the pager id and position.
 */
package com.obtelin.photoexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.facebook.share.widget.AppInviteDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The list screens of the Graph data, signed in, from the drawer. */
public class ListScreensTest extends AppTest {

    @Test
    public void myPhotosShowsPhotoGridAndAlbumListWithAllPages() throws Exception {
        startSignedIn();
        drawer(1);
        PlaceholderFragmentGrid grid = tab(0);
        waitForCount(grid.gridview, 2);
        // The cell carries its photo id as a view tag, so the order of the loaded data can be
        // checked without reading any images.
        assertEquals("p1", grid.gridview.getChildAt(0).getTag(R.string.tag_key_id));
        TabbedContentFragment albums = tab(1);
        // Counts read "photo" for one and "photos" otherwise, and the rows keep the order in which
        // the albums are served.
        assertEquals(Arrays.asList("Holidays 3 photos", "Family 2 photos", "Profile Pictures 1 photo"),
                waitForCount(albums.lvList, 3));
    }

    @Test
    public void friendsListsAllPagesFiltersAndOpensFriendAlbums() throws Exception {
        startSignedIn();
        drawer(3);
        tab(2); // the search box must follow Friends, not the Pages tab left behind
        drawer(2);
        TabbedContentFragment friends = tab(0);
        // Row 0 is the invite prompt, not a friend, so three friends give four rows.
        assertEquals(Arrays.asList("Cannot find your friends? Tap here", "Alice Moreau", "Bruno Keller", "Chiara Rossi"),
                waitForCount(friends.lvList, 4));
        // Filtering ignores case: "KELLER" keeps the one matching name and drops the invite row as
        // well.
        activity.searchView.setQuery("KELLER", false);
        assertEquals(Arrays.asList("Bruno Keller"), waitForCount(friends.lvList, 1));
        // A query of a single space brings back the full list with the invite row, so a blank
        // query counts as no filter.
        activity.searchView.setQuery(" ", false);
        waitForCount(friends.lvList, 4);
        // Row 1 is the first friend; tapping it replaces the section with that friend's albums,
        // and the friend's id is carried in the fragment arguments.
        tap(friends.lvList, 1);
        TabbedContentFragment albums = tab(0);
        assertEquals("f1", albums.getArguments().getString("unique_id"));
        assertEquals(Arrays.asList("Paris 3 photos", "Birthday 1 photo", "Mobile Uploads 1 photo"),
                waitForCount(albums.lvList, 3));
    }

    @Test
    public void inviteRowInvitesAndThanksOnSuccess() throws Exception {
        startSignedIn();
        drawer(2);
        TabbedContentFragment friends = tab(0);
        waitForCount(friends.lvList, 4);
        tap(friends.lvList, 0);
        // The invite row first shows a confirm dialog. Its positive button launches the invite
        // screen for a result, and the activity's result handler answers that request code with
        // the thank-you message.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invite your friends so that you can view their photos.", shadowOf(ask).getMessage());
        assertEquals("Invite Now", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppInviteDialog.REQUEST_CODE, invite.requestCode);
        activity.onActivityResult(invite.requestCode, Activity.RESULT_OK, null);
        assertEquals("You will see your friends' photos once they start using this application.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void pagesTabsListEachSearchFiltersOnlyCurrentTabAndTapOpensPageAlbums() throws Exception {
        startSignedIn();
        drawer(3);
        // Movies is read without switching to it, because a ViewPager keeps the page next to the
        // shown one created.
        TabbedContentFragment music = tab(0), movies = (TabbedContentFragment) tabFragment(1);
        assertEquals(Arrays.asList("Blue Lake Band", "Quiet Strings", "Red Drums"), waitForCount(music.lvList, 3));
        assertEquals(Arrays.asList("Night Train", "Long Summer", "Paper Moon"), waitForCount(movies.lvList, 3));
        TabbedContentFragment all = tab(2);
        assertEquals(Arrays.asList("Blue Lake Band", "Night Train", "City Bakery"), waitForCount(all.lvList, 3));
        activity.searchView.setQuery("night", false);
        assertEquals(Arrays.asList("Night Train"), waitForCount(all.lvList, 1));
        // The search typed on the third tab leaves Movies at its three rows, so filtering applies
        // only to the tab on screen.
        assertEquals(3, movies.lvList.getAdapter().getCount());
        tap(all.lvList, 0);
        TabbedContentFragment albums = tab(0);
        assertEquals("pg2", albums.getArguments().getString("unique_id"));
        assertEquals(Arrays.asList("Stills 2 photos"), waitForCount(albums.lvList, 1));
    }

    @Test
    public void pageAlbumsSearchAndTapOpensAlbumGrid() throws Exception {
        startSignedIn();
        drawer(3);
        TabbedContentFragment music = tab(0);
        waitForCount(music.lvList, 3);
        tap(music.lvList, 0);
        TabbedContentFragment albums = tab(0);
        assertEquals(Arrays.asList("Tour 2015 3 photos", "Posters 1 photo", "Cover Photos 1 photo"), waitForCount(albums.lvList, 3));
        activity.searchView.setQuery("COVER", false);
        assertEquals(Arrays.asList("Cover Photos 1 photo"), waitForCount(albums.lvList, 1));
        activity.searchView.setQuery("", false);
        waitForCount(albums.lvList, 3);
        tap(albums.lvList, 0);
        // Tapping a page album swaps the whole content for a grid whose section number marks album
        // photos.
        PlaceholderFragmentGrid grid = (PlaceholderFragmentGrid) content();
        assertEquals(MainActivity.SEL_TYPE_ALBUM_PHOTOS, grid.getArguments().getInt(PlaceholderFragment.ARG_SECTION_NUMBER));
        waitForCount(grid.gridview, 2);
        assertEquals("p14", grid.gridview.getChildAt(0).getTag(R.string.tag_key_id));
    }

    /** Shows the section's tab at pos, as a swipe does, and returns its page. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T tab(int pos) {
        ((PlaceholderFragment) content()).mViewPager.setCurrentItem(pos);
        // Idling after setCurrentItem lets the pager create or attach the page before it is looked
        // up by tag.
        idle();
        return (T) tabFragment(pos);
    }

    private Fragment tabFragment(int pos) {
        return content().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
    }

    private static void tap(AbsListView list, int position) {
        // The position is also passed as the item id, and giving the row's own view makes this
        // trigger the same item-click callback a user tap would.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** Waits until the list shows n rows and returns their texts (title and count). */
    private static List<String> waitForCount(final AbsListView list, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both counts must match: the adapter can hold the data before the list has laid
                // out rows for it, and rows() reads the children.
                return list.getAdapter() != null && list.getAdapter().getCount() == n && list.getChildCount() == n;
            }
        });
        return rows(list);
    }

    private static List<String> rows(AbsListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.text), count = (TextView) row.findViewById(R.id.lblcount);
            // Rows without a title view are skipped; the invite row has no count view, so its text
            // stands alone without a trailing space.
            if (title != null)
                texts.add(title.getText() + (count != null ? " " + count.getText() : ""));
        }
        return texts;
    }
}
