/*
 * Runs a multiple-choice vocabulary quiz in one direction, Arabic to Russian or the reverse, over
 * the word ids queued for training in preferences. onCreate reads the direction from the intent,
 * then setup loads every trainable model from the database and the queued ids, shuffles both, and
 * finishes the activity if either list is empty. setupButtons binds the views, and displayVariant
 * shows the queued entry at mVariantIndex, placing the correct answer on one random button and
 * distractors on the rest. A button click grades the answer, and nextOnClick advances until it
 * shows the finish dialog. onDestroy broadcasts a refresh so other screens can reload the queue.
 */
package kz.fennovia.arabus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.ExceptionHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;
import kz.fennovia.arabus.helpers.UtilitiesHelper;
import kz.fennovia.arabus.models.TrainingModel;

public class TrainingWordsActivity extends AppCompatActivity {
    /**
     * Key for the direction, stored as TrainingType.toString(); show writes it and onCreate
     * compares against it.
     */
    private static final String EXTRA_TYPE = "type";

    /**
     * Holds the answer buttons; its tag is the button carrying the correct answer, or null while
     * no question is laid out.
     */
    private LinearLayout mVariantContainer;
    private Button mNext;

    private TextView mWord;

    private TrainingType mTrainingType;

    /**
     * Every training model from the database, shuffled; used both to look up the current question
     * by id and as the pool for distractors.
     */
    private List<TrainingModel> mAvailableTraining;
    /**
     * Queued ids as strings, shuffled in setup; mVariantIndex walks this list in order.
     */
    private List<String> mTraining;

    /**
     * Correct first clicks so far, reported by the finish dialog.
     */
    private int mTrueAnswerCount;
    private int mVariantIndex;
    private TrainingModel mTrainingModel;

