/*
 * Lists every training word with switches that queue it for each training type, and lets the user
 * delete a word or open its article. Row switches and the four header switches write to the
 * per-type training lists through PreferencesHelper. After each write the adapter reloads its
 * array from the database, so the switches show the stored state. The shared flag mIsRefresh
 * suppresses these reloads while an "all" switch flips four switches in a row, and a single reload
 * follows. Swipe-open rows are tracked by a ViewBinderHelper keyed by word id and kept across
 * instance state saves, and a local ACTION_REFRESH broadcast also triggers a reload.
 */
package kz.fennovia.arabus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.util.ArrayList;
import java.util.List;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.ExceptionHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;
import kz.fennovia.arabus.helpers.UtilitiesHelper;
import kz.fennovia.arabus.models.TrainingModel;

public class TrainingEditWordsActivity extends AppCompatActivity {

    /**
     * While false, switch listeners write preferences but skip reloading the adapter. Only the
     * "all" handlers clear it, and they restore it in a finally block so an exception can't leave
     * reloads turned off.
     */
    private boolean mIsRefresh;
    private TrainingWordAdapter mAdapter;

    /**
     * Binds the word array from the database into swipeable rows. As an inner class its listeners
     * reach the activity's context and mIsRefresh.
     */
    private final class TrainingWordAdapter extends RecyclerView.Adapter<TrainingWordAdapter.ViewHolder> {

        private ViewBinderHelper mViewBinderHelper;
        /**
         * Null until the first refresh; getItemCount treats null as zero rows.
         */
        private TrainingModel[] mDataSet;

        /**
         * Each type switch sits inside an included layout, so its toggle is found by the shared id
         * toggleButton under that container.
         */
        final class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mWord;
            private TextView mShortMeaning;
            private ToggleButton mArabicToRussian;
            private ToggleButton mRussianToArabic;
            private ToggleButton mSprint;
            private ToggleButton mConstructor;
            private ToggleButton mAll;
            private View mDelete;
            private View mForeground;

            private ViewHolder(View view) {
                super(view);
                mWord = view.findViewById(R.id.word);
                mShortMeaning = view.findViewById(R.id.shortMeaning);

                View checkbox = view.findViewById(R.id.arabicToRussian);
                mArabicToRussian = checkbox.findViewById(R.id.toggleButton);

                checkbox = view.findViewById(R.id.russianToArabic);
                mRussianToArabic = checkbox.findViewById(R.id.toggleButton);

                checkbox = view.findViewById(R.id.sprint);
                mSprint = checkbox.findViewById(R.id.toggleButton);

                checkbox = view.findViewById(R.id.constructor);
                mConstructor = checkbox.findViewById(R.id.toggleButton);

                checkbox = view.findViewById(R.id.all);
                mAll = checkbox.findViewById(R.id.toggleButton);

                mDelete = view.findViewById(R.id.delete);
                mForeground = view.findViewById(R.id.foreground);
            }
        }

        /**
         * Reloads the whole array from the database and redraws every row. Passing true also
         * replaces the swipe helper, forgetting which rows were open. Only the first load from
         * setupRecyclerView does that; edits pass false.
         */
        private void refresh(boolean mustReset) {
            if (mustReset) mViewBinderHelper = new ViewBinderHelper();
            mDataSet = DatabaseHelper.getInstance(TrainingEditWordsActivity.this).getTraining();
            notifyDataSetChanged();
        }

        private TrainingWordAdapter() {
            super();
            mViewBinderHelper = new ViewBinderHelper();
            mDataSet = null;
        }

