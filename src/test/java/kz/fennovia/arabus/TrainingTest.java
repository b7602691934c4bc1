/*
 * Robolectric tests of the training screens: the training list, the multiple-choice quiz, the
 * timed sprint, the letter constructor and the word editor. Each test starts the app through
 * TestApp, which enrols the five default words. A word on screen is matched back to its database
 * record by its text, and the training lists in preferences are then checked. In each training
 * shown, a wrong answer keeps the word in that training and a right answer removes it. The closing
 * dialog reports right answers out of five.
 */
package kz.fennovia.arabus;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;
import kz.fennovia.arabus.models.TrainingModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

    /**
     * Returns the first training record whose word or short meaning equals the shown text, or
     * null. A null here makes the caller's getId throw NullPointerException.
     */
    private static TrainingModel model(HomeActivity home, String text) {
        for (TrainingModel model : DatabaseHelper.getInstance(home).getTraining()) {
            if (model.getWord().equals(text) || model.getShortMeaning().equals(text)) {
                return model;
            }
        }
        return null;
    }

    private static boolean inTraining(HomeActivity home, TrainingType type, int id) {
        final String[] ids = PreferencesHelper.getInstance().getTrainingAsArray(home, type);
        // The array is null when a training has no words, as the column-toggle check below shows,
        // so null counts as not enrolled.
        return ids != null && Arrays.asList(ids).contains(String.valueOf(id));
    }

    private static void assertResult(String expected) {
        assertEquals(expected, TestApp.dialogMessage());
        // Dismisses the dialog and idles so the activity's dismiss handling runs before the caller
        // checks isFinishing.
        ShadowDialog.getLatestDialog().dismiss();
        TestApp.idle();
    }

    @Test
    public void trainingListCountsWordsAndNeedsFiveOfThem() throws Exception {
        final HomeActivity home = TestApp.start();
        // The sprint keeps four of its five words, so its row, at list position 2, reads 4 of 5
        // and no longer meets the five-word minimum.
        PreferencesHelper.getInstance().removeTraining(home, TrainingType.SPRINT, 9048);
        TestApp.select(home, R.id.training);
        final ListView listView = (ListView) home.findViewById(R.id.listView);
        // Laying out the list creates its child views; without this, getChildAt returns null.
        listView.layout(0, 0, 320, 480);
        assertEquals(5, listView.getCount());
        assertEquals(home.getString(R.string.format_available_words, 5, 5), TestApp.text(listView.getChildAt(0), R.id.subtitle));
        assertEquals(home.getString(R.string.format_available_words, 4, 5), TestApp.text(listView.getChildAt(2), R.id.subtitle));
        assertEquals(home.getString(R.string.editing_words), TestApp.text(listView.getChildAt(4), R.id.title));

        // A row short of five words shows an info dialog and starts nothing. The full row 1 starts
        // the quiz, and row 4 opens the editor.
        shadowOf(listView).performItemClick(2);
        assertEquals(home.getString(R.string.word_count_info), TestApp.dialogMessage());
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(listView).performItemClick(1);
        assertEquals(TrainingWordsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(listView).performItemClick(4);
        assertEquals(TrainingEditWordsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quizHasOneRightAnswerWhichLeavesTheTraining() throws Exception {
        final HomeActivity home = TestApp.start();
        TrainingWordsActivity.show(home, TrainingType.ARABIC_TO_RUSSIAN);
        // show() starts the quiz from home, and nextStarted takes that intent off home's queue.
        final TrainingWordsActivity quiz = (TrainingWordsActivity) TestApp.open(TestApp.nextStarted(home));
        final LinearLayout variants = (LinearLayout) quiz.findViewById(R.id.variantContainer);
        final Button next = (Button) quiz.findViewById(R.id.next);
        for (int round = 0; round < 5; round++) {
            final TrainingModel model = model(home, TestApp.text(quiz.getWindow().getDecorView(), R.id.word));
            Button right = null;
            // Each button is checked, and assertNull catches a second button with the right
            // meaning, so the quiz must offer exactly one.
            for (int i = 0; i < variants.getChildCount(); i++) {
                final Button button = (Button) variants.getChildAt(i);
                if (button.getText().toString().equals(model.getShortMeaning())) {
                    assertNull(right);
                    right = button;
                }
            }
            assertNotNull(right);
            assertEquals(View.GONE, next.getVisibility());
            // the first round is answered wrongly
            final Button pressed = round > 0 ? right : (Button) variants.getChildAt(right == variants.getChildAt(0) ? 1 : 0);
            pressed.performClick();
            // The right answer turns green whether it was pressed or not.
            assertEquals(R.drawable.rounded_light_green_bg, shadowOf(right.getBackground()).getCreatedFromResId());
            // Only the word answered wrongly in round 0 stays in this training. The reverse
            // training keeps every word, since the quiz does not touch it.
            assertEquals(round == 0, inTraining(home, TrainingType.ARABIC_TO_RUSSIAN, model.getId()));
            assertTrue(inTraining(home, TrainingType.RUSSIAN_TO_ARABIC, model.getId()));
            // The button reads finish on the fifth round and next on the others.
            assertEquals(quiz.getString(round == 4 ? R.string.finish : R.string.next), next.getText().toString());
            next.performClick();
        }
        // One wrong answer out of five rounds gives 4 right of 5.
        assertResult(quiz.getString(R.string.format_training_result, 4, 5));
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void sprintAnswersAgainstTheClockUntilTimeRunsOut() throws Exception {
        final HomeActivity home = TestApp.start();
        // a sprint left during its intro neither starts its round nor shows a result
        Robolectric.buildActivity(TrainingSprintActivity.class).setup().pause().stop().destroy();
        // 35 seconds passes both the 3-second intro and the 30-second round.
        TestApp.idleFor(35000);
        assertNull(ShadowDialog.getLatestDialog());

        TrainingSprintActivity.show(home);
        final TrainingSprintActivity sprint = (TrainingSprintActivity) TestApp.open(TestApp.nextStarted(home));
        assertEquals(View.GONE, sprint.findViewById(R.id.sprint).getVisibility());
        assertEquals("3", TestApp.text(sprint.getWindow().getDecorView(), R.id.introTimer));
        // 3.2 seconds passes the intro countdown, which starts at 3.
        TestApp.idleFor(3200);
        assertEquals(View.VISIBLE, sprint.findViewById(R.id.sprint).getVisibility());
        assertEquals("30", TestApp.text(sprint.getWindow().getDecorView(), R.id.timer));

        final TrainingModel model = model(home, TestApp.text(sprint.getWindow().getDecorView(), R.id.word));
        // The shown meaning may belong to another word, so the right button depends on whether it
        // matches.
        final boolean matches = model.getShortMeaning().equals(TestApp.text(sprint.getWindow().getDecorView(), R.id.meaning));
        sprint.findViewById(matches ? R.id.trueAnswer : R.id.wrongAnswer).performClick();
        assertEquals(sprint.getString(R.string.format_true_answer, 1), TestApp.text(sprint.getWindow().getDecorView(), R.id.trueAnswerCount));
        // A right sprint answer removes the word from the sprint.
        assertFalse(inTraining(home, TrainingType.SPRINT, model.getId()));

        // 31 seconds passes the 30-second clock.
        TestApp.idleFor(31000);
        assertEquals("0", TestApp.text(sprint.getWindow().getDecorView(), R.id.timer));
        // The total is five, the words enrolled, even though only one was answered.
        assertResult(sprint.getString(R.string.format_training_result, 1, 5));
        assertTrue(sprint.isFinishing());
    }

    @Test
    public void constructorSpellsTheWordFromItsShuffledLetters() throws Exception {
        final HomeActivity home = TestApp.start();
        TrainingConstructorActivity.show(home);
        final TrainingConstructorActivity constructor = (TrainingConstructorActivity) TestApp.open(TestApp.nextStarted(home));
        final ViewGroup letters = (ViewGroup) constructor.findViewById(R.id.letterButtonsContainer);
        for (int round = 0; round < 5; round++) {
            // The constructor shows the meaning and hides the word, so the record is found by its
            // short meaning.
            final TrainingModel model = model(home, TestApp.text(constructor.getWindow().getDecorView(), R.id.meaning));
            // the word without its marks, one button a letter
            final String word = model.getWord().replaceAll("[\\u064b-\\u0652]", "");
            assertEquals(word.length(), letters.getChildCount());
            assertEquals(View.INVISIBLE, constructor.findViewById(R.id.word).getVisibility());
            for (char letter : (round == 0 ? new StringBuilder(word).reverse().toString() : word).toCharArray()) {
                final ArrayList<View> found = new ArrayList<>();
                // Buttons whose text contains the letter are collected. The first unchecked one is
                // pressed, so a repeated letter uses a different button each time.
                letters.findViewsWithText(found, String.valueOf(letter), View.FIND_VIEWS_WITH_TEXT);
                for (View button : found) {
                    if (!((ToggleButton) button).isChecked()) {
                        button.performClick();
                        break;
                    }
                }
            }
            // The word appears once every letter button has been used.
            assertEquals(View.VISIBLE, constructor.findViewById(R.id.word).getVisibility());
            // the first word is spelled backwards, which is wrong unless it reads the same
            final boolean right = round > 0 || new StringBuilder(word).reverse().toString().equals(word);
            assertEquals(!right, inTraining(home, TrainingType.CONSTRUCTOR, model.getId()));
            constructor.findViewById(R.id.next).performClick();
        }
        // As in the quiz, one wrong round gives 4 of 5.
        assertResult(constructor.getString(R.string.format_training_result, 4, 5));
        assertTrue(constructor.isFinishing());
    }

    @Test
    public void editingScreenSwitchesTrainingsPerWordAndForAllAndDeletesInTheFullVersion() throws Exception {
        final HomeActivity home = TestApp.start();
        TrainingEditWordsActivity.show(home);
        final TrainingEditWordsActivity edit = (TrainingEditWordsActivity) TestApp.open(TestApp.nextStarted(home));
        assertEquals(5, TestApp.rowCount(edit));
        View row = TestApp.row(edit, 0);
        // The record is identified by the word in row 0's text.
        final int id = model(home, TestApp.text(row, R.id.word)).getId();

        // The row's sprint toggle takes this word out of the sprint alone.
        row.findViewById(R.id.sprint).findViewById(R.id.toggleButton).performClick();
        assertFalse(inTraining(home, TrainingType.SPRINT, id));
        // The row is fetched again because a toggle may rebind the list and give position 0 a new
        // view.
        row = TestApp.row(edit, 0);
        // The row's all toggle puts the word back into every training type.
        row.findViewById(R.id.all).findViewById(R.id.toggleButton).performClick();
        for (TrainingType type : TrainingType.values()) {
            assertTrue(inTraining(home, type, id));
        }

        // a column toggle switches a training for every word
        PreferencesHelper.getInstance().removeTraining(home, TrainingType.CONSTRUCTOR, id);
        // With one word removed, the column is mixed. The first click enrols all five words, and
        // the second clears the training, leaving a null array.
        edit.findViewById(R.id.constructor).performClick();
        assertEquals(5, PreferencesHelper.getInstance().getTrainingAsArray(home, TrainingType.CONSTRUCTOR).length);
        edit.findViewById(R.id.constructor).performClick();
        assertNull(PreferencesHelper.getInstance().getTrainingAsArray(home, TrainingType.CONSTRUCTOR));

        // swiped open, the row shows its delete button, and stays open when bound again
        row = TestApp.row(edit, 0);
        final View delete = row.findViewById(R.id.delete);
        // Dragging left by the delete button's width opens the row fully. The 0.5 tolerance allows
        // for float rounding.
        TestApp.touch(row, -delete.getWidth());
        assertEquals(-delete.getWidth(), row.findViewById(R.id.foreground).getTranslationX(), 0.5f);
        // The refresh broadcast rebinds the rows, and the binder helper restores the row's open
        // state by its id.
        LocalBroadcastManager.getInstance(edit).sendBroadcast(new Intent(Constants.ACTION_REFRESH));
        TestApp.idle();
        assertEquals(-delete.getWidth(), TestApp.row(edit, 0).findViewById(R.id.foreground).getTranslationX(), 0.5f);

        delete.performClick();
        // In the free version a delete shows a dialog and keeps all five rows. After the full
        // version is set, the same button removes one row.
        assertEquals(edit.getString(R.string.full_version_required), TestApp.dialogMessage());
        assertEquals(5, TestApp.rowCount(edit));
        PreferencesHelper.getInstance().setFullVersion(home, true);
        delete.performClick();
        assertEquals(4, TestApp.rowCount(edit));

        // A tap with no movement on a row's foreground opens the word's article.
        TestApp.touch(TestApp.row(edit, 0).findViewById(R.id.foreground), 0);
        assertEquals(ArticleActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }
}
