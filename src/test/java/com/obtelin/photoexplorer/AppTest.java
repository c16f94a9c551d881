package com.obtelin.photoexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;

import com.facebook.login.LoginManager;

import java.io.File;
import java.util.concurrent.Callable;

import graphserver.GraphServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: the Graph stand-in server on loopback over stubs/graph-data, and
 * MainActivity started by Robolectric as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static GraphServer server;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GraphServer.start(new File("stubs/graph-data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Lets Graph requests still under way answer (so that no answer lands in the next test), then
     * signs out and destroys the activity, which empties the shared Utils lists.
     */
    @After
    public void tearDown() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (t.getName().equals("GraphRequest"))
                        return false;
                return true;
            }
        });
        LoginManager.getInstance().logOut();
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected MainActivity startSignedIn() {
        LoginManager.getInstance().logIn(null);
        return start();
    }

    /** Opens the drawer, picks an entry and lets the drawer close (without animations), which rebuilds the menu. */
    protected void drawer(int position) {
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ListView list = (ListView) activity.findViewById(R.id.navigation_drawer);
        layout.openDrawer(list, false);
        list.performItemClick(list.getChildAt(position), position, position);
        layout.closeDrawer(list, false);
        idle();
    }

    /** Picks an item of the list's or grid's selection action mode. */
    protected static void action(AbsListView list, int id) {
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    protected Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
