package kz.fennovia.arabus;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.models.WordModel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private DatabaseHelper mDatabase;

    private int[] ids(String term) {
        final WordModel[] words = mDatabase.search(term);
        if (words == null) {
            return null;
        }
        final int[] ids = new int[words.length];
        for (int i = 0; i < words.length; i++) {
            ids[i] = words[i].getId();
        }
        return ids;
    }

    @Before
    public void setUp() throws Exception {
        TestApp.resetDatabaseHelper();
        final Application application = RuntimeEnvironment.getApplication();
        mDatabase = DatabaseHelper.getInstance(application);
    }

    @Test
    public void arabicSearchFromTheToolbarListsTheWord() throws Exception {
        final HomeActivity home = TestApp.start();
        TestApp.search(home, "كتاب");
        // the word by its letters, then the word whose plural has them
        assertEquals(2, TestApp.rowCount(home));
        assertEquals("كِتَاب", TestApp.text(TestApp.row(home, 0), R.id.word));
        assertEquals("كَاتِب", TestApp.text(TestApp.row(home, 1), R.id.word));
        assertEquals("книга", TestApp.text(TestApp.row(home, 0), R.id.meaning));
    }

    @Test
    public void russianSearchFromTheToolbarAndTheNotFoundDialog() throws Exception {
        final HomeActivity home = TestApp.start();
        TestApp.search(home, " Учитель ");
        assertEquals("مُدَرِّس", TestApp.text(TestApp.row(home, 0), R.id.word));

        TestApp.search(home, "абракадабра");
        assertEquals(0, TestApp.rowCount(home));
        assertEquals(home.getString(R.string.not_found), TestApp.dialogMessage());

        ShadowDialog.reset();
        TestApp.search(home, "");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void arabicStagesExactThenFoldedLettersThenPluralThenRoot() {
        // exact spelling with its marks
        assertArrayEquals(new int[]{9048}, ids("كِتَاب"));
        // letters without marks; hamza forms fold to the plain letter
        assertArrayEquals(new int[]{25112}, ids("اخ"));
        assertArrayEquals(new int[]{25112}, ids("أخ"));
        assertArrayEquals(new int[]{30014}, ids("سوال"));
        // a word's own letters come before a word whose plural has them
        assertArrayEquals(new int[]{9040, 9048}, ids("كتب"));
        // plural letters; ta marbuta is not among the letters
        assertArrayEquals(new int[]{25112}, ids("إخوة"));
        // the root only when no word has those letters
        assertArrayEquals(new int[]{30001, 30002}, ids("طبخ"));
        assertNull(ids("ثثث"));
    }

    @Test
    public void russianStagesExactThenWholeWordThenPart() {
        assertArrayEquals(new int[]{9048}, ids("книга"));
        // a whole word of the short meaning, then of the long meaning
        assertArrayEquals(new int[]{9050}, ids("стол"));
        assertArrayEquals(new int[]{9048}, ids("письмо"));
        // a whole word is not matched inside a longer one
        assertArrayEquals(new int[]{30002}, ids("кулинар"));
        // a part of the short meaning, else of the long meaning
        assertArrayEquals(new int[]{9051}, ids("библиот"));
        assertArrayEquals(new int[]{30015}, ids("госпит"));
        assertNull(ids("   "));
    }
}
