/*
 * Robolectric tests of the storage rules that DatabaseHelper and PreferencesHelper keep together:
 * lists ordered newest first without repeats, the free version's limit of ten training words, and
 * a separate list for each training type. setUp has TestApp reset the shared DatabaseHelper and
 * fetches it again for the test application, so each test starts from fresh state.
 * assertPurchaseNeeded runs one add or remove and passes only when that call throws
 * PurchaseException.
 */
package kz.fennovia.arabus;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;
import kz.fennovia.arabus.helpers.PurchaseException;
import kz.fennovia.arabus.models.TrainingModel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private Application mContext;
    private DatabaseHelper mDatabase;
    /**
     * PreferencesHelper keeps no state of its own, so taking it once is enough; each call reads
     * through the given context.
     */
    private final PreferencesHelper mPreferences = PreferencesHelper.getInstance();

    @Before
    public void setUp() throws Exception {
        TestApp.resetDatabaseHelper();
        mContext = RuntimeEnvironment.getApplication();
        mDatabase = DatabaseHelper.getInstance(mContext);
    }

    private void assertPurchaseNeeded(boolean add, int id) {
        try {
            if (add) {
                mDatabase.addTraining(id);
            } else {
                mDatabase.removeTraining(id);
            }
            // fail() throws an AssertionError, which the catch below does not take, so a call that
            // succeeds fails the test.
            fail();
        } catch (PurchaseException expected) {
            // the free version's limit
        }
    }

    @Test
    public void favoritesAndHistoryAreNewestFirstWithoutRepeats() {
        assertNull(mDatabase.getFavorites());
        mDatabase.addFavorite(9048);
        mDatabase.addFavorite(2327);
        mDatabase.addFavorite(9048);
        // Adding 9048 again moves it to the front instead of repeating it: adds of 9048, 2327 and
        // 9048 give "9048,2327".
        assertEquals("9048,2327", mPreferences.getFavorites(mContext));
        // Models come back in stored order, so index 1 is 2327.
        assertEquals(2327, mDatabase.getFavorites()[1].getId());
        mDatabase.removeFavorite(9048);
        assertArrayEquals(new String[]{"2327"}, mPreferences.getFavoritesAsArray(mContext));
        mDatabase.clearFavorites();
        // An emptied list reads as null, not as an empty array.
        assertNull(mPreferences.getFavoritesAsArray(mContext));

        assertNull(mDatabase.getHistory());
        mPreferences.addHistory(mContext, 13733);
        mPreferences.addHistory(mContext, 30004);
        mPreferences.addHistory(mContext, 13733);
        assertArrayEquals(new String[]{"13733", "30004"}, mPreferences.getHistory(mContext));
        assertEquals(30004, mDatabase.getHistory()[1].getId());
    }

    @Test
    public void freeVersionTakesTenWordsAndRemovesNoneFullVersionDoesBoth() throws Exception {
        // Ten ids, the free limit. After them, a new add, a repeated add and a remove each need a
        // purchase.
        final int[] ids = {9048, 2327, 13733, 25109, 37315, 30001, 30002, 30003, 30004, 30005};
        for (int id : ids) {
            mDatabase.addTraining(id);
        }
        assertPurchaseNeeded(true, 30006);
        // Even an id already enrolled counts as an add past the limit.
        assertPurchaseNeeded(true, 9048);
        assertPurchaseNeeded(false, 9048);
        assertEquals(10, mPreferences.getTrainingAsArray(mContext).length);

        mPreferences.setFullVersion(mContext, true);
        mDatabase.addTraining(30006);
        mDatabase.removeTraining(9048);
        // With the full version there is no limit: one add and one remove leave ten in the general
        // list, in each type's list and in getTraining.
        assertEquals(10, mPreferences.getTrainingAsArray(mContext).length);
        for (TrainingType type : TrainingType.values()) {
            assertEquals(10, mPreferences.getTrainingAsArray(mContext, type).length);
        }
        assertEquals(10, mDatabase.getTraining().length);
    }

    @Test
    public void eachTrainingKeepsItsOwnList() throws Exception {
        mDatabase.addTraining(9048);
        mDatabase.addTraining(2327);
        // Removing through PreferencesHelper changes only the SPRINT list.
        mPreferences.removeTraining(mContext, TrainingType.SPRINT, 9048);
        assertEquals("2327", mPreferences.getTraining(mContext, TrainingType.SPRINT));
        assertEquals(1, mDatabase.getTrainingByType(TrainingType.SPRINT).size());
        assertEquals(2, mDatabase.getTrainingByType(TrainingType.CONSTRUCTOR).size());

        for (TrainingModel model : mDatabase.getTraining()) {
            // Only 2327 is still in SPRINT, so only its sprint flag is true; the other three flags
            // stay true for both words.
            assertEquals(model.getId() == 2327, model.isSprint());
            assertTrue(model.isArabicToRussian() && model.isRussianToArabic() && model.isConstructor());
        }

        // An empty array joins to "", which reads back as null through both helpers.
        mPreferences.setTraining(mContext, TrainingType.SPRINT, new Object[]{});
        assertNull(mPreferences.getTrainingAsArray(mContext, TrainingType.SPRINT));
        assertNull(mDatabase.getTrainingByType(TrainingType.SPRINT));
        mPreferences.setTraining(mContext, TrainingType.SPRINT, new Object[]{9048, 2327});
        assertEquals("9048,2327", mPreferences.getTraining(mContext, TrainingType.SPRINT));
        // The cast picks the String overload, because a bare null would match both the Object[]
        // and the String setTraining.
        mPreferences.setTraining(mContext, TrainingType.SPRINT, (String) null);
        assertNull(mPreferences.getTraining(mContext, TrainingType.SPRINT));
        // another training's list is untouched
        assertEquals(2, mPreferences.getTrainingAsArray(mContext, TrainingType.ARABIC_TO_RUSSIAN).length);
    }
}
