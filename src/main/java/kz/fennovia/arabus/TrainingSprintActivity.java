/*
 * Runs a timed true-or-false quiz over the words stored for SPRINT training. Each round shows a
 * word together with either its own short meaning or one picked at random from all training words,
 * and the user says whether they match. onCreate loads the data through setup and closes at once
 * if there is nothing to ask; otherwise an intro countdown of about three seconds runs first, then
 * setupTimer starts a 30-second countdown and shows the first word. Each answer updates the score,
 * drops correctly answered words from the SPRINT preference set, blinks the background and shows
 * the next word when the blink ends. Running out of words or time shows the result dialog.
 */
package kz.fennovia.arabus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.ExceptionHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;
import kz.fennovia.arabus.helpers.UtilitiesHelper;
import kz.fennovia.arabus.models.TrainingModel;

public class TrainingSprintActivity
        extends AppCompatActivity {
    /**
     * Pool of distractor meanings. The random pick can land on the shown word itself, and since
     * matching compares text, such a round really is a match.
     */
    private TrainingModel[] mAvailableTraining;
    private View mBackground;
    private CountDownTimer mCountDownTimer;
    private CountDownTimer mIntroTimer;
    private TextView mMeaning;
    private final Random mRandom = new Random();
    private TrainingModel mTrainingModel;
    /**
     * Shuffled SPRINT words, walked in order by mVariantIndex.
     */
    private List<TrainingModel> mTraining;
    private TextView mTrueAnswer;
    private int mTrueAnswerCount;

    private View mTrueAnswerButton;

    private View mWrongAnswerButton;
    private TextView mWord;

    /**
     * Index of the word to show next. checkAnswer increments it, and displayVariant reads it when
     * the blink animation ends.
     */
    private int mVariantIndex;

    /**
     * Example: the word is tagged "book". If "book" is shown and the user presses true, true ==
     * true is correct. If "pen" is shown and the user presses wrong, false == false is also
     * correct.
     */
    private void checkAnswer(boolean trueAnswer) {
        // The answer is right when the user's verdict matches whether the shown meaning is the word's own
        boolean answer = trueAnswer == mMeaning.getText()
                                               .equals(mWord.getTag());

        int colorId;

        if (answer) {
            colorId = R.color.colorPrimary;
            setTrueAnswerCount(mTrueAnswerCount + 1);
            // Only correctly answered words leave the SPRINT set; missed words stay for later
            // sessions. mTrainingModel is null only before the first word is shown.
            if (mTrainingModel != null) {
                PreferencesHelper.getInstance()
                                 .removeTraining(this, TrainingType.SPRINT, mTrainingModel.getId());
            }
        } else {
            colorId = R.color.red;
        }

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.sprint_blink);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                try {
                    // Buttons stay disabled during the blink, so a second tap cannot score the
                    // same word twice or skip a word.
                    setEnabledButtons(false);
                } catch (Exception ex) {
                    ExceptionHelper.getInstance()
                                   .displayException(TrainingSprintActivity.this, ex);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    displayVariant();
                    setEnabledButtons(true);
                } catch (Exception ex) {
                    ExceptionHelper.getInstance()
                                   .displayException(TrainingSprintActivity.this, ex);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mBackground.startAnimation(animation);
        // The flash colour is cleared back to transparent by displayVariant at the start of the
        // next round.
        mBackground.setBackgroundColor(ContextCompat.getColor(this, colorId));

        // Incremented synchronously, before onAnimationEnd runs displayVariant, so the next word
        // is the one shown.
        mVariantIndex++;
    }

    /**
     * Stores the correct meaning in the word's tag for checkAnswer. There is a 50% chance the
     * displayed meaning is the word's own, and otherwise it is a random pool entry.
     */
    private void displayVariant() {
        mBackground.setBackgroundColor(Color.TRANSPARENT);

        // With 5 words, the fifth answer raises the index to 5 and the quiz ends here instead of
        // indexing past the list.
        if (mVariantIndex >= mTraining.size()) {
            finishTraining();
        } else {
            mTrainingModel = mTraining.get(mVariantIndex);
            mWord.setText(mTrainingModel.getWord());
            mWord.setTag(mTrainingModel.getShortMeaning());
            if (mRandom.nextInt(2) == 0) {
                mMeaning.setText(mTrainingModel.getShortMeaning());
            } else {
                int randomIndex = mRandom.nextInt(mAvailableTraining.length);
                mMeaning.setText(mAvailableTraining[randomIndex].getShortMeaning());
            }
        }
    }

    /**
     * Cancels the countdown so its onFinish cannot later show a second result dialog after the
     * words ran out.
     */
    private void finishTraining() {
        mCountDownTimer.cancel();
        UtilitiesHelper.getInstance()
                       .displayTrainingFinishDialog(this, mTrueAnswerCount, mTraining.size());
    }

    private void setEnabledButtons(boolean enabled) {
        mTrueAnswerButton.setEnabled(enabled);
        mWrongAnswerButton.setEnabled(enabled);
    }

    private void setTrueAnswerCount(int trueAnswerCount) {
        mTrueAnswerCount = trueAnswerCount;
        mTrueAnswer.setText(String.format(getString(R.string.format_true_answer), mTrueAnswerCount));
    }

    /**
     * Returns false when the whole training pool or the SPRINT list is null or empty. Shuffling
     * the returned list changes the question order on every run.
     */
    private boolean setup() {
        boolean result = false;

        mAvailableTraining = DatabaseHelper.getInstance(this)
                                           .getTraining();
        if (mAvailableTraining != null && mAvailableTraining.length != 0) {
            mTraining = DatabaseHelper.getInstance(this)
                                      .getTrainingByType(TrainingType.SPRINT);

            if (mTraining != null && !mTraining.isEmpty()) {
                Collections.shuffle(mTraining);
                result = true;
            }
        }

        return result;
    }

    private void setupIntroTimer() {
        final TextView timer = findViewById(R.id.introTimer);
        // The extra 100 ms makes the first tick, which fires at start, read 3 rather than 2,
        // giving ticks of 3, 2 and 1 before onFinish.
        mIntroTimer = new CountDownTimer(3100, 1000) {
            @Override
            public void onFinish() {
                timer.setVisibility(View.GONE);
                // The quiz views and the 30-second countdown start only after the intro ends.
                setupTimer();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    int seconds = (int) (millisUntilFinished / 1000);
                    timer.setText(String.valueOf(seconds));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Looks up the word and meaning views here, so mWord and mMeaning stay null until the intro
     * has finished.
     */
    private void setupTimer() {
        mWord = findViewById(R.id.word);
        mWord.setTypeface(UtilitiesHelper.getInstance()
                                         .getArabicTypeFace(this));
        mMeaning = findViewById(R.id.meaning);
        mMeaning.setTypeface(UtilitiesHelper.getInstance()
                                            .getArabicTypeFace(this));

        setTrueAnswerCount(0);

        final TextView timer = findViewById(R.id.timer);
        // As with the intro, the extra 100 ms makes the first tick show 30.
        mCountDownTimer = new CountDownTimer(30100, 1000) {
            @Override
            public void onFinish() {
                try {
                    timer.setText("0");
                    finishTraining();
                } catch (Exception ex) {
                    ExceptionHelper.getInstance()
                                   .displayException(TrainingSprintActivity.this, ex);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    int seconds = (int) (millisUntilFinished / 1000);

                    // The timer text turns red for the last ten seconds. It is never reset because
                    // the countdown runs only once per screen.
                    if (seconds <= 10) {
                        timer.setTextColor(
                                ContextCompat.getColor(TrainingSprintActivity.this, R.color.red));
                    }

                    timer.setText(String.valueOf(seconds));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        View sprint = findViewById(R.id.sprint);
        sprint.setVisibility(View.VISIBLE);

        displayVariant();
    }

    public static void show(@NonNull Context context) {
        Intent intent = new Intent(context, TrainingSprintActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_sprint);
        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Starts each screen instance from the first shuffled word with no current word.
        mVariantIndex = 0;
        mTrainingModel = null;

        // Closes immediately when there are no words to quiz, before any views are bound or timers
        // started.
        if (!setup()) {
            finish();
        } else {
            mBackground = findViewById(R.id.background);
            mTrueAnswer = findViewById(R.id.trueAnswerCount);
            mTrueAnswerButton = findViewById(R.id.trueAnswer);
            mWrongAnswerButton = findViewById(R.id.wrongAnswer);
            setTrueAnswerCount(0);
            setupIntroTimer();
        }
    }

    /**
     * Stops both timers, so a screen that is left starts no round and shows no result. Tells the
     * training list to recount, since correct answers removed words from the SPRINT set.
     */
    @Override
    public void onDestroy() {
        // Null checks are needed because the intro timer exists only when setup succeeded, and the
        // main timer only once the intro has finished.
        if (mIntroTimer != null) {
            mIntroTimer.cancel();
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        LocalBroadcastManager.getInstance(this)
                             .sendBroadcast(new Intent(Constants.ACTION_REFRESH_TRAINING));
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home: {
                    finish();
                    return true;
                }

                default:
                    break;
            }
        } catch (Exception ex) {
            ExceptionHelper.getInstance()
                           .displayException(this, ex);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A true press means the user claims the shown meaning belongs to the word; wrongAnswerOnClick
     * claims the opposite.
     */
    public void trueAnswerOnClick(View view) {
        try {
            checkAnswer(true);
        } catch (Exception ex) {
            ExceptionHelper.getInstance()
                           .displayException(this, ex);
        }
    }

    public void wrongAnswerOnClick(View view) {
        try {
            checkAnswer(false);
        } catch (Exception ex) {
            ExceptionHelper.getInstance()
                           .displayException(this, ex);
        }
    }
}
