/*
 * Robolectric tests of the app's start from the splash screen. The first start copies the
 * dictionary, enrols five default training words and opens the About screen. A later start in the
 * same sandbox opens the dictionary and enrols nothing more. A start whose stored training list is
 * already full shows a dialog instead.
 */
package kz.fennovia.arabus;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The fragment now placed in the main container, which tells which screen the start chose.
     */
    private static Fragment screen(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentView);
    }

    @Test
    public void firstStartCopiesTheDictionaryEnrolsDefaultWordsAndShowsAbout() throws Exception {
        HomeActivity home = TestApp.start();
        assertTrue(screen(home) instanceof AboutFragment);
        assertEquals(home.getString(R.string.about_app), home.getSupportActionBar().getTitle());
        // The first default id is the one the dictionary search finds below, so the lookup also
        // shows that the copied database is readable.
        assertArrayEquals(new String[]{"9048", "2327", "13733", "25109", "37315"},
                PreferencesHelper.getInstance().getTrainingAsArray(home));
        assertEquals(9048, DatabaseHelper.getInstance(home).search("كتاب")[0].getId());

        // Preferences persist within the test, so this second start is not a first start: it opens
        // the dictionary and leaves the default count at five.
        home = TestApp.start();
        assertTrue(screen(home) instanceof DictionaryFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.dictionaryToolbar).getVisibility());
        assertEquals(5, PreferencesHelper.getInstance().getTrainingAsArray(home).length);
    }

    @Test
    public void aStartThatCannotEnrolTheDefaultWordsTellsTheUserWhy() throws Exception {
        // ten training words from before, in the free version, leave no room for the default ones
        PreferencesHelper.getInstance().setTraining(RuntimeEnvironment.getApplication(), "1,2,3,4,5,6,7,8,9,10");
        // This test builds the splash screen itself instead of going through TestApp.start, so it
        // must clear the helper singleton on its own.
        TestApp.resetDatabaseHelper();
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The dialog is posted only when the splash screen's background work finishes.
        TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(splash.getString(R.string.full_version_required), TestApp.dialogMessage());
    }
}