    private void displayVariant() {
        // With the tag cleared, clicks are ignored until a correct button is assigned below.
        mVariantContainer.setTag(null);
        mNext.setVisibility(View.GONE);

        // If no model in the pool has this id, nothing else on screen is updated.
        mTrainingModel = getTrainingModelById(Integer.parseInt(mTraining.get(mVariantIndex)));

        if (mTrainingModel != null) {
            // Seeded with the correct answer's id so no distractor repeats it.
            final List<Integer> previousValueIds = new ArrayList<>();
            previousValueIds.add(mTrainingModel.getId());

            mWord.setText(getWord(mTrainingModel));

            final int childCount = mVariantContainer.getChildCount();
            // Chooses the button for the correct answer; with four buttons nextInt(4) yields 0 to
            // 3. The container needs at least one child or nextInt throws.
            int randomIndex = new Random().nextInt(childCount);

            for (int index = 0; index < childCount; index++) {
                final Button button = (Button) mVariantContainer.getChildAt(index);

                button.setBackgroundResource(R.drawable.rounded_light_gray_bg);
                button.setEnabled(true);
                // Cleared first so a button that gets no distinct distractor stays blank.
                button.setText(null);
                button.setTextColor(ContextCompat.getColorStateList(this,
                        mTrainingType == TrainingType.RUSSIAN_TO_ARABIC
                                ? R.color.red_to_disable : R.color.black_to_disable));
                button.setTypeface(UtilitiesHelper.getInstance().getArabicTypeFace(this));

                if (mTrainingType == TrainingType.RUSSIAN_TO_ARABIC) {
                    // Only in this direction do the buttons show Arabic words, so they get a
                    // larger size.
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
                }

                TrainingModel trainingModel;

                if (index == randomIndex) {
                    trainingModel = mTrainingModel;
                    mVariantContainer.setTag(button);
                } else {
                    trainingModel = getRandomTraining(previousValueIds);
                }

                if (trainingModel != null) {
                    // Recording each shown id keeps later distractors distinct from earlier ones.
                    previousValueIds.add(trainingModel.getId());

                    button.setText(getMeaning(trainingModel));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // A null tag means no current question, so the click does nothing.
                                if (mVariantContainer.getTag() != null) {
                                    ((View) mVariantContainer.getTag())
                                            .setBackgroundResource(R.drawable.rounded_light_green_bg);

                                    // The correct button always turns green, so a wrong pick shows
                                    // the pink choice next to the green right answer.
                                    if (view.equals(mVariantContainer.getTag())) {
                                        mTrueAnswerCount++;

                                        if (mTrainingModel != null) {
                                            // Only a correct answer removes the id from the queue,
                                            // so missed words remain for a later session.
                                            PreferencesHelper.getInstance().removeTraining(
                                                    TrainingWordsActivity.this, mTrainingType,
                                                    mTrainingModel.getId());
                                        }
                                    } else {
                                        view.setBackgroundResource(R.drawable.rounded_light_pink_bg);
                                    }

                                    mNext.setVisibility(View.VISIBLE);

                                    // Disabling every button means only the first click on a
                                    // question is graded.
                                    for (int index = 0; index < childCount; index++) {
                                        mVariantContainer.getChildAt(index).setEnabled(false);
                                    }
                                }
                            } catch (Exception exception) {
                                ExceptionHelper.getInstance()
                                        .displayException(TrainingWordsActivity.this, exception);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Answer text: the short meaning for Arabic to Russian, the Arabic word otherwise; getWord is
     * its mirror for the question.
     */
    private String getMeaning(@NonNull TrainingModel trainingModel) {
        String meaning;

        if (mTrainingType == TrainingType.ARABIC_TO_RUSSIAN) {
            meaning = trainingModel.getShortMeaning();
        } else {
            meaning = trainingModel.getWord();
        }

        return meaning;
    }

    @Nullable
    private TrainingModel getRandomTraining(@NonNull List<Integer> previousIds) {
        TrainingModel trainingModel;
        final Random random = new Random();
        final int size = mAvailableTraining.size();

        for (int index = 0; index < 3; index++) {
            trainingModel = mAvailableTraining.get(random.nextInt(size));

            if (!previousIds.contains(trainingModel.getId())) {
                return trainingModel;
            }
        }

        int randomIndex = random.nextInt(size);

        for (int index = 0; index < size; index++) {
            trainingModel = mAvailableTraining.get(randomIndex);

            if (!previousIds.contains(trainingModel.getId())) {
                return trainingModel;
            }

            randomIndex++;

            if (randomIndex >= size) {
                randomIndex = 0;
            }
        }

        return null;
    }

    @Nullable
    private TrainingModel getTrainingModelById(int id) {
        TrainingModel result = null;

        for (TrainingModel trainingModel : mAvailableTraining) {
            if (trainingModel.getId() == id) {
                result = trainingModel;
                break;
            }
        }

        return result;
    }

    private String getWord(@NonNull TrainingModel trainingModel) {
        String word;

        if (mTrainingType == TrainingType.ARABIC_TO_RUSSIAN) {
            word = trainingModel.getWord();
        } else {
            word = trainingModel.getShortMeaning();
        }

        return word;
    }

    /**
     * Shuffling both lists varies the question order and the distractor draws between runs.
     * finish() on empty data is detected by onCreate through isFinishing.
     */
    private void setup() {
        TrainingModel[] availableTraining = DatabaseHelper.getInstance(this).getTraining();

        if (availableTraining != null && availableTraining.length > 0) {
            mAvailableTraining = new ArrayList<>(Arrays.asList(availableTraining));

            String[] training = PreferencesHelper.getInstance().getTrainingAsArray(this,
                    mTrainingType);

            if (training != null && training.length > 0) {
                mTraining = new ArrayList<>(Arrays.asList(training));

                Collections.shuffle(mAvailableTraining);
                Collections.shuffle(mTraining);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void setupButtons() {
        mWord = findViewById(R.id.word);
        mWord.setTextColor(ContextCompat.getColor(this,
                mTrainingType == TrainingType.ARABIC_TO_RUSSIAN ? R.color.red : R.color.black_gray));
        mWord.setTypeface(UtilitiesHelper.getInstance().getArabicTypeFace(this));

        mVariantContainer = findViewById(R.id.variantContainer);

        mNext = findViewById(R.id.next);
        // With one word the first is also the last, so the button reads "finish" from the start.
        if (mTraining.size() == 1) {
            mNext.setText(getString(R.string.finish));
        }

        final TextView subTitle = findViewById(R.id.subTitle);
        subTitle.setTypeface(UtilitiesHelper.getInstance().getHelveticaNeueThin(this));
    }

    /**
     * Passes the direction as its toString so onCreate can match it.
     */
    public static void show(@NonNull Context context, @NonNull TrainingType trainingType) {
        final Intent intent = new Intent(context, TrainingWordsActivity.class);
        intent.putExtra(EXTRA_TYPE, trainingType.toString());

        context.startActivity(intent);
    }

    /**
     * Click handler for Next. With three queued ids, indexes 0, 1 and 2 are shown and the label
     * switches to finish at 2; the click after that pushes the index to 3 and opens the dialog
     * with mTrueAnswerCount out of 3.
     */
    public void nextOnClick(View view) {
        try {
            mVariantIndex++;
            final int size = mTraining.size();

            if (mVariantIndex < size) {
                if (mVariantIndex == size - 1) {
                    mNext.setText(getString(R.string.finish));
                }

                displayVariant();
            } else {
                UtilitiesHelper.getInstance().displayTrainingFinishDialog(this, mTrueAnswerCount,
                        size);
            }
        } catch (Exception exception) {
            ExceptionHelper.getInstance().displayException(this, exception);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_words);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Any other extra value, including a missing one, selects RUSSIAN_TO_ARABIC.
        mTrainingType = TrainingType.ARABIC_TO_RUSSIAN.toString()
                .equals(getIntent().getStringExtra(EXTRA_TYPE))
                ? TrainingType.ARABIC_TO_RUSSIAN : TrainingType.RUSSIAN_TO_ARABIC;

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(mTrainingType == TrainingType.ARABIC_TO_RUSSIAN
                    ? R.string.arabic_russian : R.string.russian_arabic));
        }

        mVariantIndex = 0;
        mTrueAnswerCount = 0;

        mTrainingModel = null;

        setup();

        // Nothing to train on: setup() has already finished the activity
        if (isFinishing()) {
            return;
        }

        setupButtons();

        displayVariant();
    }

    @Override
    public void onDestroy() {
        // Sent on every destroy, including an early finish from setup, so receivers of
        // ACTION_REFRESH_TRAINING reload whatever this session removed from the queue.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.ACTION_REFRESH_TRAINING));

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // The Up arrow simply closes this activity.
                case android.R.id.home:
                    finish();

                    return true;
            }
        } catch (Exception exception) {
            ExceptionHelper.getInstance().displayException(this, exception);
        }

        return super.onOptionsItemSelected(item);
    }
}
