/*
 * Robolectric tests of HomeActivity's drawer, settings list, back handling, billing results and
 * error display. Each test starts the app through TestApp, drives the activity through its real
 * views and checks fragments, titles, toasts and dialogs. The settings helper opens the settings
 * screen and lays its list out by hand, so its rows exist as child views.
 */
package kz.fennovia.arabus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kz.fennovia.arabus.helpers.PreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static ListView settings(HomeActivity home) {
        TestApp.select(home, R.id.settings);
        final ListView listView = (ListView) home.findViewById(R.id.listView);
        // A ListView creates child views only when it is laid out. Measuring and laying it out at
        // 320 by 480 creates the rows that getChildAt reads.
        listView.measure(0, 0);
        listView.layout(0, 0, 320, 480);
        return listView;
    }

    @Test
    public void drawerOpensEachScreenWithItsTitle() throws Exception {
        final HomeActivity home = TestApp.start();
        final int[] items = {R.id.favorites, R.id.training, R.id.settings, R.id.aboutApp, R.id.dictionary};
        final Class<?>[] screens = {FavoritesFragment.class, TrainingFragment.class, SettingsFragment.class,
                AboutFragment.class, DictionaryFragment.class};
        // The three arrays line up by index. Dictionary comes last and has title 0.
        final int[] titles = {R.string.favorites, R.string.training, R.string.settings, R.string.about_app, 0};
        for (int i = 0; i < items.length; i++) {
            TestApp.select(home, items[i]);
            assertEquals(screens[i], home.getSupportFragmentManager().findFragmentById(R.id.fragmentView).getClass());
            // A title of 0 marks the dictionary, which has no action bar title and shows its
            // search toolbar. Every other screen shows its title and hides that toolbar.
            assertEquals(titles[i] == 0 ? null : home.getString(titles[i]), home.getSupportActionBar().getTitle());
            assertEquals(titles[i] == 0 ? View.VISIBLE : View.GONE, home.findViewById(R.id.dictionaryToolbar).getVisibility());
        }
    }

    @Test
    public void fullVersionIsAskedThroughBillingAndShownWhenBought() throws Exception {
        final HomeActivity home = TestApp.start();
        ListView listView = settings(home);
        assertEquals(home.getString(R.string.settings_1), TestApp.text(listView.getChildAt(0), R.id.name));
        // The first settings item asks for the purchase. With no billing service here, a toast
        // reports billing unavailable and the flag stays false.
        shadowOf(listView).performItemClick(0);
        TestApp.idle();
        assertEquals(home.getString(R.string.billing_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferencesHelper.getInstance().isFullVersion(home));

        // What the billing code does once Google Play reports the purchase.
        PreferencesHelper.getInstance().setFullVersion(home, true);
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(Constants.ACTION_PURCHASED));
        // Both the ACTION_PURCHASED broadcast and the onProductPurchased callback arrive after the
        // flag is set, so Home sees the full version when it reacts.
        home.onProductPurchased("kz.fennovia.arabus.fullversion", null);
        TestApp.idle();
        assertEquals(home.getString(R.string.full_version_info), TestApp.dialogMessage());
        // Laying the list out again rebinds its rows, so the first row changes from settings_1 to
        // settings_4.
        listView.layout(0, 0, 320, 480);
        assertEquals(home.getString(R.string.settings_4), TestApp.text(listView.getChildAt(0), R.id.name));
    }

    @Test
    public void backClosesTheDrawerThenWarnsThenExits() throws Exception {
        final HomeActivity home = TestApp.start();
        final DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation, then given time to settle before the check.
        TestApp.idleFor(1000);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        home.onBackPressed();
        // The drawer slides closed as frames are drawn.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // Twenty steps of 50, 1000 in all, with a draw after each, so the closing slide advances
        // frame by frame.
        for (int frame = 0; frame < 20; frame++) {
            TestApp.idleFor(50);
            home.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the drawer: no toast is shown and the activity keeps running.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        // The second back warns with a toast. The third finishes Home and the splash activity as
        // well.
        assertEquals(home.getString(R.string.to_exit_info), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        TestApp.idle();
        assertTrue(home.isFinishing());
        assertTrue(TestApp.splash.isFinishing());
    }

    @Test
    public void caughtErrorsReachTheUserWithAReadableMessage() throws Exception {
        final HomeActivity home = TestApp.start();
        // The exception's text from the billing error callback reaches the user unchanged as the
        // dialog message.
        home.onBillingError(6, new Exception("Сбой Google Play"));
        assertEquals("Сбой Google Play", TestApp.dialogMessage());
    }

    @Test
    public void settingsClearHistoryAndFavorites() throws Exception {
        final HomeActivity home = TestApp.start();
        PreferencesHelper.getInstance().addHistory(home, 9048);
        // Seeds one history id and one favorite, so both clear actions have something to remove.
        PreferencesHelper.getInstance().setFavorite(home, "2327");
        final ListView listView = settings(home);
        // Items 1 and 2 clear history and favorites, and each confirms with a dialog. Both lists
        // then read null, PreferencesHelper's value for an empty list.
        shadowOf(listView).performItemClick(1);
        assertEquals(home.getString(R.string.recently_viewed_successfully_cleared), TestApp.dialogMessage());
        shadowOf(listView).performItemClick(2);
        assertEquals(home.getString(R.string.favorites_successfully_cleared), TestApp.dialogMessage());
        assertEquals(null, PreferencesHelper.getInstance().getHistory(home));
        assertEquals(null, PreferencesHelper.getInstance().getFavorites(home));
    }
}
