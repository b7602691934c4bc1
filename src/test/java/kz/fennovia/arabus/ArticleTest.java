/*
 * Robolectric tests that drive the word article screen from HomeActivity and check what it shows
 * and stores. The article helper calls ArticleActivity.show from home, then opens the intent home
 * started as a live activity through TestApp. The tests cover opening a word from search, its
 * root-word list, the order of history, favorites stars kept in step between screens, the free
 * training limit and a word id with no article.
 */
package kz.fennovia.arabus;

import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * Returns the article opened for wordId, using the next intent home started.
     */
    private static ArticleActivity article(HomeActivity home, int wordId) throws Exception {
        ArticleActivity.show(home, wordId);
        return (ArticleActivity) TestApp.open(TestApp.nextStarted(home));
    }

    @Test
    public void tappedWordOpensItsArticleWithTheWordsOfItsRoot() throws Exception {
        final HomeActivity home = TestApp.start();
        TestApp.search(home, "كِتَاب");
        // Tapping the row's foreground view is what opens the word's article.
        TestApp.touch(TestApp.row(home, 0).findViewById(R.id.foreground), 0);
        final ArticleActivity article = (ArticleActivity) TestApp.open(TestApp.nextStarted(home));
        assertEquals("كِتَاب", TestApp.text(article.getWindow().getDecorView(), R.id.word));
        assertEquals("كُتُب", TestApp.text(article.getWindow().getDecorView(), R.id.other));
        assertEquals("книга; письмо, послание; документ", TestApp.text(article.getWindow().getDecorView(), R.id.meaning));
        // the root words under their header
        assertEquals(5, TestApp.rowCount(article));
        // Row 0 is the header, so the first root word is row 1. Five rows means the header plus
        // four words.
        assertEquals(article.getString(R.string.possible_root_word), TestApp.text(TestApp.row(article, 0), R.id.name));
        assertEquals("كَتَبَ", TestApp.text(TestApp.row(article, 1), R.id.word));

        TestApp.touch(TestApp.row(article, 1).findViewById(R.id.foreground), 0);
        // Tapping a root word starts an article for it, with its id, 9040, as the wordId extra.
        assertEquals(9040, shadowOf(article).getNextStartedActivity().getIntExtra("wordId", 0));

        article.findViewById(R.id.search).performClick();
        final Intent intent = shadowOf(article).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(Constants.EXTRA_FOCUS_SEARCH, false));
        // The extra tells Home to give focus to the dictionary toolbar as it opens.
        assertTrue(TestApp.open(intent).findViewById(R.id.dictionaryToolbar).isFocused());

        shadowOf(article).clickMenuItem(android.R.id.home);
        // The up button finishes the article instead of starting Home again.
        assertTrue(article.isFinishing());
    }

    @Test
    public void viewedWordsAreListedNewestFirstUnderTheirHeader() throws Exception {
        final HomeActivity home = TestApp.start();
        article(home, 2327);
        article(home, 9048);
        // Viewing 2327 again moves it to the front, so history becomes [2327, 9048].
        article(home, 2327);
        TestApp.select(home, R.id.favorites);
        // Switching away and back rebuilds the dictionary screen, so it reads the new history.
        TestApp.select(home, R.id.dictionary);
        // Three rows: the header and two words, because the repeated 2327 is listed only once.
        assertEquals(3, TestApp.rowCount(home));
        assertEquals(home.getString(R.string.previously_viewed_words), TestApp.text(TestApp.row(home, 0), R.id.name));
        assertEquals("بَيْت", TestApp.text(TestApp.row(home, 1), R.id.word));
        assertEquals("كِتَاب", TestApp.text(TestApp.row(home, 2), R.id.word));
    }

    @Test
    public void starsAddAndRemoveFavoritesAndTheFavoritesScreenFollows() throws Exception {
        final HomeActivity home = TestApp.start();
        TestApp.select(home, R.id.favorites);
        assertEquals(0, TestApp.rowCount(home));

        // Stars 2327 from one article. The second article stars 9048 and stays open so its star
        // can be checked later.
        article(home, 2327).findViewById(R.id.favorites).performClick();
        final ArticleActivity article = article(home, 9048);
        article.findViewById(R.id.favorites).performClick();
        TestApp.idle();
        assertTrue(((ToggleButton) article.findViewById(R.id.favorites)).isChecked());
        assertEquals(2, TestApp.rowCount(home));
        // 9048, starred last, comes first.
        assertEquals("كِتَاب", TestApp.text(TestApp.row(home, 0), R.id.word));

        // the star of a swiped row
        final ToggleButton star = (ToggleButton) TestApp.row(home, 0).findViewById(R.id.favorites);
        assertTrue(star.isChecked());
        star.performClick();
        TestApp.idle();
        assertEquals(1, TestApp.rowCount(home));
        assertEquals("بَيْت", TestApp.text(TestApp.row(home, 0), R.id.word));
        // Unstarring a row in the favorites list removes that word and also unchecks the star of
        // the article still open for it.
        assertFalse(((ToggleButton) article.findViewById(R.id.favorites)).isChecked());
    }

    @Test
    public void trainingToggleEnrolsUpToTheFreeLimitThenAsksForTheFullVersion() throws Exception {
        final HomeActivity home = TestApp.start();
        TestApp.search(home, "море");
        final ToggleButton rowToggle = (ToggleButton) TestApp.row(home, 0).findViewById(R.id.training);
        // The row toggle enrols the found word, 30019, in the list of every training type at once.
        rowToggle.performClick();
        for (TrainingType type : TrainingType.values()) {
            assertEquals("30019", PreferencesHelper.getInstance().getTrainingAsArray(home, type)[0]);
        }
        for (int id : new int[]{30001, 30002, 30003, 30004}) {
            // These four fill the training list to the free limit of ten, which the check below
            // confirms.
            DatabaseHelper.getInstance(home).addTraining(id);
        }

        final ArticleActivity article = article(home, 30005);
        final ToggleButton toggle = (ToggleButton) article.findViewById(R.id.training);
        toggle.performClick();
        // The next word is refused: the dialog shows the full-version message, the toggle springs
        // back and the list stays at ten.
        assertEquals(article.getString(R.string.full_version_required), TestApp.dialogMessage());
        assertFalse(toggle.isChecked());
        assertEquals(10, PreferencesHelper.getInstance().getTrainingAsArray(home).length);

        // only the full version may remove a word
        TestApp.idle();
        final ToggleButton enrolled = (ToggleButton) TestApp.row(home, 0).findViewById(R.id.training);
        // Row 0 holds an enrolled word. Unchecking it also needs the full version, so the toggle
        // stays on.
        assertTrue(enrolled.isChecked());
        enrolled.performClick();
        TestApp.idle();
        assertEquals(home.getString(R.string.full_version_required), TestApp.dialogMessage());
        assertTrue(((ToggleButton) TestApp.row(home, 0).findViewById(R.id.training)).isChecked());
    }

    @Test
    public void aMissingArticleClosesItsScreen() throws Exception {
        final HomeActivity home = TestApp.start();
        // An id with no article closes its screen at once, but the id is still added to history.
        assertTrue(article(home, 1).isFinishing());
        assertArrayEquals(new String[]{"1"}, PreferencesHelper.getInstance().getHistory(home));
        assertNull(DatabaseHelper.getInstance(home).getArticle(1));
    }
}