        @Override
        public int getItemCount() {
            return mDataSet != null ? mDataSet.length : 0;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            final TrainingModel model = mDataSet[position];
            viewHolder.mWord.setText(model.getWord());
            viewHolder.mWord.setTypeface(UtilitiesHelper.getInstance().getArabicTypeFace(TrainingEditWordsActivity.this));
            viewHolder.mShortMeaning.setText(model.getShortMeaning());
            viewHolder.mShortMeaning.setTypeface(UtilitiesHelper.getInstance().getArabicTypeFace(TrainingEditWordsActivity.this));

            // One listener serves all four type switches of this row. The tag set during binding
            // tells it which training type to add the word to or remove it from.
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        if (isChecked) {
                            PreferencesHelper.getInstance().addTraining(TrainingEditWordsActivity.this,
                                    (TrainingType) buttonView.getTag(), model.getId());
                        } else PreferencesHelper.getInstance().removeTraining(TrainingEditWordsActivity.this,
                                (TrainingType) buttonView.getTag(), model.getId());
                        if (mIsRefresh) refresh(false);
                    } catch (Exception e) {
                        ExceptionHelper.getInstance().displayException(TrainingEditWordsActivity.this, e);
                    }
                }
            };

            // The listener is detached before setChecked so that showing the stored state does not
            // write it back to preferences. It also keeps a recycled view from firing a listener
            // bound to its previous word.
            viewHolder.mArabicToRussian.setOnCheckedChangeListener(null);
            viewHolder.mArabicToRussian.setTag(TrainingType.ARABIC_TO_RUSSIAN);
            viewHolder.mArabicToRussian.setChecked(model.isArabicToRussian());
            viewHolder.mArabicToRussian.setOnCheckedChangeListener(listener);

            viewHolder.mRussianToArabic.setOnCheckedChangeListener(null);
            viewHolder.mRussianToArabic.setTag(TrainingType.RUSSIAN_TO_ARABIC);
            viewHolder.mRussianToArabic.setChecked(model.isRussianToArabic());
            viewHolder.mRussianToArabic.setOnCheckedChangeListener(listener);

            viewHolder.mSprint.setOnCheckedChangeListener(null);
            viewHolder.mSprint.setTag(TrainingType.SPRINT);
            viewHolder.mSprint.setChecked(model.isSprint());
            viewHolder.mSprint.setOnCheckedChangeListener(listener);

            viewHolder.mConstructor.setOnCheckedChangeListener(null);
            viewHolder.mConstructor.setTag(TrainingType.CONSTRUCTOR);
            viewHolder.mConstructor.setChecked(model.isConstructor());
            viewHolder.mConstructor.setOnCheckedChangeListener(listener);

            // The row's all switch has no change listener. Each bind checks it only when all four
            // types are on.
            viewHolder.mAll.setChecked(model.isArabicToRussian() && model.isRussianToArabic()
                    && model.isSprint() && model.isConstructor());

            // Handled as a click, so it runs only on a user tap and not on the setChecked above.
            // Each of the four setChecked calls that changes a state fires the row listener, which
            // writes the preference but skips reloading; one reload follows.
            viewHolder.mAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mIsRefresh = false;
                        try {
                            boolean isChecked = viewHolder.mAll.isChecked();
                            viewHolder.mArabicToRussian.setChecked(isChecked);
                            viewHolder.mRussianToArabic.setChecked(isChecked);
                            viewHolder.mSprint.setChecked(isChecked);
                            viewHolder.mConstructor.setChecked(isChecked);
                        } finally {
                            mIsRefresh = true;
                        }
                        refresh(false);
                    } catch (Exception e) {
                        ExceptionHelper.getInstance().displayException(TrainingEditWordsActivity.this, e);
                    }
                }
            });

            // Deletes the word from the database and reloads the list, so its row disappears.
            viewHolder.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        DatabaseHelper.getInstance(TrainingEditWordsActivity.this).removeTraining(model.getId());
                        refresh(false);
                    } catch (Exception e) {
                        ExceptionHelper.getInstance().displayException(TrainingEditWordsActivity.this, e);
                    }
                }
            });

            // Tapping the front of the row opens the article for this word's id.
            viewHolder.mForeground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ArticleActivity.show(TrainingEditWordsActivity.this, model.getId());
                    } catch (Exception e) {
                        ExceptionHelper.getInstance().displayException(TrainingEditWordsActivity.this, e);
                    }
                }
            });

            viewHolder.itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Keying the swipe state by word id rather than position keeps a row's open state with
            // its word when the list reloads or views are recycled.
            mViewBinderHelper.bind((SwipeRevealLayout) viewHolder.itemView, String.valueOf(model.getId()));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.training_words_list_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Delegates to the swipe helper so open rows survive recreation; the activity's
         * instance-state callbacks call these two methods.
         */
        void restoreStates(Bundle savedInstanceState) {
            mViewBinderHelper.restoreStates(savedInstanceState);
        }

        void saveStates(Bundle outState) {
            mViewBinderHelper.saveStates(outState);
        }
    }

    /**
     * Wires the header switches; each one applies its training type to every listed word at once.
     */
    private void setupButtons() {
        ToggleButton arabicToRussian = findViewById(R.id.arabicToRussian);
        arabicToRussian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    updateTrainingType(TrainingType.ARABIC_TO_RUSSIAN, isChecked);
                } catch (Exception e) {
                    ExceptionHelper.getInstance().displayException(TrainingEditWordsActivity.this, e);
                }
            }
        });

        ToggleButton russianToArabic = findViewById(R.id.russianToArabic);
        russianToArabic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    updateTrainingType(TrainingType.RUSSIAN_TO_ARABIC, isChecked);
                } catch (Exception e) {
                    ExceptionHelper.getInstance().displayException(TrainingEditWordsActivity.this, e);
                }
            }
        });

        ToggleButton sprint = findViewById(R.id.sprint);
        sprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    updateTrainingType(TrainingType.SPRINT, isChecked);
                } catch (Exception e) {
                    ExceptionHelper.getInstance().displayException(TrainingEditWordsActivity.this, e);
                }
            }
        });

        ToggleButton constructor = findViewById(R.id.constructor);
        constructor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    updateTrainingType(TrainingType.CONSTRUCTOR, isChecked);
                } catch (Exception e) {
                    ExceptionHelper.getInstance().displayException(TrainingEditWordsActivity.this, e);
                }
            }
        });

        // Flips the four header switches together. Each switch whose state actually changes runs
        // updateTrainingType with reloading suppressed. A switch that already matches is not
        // rewritten. The adapter then reloads once.
        ToggleButton all = findViewById(R.id.all);
        all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    mIsRefresh = false;
                    try {
                        arabicToRussian.setChecked(isChecked);
                        russianToArabic.setChecked(isChecked);
                        sprint.setChecked(isChecked);
                        constructor.setChecked(isChecked);
                    } finally {
                        mIsRefresh = true;
                    }
                    if (mAdapter != null)
                        mAdapter.refresh(false);
                } catch (Exception e) {
                    ExceptionHelper.getInstance().displayException(TrainingEditWordsActivity.this, e);
                }
            }
        });
    }

    /**
     * Fixed-size linear list with dividers. refresh(true) performs the first load with a fresh
     * swipe helper.
     */
    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mAdapter.refresh(true);
    }

    public static void show(@NonNull Context context) {
        context.startActivity(new Intent(context, TrainingEditWordsActivity.class));
    }

    /**
     * Checking stores the ids of all words in the current array as that type's list, skipping
     * duplicates; ids 5, 7, 5 become [5, 7]. Unchecking passes null for the type. With no array
     * loaded the count is 0, so an empty array is passed.
     */
    private void updateTrainingType(@NonNull TrainingType type, boolean isChecked) {
        if (mAdapter != null) {
            if (isChecked) {
                int count = mAdapter.getItemCount();
                List<Integer> ids = new ArrayList<>();
                for (int j = 0; j < count; j++) {
                    int id = mAdapter.mDataSet[j].getId();
                    if (!ids.contains(id)) ids.add(id);
                }
                PreferencesHelper.getInstance().setTraining(TrainingEditWordsActivity.this,
                        type, ids.toArray());
            } else PreferencesHelper.getInstance().setTraining(TrainingEditWordsActivity.this,
                    type, (String) null);

            // Reloads so row switches show the new state, unless an "all" handler has suppressed
            // it.
            if (mIsRefresh) mAdapter.refresh(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_edit_words);
        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }

        // The adapter must exist before setupRecyclerView attaches and loads it, and before the
        // header listeners can reach it.
        mAdapter = new TrainingWordAdapter();
        mIsRefresh = true;
        setupRecyclerView();
        setupButtons();
        // Registered here and unregistered in onDestroy; an ACTION_REFRESH local broadcast reloads
        // the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_REFRESH));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mAdapter.restoreStates(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mAdapter.saveStates(outState);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // Tells listeners to reload training data after edits made here.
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

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Passing false keeps the swipe helper, so rows that were open stay open after the
                // reload.
                mAdapter.refresh(false);
            } catch (Exception e) {
                ExceptionHelper.getInstance().displayException(TrainingEditWordsActivity.this, e);
            }
        }
    };
}
