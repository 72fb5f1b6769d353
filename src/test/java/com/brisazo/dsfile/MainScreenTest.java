/*
 * Opens MainActivity once through TestSupport and checks its first state: the local screen's
 * toolbar title, a drawer menu of exactly four destinations, and a header title carrying the build
 * version.
 */
package com.brisazo.dsfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen opened behind the licence: toolbar, drawer with its four destinations, header. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithToolbarDrawerAndHeader() {
        MainActivity main = TestSupport.openMain();

        // The app starts on the local screen, so the toolbar shows that screen's title.
        assertEquals(main.getString(R.string.menu_local), main.toolbar.getTitle().toString());
        NavigationView nav = main.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // A size of 4 plus four ids that are all found means no other items exist.
        assertEquals(4, menu.size());
        assertNotNull(menu.findItem(R.id.nav_local));
        assertNotNull(menu.findItem(R.id.nav_ds));
        assertNotNull(menu.findItem(R.id.nav_tasks));
        assertNotNull(menu.findItem(R.id.nav_setting));
        TextView title = nav.getHeaderView(0).findViewById(R.id.title2);
        // Only the " v" plus version name ending is checked.
        assertTrue(title.getText().toString().endsWith(" v" + BuildConfig.VERSION_NAME));
    }
}
