/*
 * Covers the shell around the content: the sign-in button and network check that guard the Friends
 * section, About from the options menu, back across the Pages tabs and the back stack, Exit, and
 * the one-time album-list hint. Each helper acts and then idles the main looper, so fragment
 * changes are done before the next assertion. pager() and assertTab read whichever section is
 * currently shown.
 */
package com.obtelin.photoexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign in and out (and offline), About, back and Exit, and the one-time hints. */
public class ShellTest extends AppTest {

    private void loginButton() {
        activity.findViewById(R.id.login_button).performClick();
        idle();
    }

    private ViewPager pager() {
        return (ViewPager) content().getView().findViewById(R.id.pager);
    }

    /** Taps a row of the screen's list once it has loaded. */
    private void tap(Fragment screen, final int row) throws Exception {
        final ListView list = (ListView) screen.getView().findViewById(R.id.lvList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        // The row view comes from the adapter rather than from the list's children, so the tap
        // works whether or not rows have been laid out.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** Pages is shown on that tab. */
    private void assertTab(int tab) {
        assertEquals(tab, pager().getCurrentItem());
        assertEquals(MainActivity.SEL_TYPE_PAGES, activity.mCurrentSelectionType);
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    @Test
    public void signInOpensFriendsWhileSignOutOrNoNetworkKeepsLogin() {
        start();
        // The button toggles: the first press signs in so Friends opens as a section, and the
        // second signs out so Friends shows the login screen again.
        loginButton();
        drawer(2);
        assertTrue(content() instanceof PlaceholderFragment);
        drawer(0);
        loginButton();
        drawer(2);
        assertTrue(content() instanceof fbloginfragment2);

        loginButton();
        // With no active network, a new sign-in still leaves the login screen, and a no-network
        // toast is shown.
        shadowOf((ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        drawer(2);
        assertTrue(content() instanceof fbloginfragment2);
        assertEquals(activity.getString(R.string.no_network_connection_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsItemOpensAbout() {
        start();
        // A MenuBuilder lets the test fill and pick from the options menu without a visible action
        // bar.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        idle();
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about");
        assertTrue(about instanceof AboutDialog && about.getDialog().isShowing());
    }

    @Test
    public void backMovesTabLeftOrPopsWithItsTypeAndExitFinishes() throws Exception {
        startSignedIn();
        drawer(2);
        drawer(3);
        pager().setCurrentItem(1);
        idle();
        // Back on tab 1 moves the pager one tab left instead of leaving the section.
        back();
        assertTab(0);
        // A page's albums, then back: Pages returns on tab 2, and back moves it left again.
        pager().setCurrentItem(1);
        idle();
        tap(content().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1"), 0);
        assertEquals(MainActivity.SEL_TYPE_ALBUM, activity.mCurrentSelectionType);
        back();
        assertTab(1);
        back();
        assertTab(0);
        // Downloads over Pages left on tab 2: the hidden pager doesn't take the back.
        pager().setCurrentItem(1);
        idle();
        drawer(4);
        back();
        assertTab(1);
        back();
        // The second back pops Pages; the entry it returns to keeps its own selection type and
        // section argument.
        back();
        assertEquals(MainActivity.SEL_TYPE_MY_FRIENDS, activity.mCurrentSelectionType);
        assertEquals(3, content().getArguments().getInt(PlaceholderFragment.ARG_SECTION_NUMBER));

        // Entry 5 is the last of the six drawer entries, and it finishes the activity.
        drawer(5);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void albumListHintShowsUntilGotIt() throws Exception {
        startSignedIn();
        drawer(2);
        // Two rounds: the hint shows on the first album list opened and, once its positive button
        // is pressed, not on the second.
        for (int i = 0; i < 2; i++) {
            tap(content(), 1);
            DialogFragment hint = (DialogFragment) content().getChildFragmentManager().findFragmentByTag("info");
            assertEquals(i == 0, hint != null);
            if (hint != null)
                ((AlertDialog) hint.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            back();
        }
    }
}
