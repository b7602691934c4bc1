/*
 * Runs a letter-assembly drill over the words queued for the constructor training. setup loads and
 * shuffles the words, then displayVariant shows one word's short meaning and its letters as
 * shuffled toggle buttons. Each checked button appends its letter to the entered text. Once every
 * button is checked, the text is compared with the expected word kept in the word view's tag, the
 * background is coloured and the word is revealed. nextOnClick advances the shared index
 * mVariantIndex and, after the last word, shows the result dialog with mTrueAnswerCount; each
 * correctly assembled word is removed from the constructor list in preferences.
 */
package kz.fennovia.arabus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.ExceptionHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;
import kz.fennovia.arabus.helpers.UtilitiesHelper;
import kz.fennovia.arabus.models.TrainingModel;

import org.apmem.tools.layouts.FlowLayout;

public class TrainingConstructorActivity extends AppCompatActivity {

    private View mBackground;
    private TextView mWord;
    private TextView mMeaning;
    private TextView mEnterWord;
    private FlowLayout mLetterButtonsContainer;
    private Button mNext;

    /**
     * Shuffled words for this session. mVariantIndex points at the word on screen and
     * mTrueAnswerCount counts correct assemblies; onCreate resets both to zero.
     */
    private List<TrainingModel> mTraining;
    private TrainingModel mTrainingModel;
    private int mVariantIndex;
    private int mTrueAnswerCount;

