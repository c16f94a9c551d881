/*
 * Started without signing in, the activity shows a six-entry navigation drawer, with the login
 * screen as its content.
 */
package com.obtelin.photoexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

/** The start. Also the README's start command. */
public class StartTest extends AppTest {

    @Test
    public void startShowsDrawerAndLoginScreen() {
        start();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        assertEquals(6, drawer.getAdapter().getCount());
        assertTrue(content() instanceof fbloginfragment2);
    }
}
