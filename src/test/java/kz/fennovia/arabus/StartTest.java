package kz.fennovia.arabus;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static Fragment screen(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentView);
    }

    @Test
    public void firstStartCopiesTheDictionaryEnrolsDefaultWordsAndShowsAbout() throws Exception {
        HomeActivity home = TestApp.start();
        assertTrue(screen(home) instanceof AboutFragment);
        assertEquals(home.getString(R.string.about_app), home.getSupportActionBar().getTitle());
        assertArrayEquals(new String[]{"9048", "2327", "13733", "25109", "37315"},
                PreferencesHelper.getInstance().getTrainingAsArray(home));
        assertEquals(9048, DatabaseHelper.getInstance(home).search("كتاب")[0].getId());

        home = TestApp.start();
        assertTrue(screen(home) instanceof DictionaryFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.dictionaryToolbar).getVisibility());
        assertEquals(5, PreferencesHelper.getInstance().getTrainingAsArray(home).length);
    }
}