    /**
     * Shared by every letter button. The container is hidden as soon as an answer is complete, and
     * hidden buttons can't be clicked, so each word is judged once.
     */
    private View.OnClickListener mLetterOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ToggleButton button = (ToggleButton) v;
                if (button.isChecked()) {
                    mEnterWord.append(button.getTextOn());
                    // Each button adds exactly one char, so the entered length reaches the child
                    // count only when all buttons are checked; for a four-letter word the answer
                    // is judged on the fourth checked button.
                    if (mEnterWord.getText().length() == mLetterButtonsContainer.getChildCount()) {
                        int colorId;
                        // The tag holds the filtered word set in displayVariant, not the displayed
                        // text, so the answer is compared against exactly the letters that were
                        // offered as buttons.
                        if (mEnterWord.getText().toString().equals(mWord.getTag())) {
                            colorId = R.color.colorPrimary;
                            mTrueAnswerCount++;
                            // Removing the id takes the word out of later constructor sessions;
                            // mTrainingModel is null only before the first word is shown.
                            if (mTrainingModel != null)
                                PreferencesHelper.getInstance().removeTraining(TrainingConstructorActivity.this,
                                        TrainingType.CONSTRUCTOR, mTrainingModel.getId());
                        } else colorId = R.color.red;

                        Animation animation = AnimationUtils.
                                loadAnimation(TrainingConstructorActivity.this, R.anim.constructor_blink);
                        mBackground.startAnimation(animation);

                        mBackground.setBackgroundColor(ContextCompat.getColor(TrainingConstructorActivity.this, colorId));
                        // The word stays INVISIBLE while it is being assembled and is shown only
                        // once an answer is complete.
                        mWord.setVisibility(View.VISIBLE);
                        mLetterButtonsContainer.setVisibility(View.GONE);
                        mNext.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Unchecking removes the first occurrence of that letter from the entered
                    // text. With a repeated letter, the earlier copy is removed whichever of its
                    // buttons was unchecked.
                    String enterWord = mEnterWord.getText().toString();
                    if (!TextUtils.isEmpty(enterWord))
                        mEnterWord.setText(enterWord.replaceFirst(button.getTextOff().toString(), ""));
                }
            } catch (Exception e) {
                ExceptionHelper.getInstance().displayException(TrainingConstructorActivity.this, e);
            }
        }
    };

    /**
     * Returns false when there are no constructor words, and onCreate then finishes the activity
     * before any view is looked up.
     */
    private boolean setup()
    {
        boolean result;
        mTraining = DatabaseHelper.getInstance(this).getTrainingByType(TrainingType.CONSTRUCTOR);
        if (mTraining == null || mTraining.isEmpty()) result = false;
        else {
            result = true;
            Collections.shuffle(mTraining);
        }
        return result;
    }

    private void setupUIs() {
        mBackground = findViewById(R.id.background);
        mWord = findViewById(R.id.word);
        mWord.setTypeface(UtilitiesHelper.getInstance().getArabicTypeFace(this));
        mMeaning = findViewById(R.id.meaning);
        mMeaning.setTypeface(UtilitiesHelper.getInstance().getArabicTypeFace(this));
        mEnterWord = findViewById(R.id.enterWord);
        mEnterWord.setTypeface(UtilitiesHelper.getInstance().getArabicTypeFace(this));
        mLetterButtonsContainer = findViewById(R.id.letterButtonsContainer);
        mNext = findViewById(R.id.next);
        // With one word the first is also the last, so the button reads "finish" from the start.
        if (mTraining.size() == 1)
            mNext.setText(getString(R.string.finish));
    }

    public static void show(@NonNull Context context) {
        context.startActivity(new Intent(context, TrainingConstructorActivity.class));
    }

    /**
     * Bound to the Next button, and the index is incremented first. With three words it becomes 1,
     * then 2, which equals size - 1 and relabels the button as finish. At 3 no word is displayed;
     * the finish dialog shows the correct count out of 3.
     */
    public void nextOnClick(View view) {
        try {
            mVariantIndex++;
            int trainingCount = mTraining.size();
            if (mVariantIndex < trainingCount) {
                if (mVariantIndex == trainingCount - 1)
                    mNext.setText(getString(R.string.finish));
                displayVariant();
            } else UtilitiesHelper.getInstance().displayTrainingFinishDialog(this, mTrueAnswerCount, trainingCount);
        } catch (Exception e) {
            ExceptionHelper.getInstance().displayException(this, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_constructor);
        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Counters start at zero on every creation. setup must run before setupUIs, because
        // setupUIs reads the word list size.
        mVariantIndex = mTrueAnswerCount = 0;
        mTrainingModel = null;
        if (!setup()) this.finish();
        else {
            setupUIs();
            displayVariant();
        }
    }

    @Override
    public void onDestroy() {
        // Sends a local broadcast so listeners reload training data, since correct answers may
        // have removed words from the constructor list.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.ACTION_REFRESH_TRAINING));
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    this.finish();
                    return true;
                default:
                    break;
            }
        } catch (Exception e) {
            ExceptionHelper.getInstance().displayException(this, e);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the screen for the word at mVariantIndex: clears the colour, entered text and old
     * buttons, hides Next and the word, then rebuilds the letter buttons.
     */
    private void displayVariant() {
        mBackground.setBackgroundColor(Color.TRANSPARENT);

        mLetterButtonsContainer.removeAllViews();
        mLetterButtonsContainer.setVisibility(View.VISIBLE);
        mWord.setVisibility(View.INVISIBLE);
        mNext.setVisibility(View.GONE);
        mEnterWord.setText(null);

        mTrainingModel = mTraining.get(mVariantIndex);
        mWord.setText(mTrainingModel.getWord());
        mMeaning.setText(mTrainingModel.getShortMeaning());

        // The helper receives the full Arabic letter constant and the word. Its result, not the
        // raw word, becomes both the expected answer and the source of the buttons.
        String word = DatabaseHelper.getInstance(this).deleteNotAvailableLetters(Constants.ALL_ARABIC_LETTERS,
                mTrainingModel.getWord());
        // An empty result adds no buttons.
        if (!TextUtils.isEmpty(word)) {
            mWord.setTag(word);
            char[] letters = word.toCharArray();
            List<Character> shuffledLetters = new ArrayList<>();
            for (char letter : letters) shuffledLetters.add(letter);
            Collections.shuffle(shuffledLetters);
            mLetterButtonsContainer.removeAllViews();
            for (Character letter : shuffledLetters) {
                View view = LayoutInflater.from(this).inflate(R.layout.training_constructor_letter_button, null, false);
                ToggleButton button = view.findViewById(R.id.button);
                button.setTextOn(letter.toString());
                button.setTypeface(UtilitiesHelper.getInstance().getArabicTypeFace(this));
                // Using the same text for both states keeps the letter visible whether the button
                // is checked or not, and lets the listener read it back through either getter.
                button.setTextOff(button.getTextOn());
                button.setChecked(false);
                button.setOnClickListener(mLetterOnClickListener);
                mLetterButtonsContainer.addView(view);
            }
        }
    }
}
