/*
 * Shows a list of the four training modes plus a word-editing entry, labelling each mode with how
 * many stored training words also belong to that mode's set. onCreate builds one adapter and
 * registers a local broadcast receiver that recounts; onCreateView attaches the adapter to a fresh
 * ListView and recounts; onDestroy unregisters. Each refresh rebuilds every row from
 * PreferencesHelper, so the rows always sit at positions 0 to 3 in mTrainingTypes order, with the
 * edit entry at position 4. Click handling and row styling both rely on those fixed positions.
 */
package kz.fennovia.arabus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.fennovia.arabus.helpers.ExceptionHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;

public class TrainingFragment
        extends Fragment {
    /**
     * Created once in onCreate and reattached to each new ListView in onCreateView, so it outlives
     * view recreation.
     */
    private TrainingAdapter mTrainingAdapter;
    /**
     * Recounts when a training screen broadcasts ACTION_REFRESH_TRAINING; the sprint screen sends
     * it from its onDestroy. Errors go to ExceptionHelper instead of leaving onReceive.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context,
                              Intent intent) {
            try {
                if (mTrainingAdapter != null) {
                    mTrainingAdapter.refresh();
                }
            } catch (Exception ex) {
                ExceptionHelper.getInstance()
                               .displayException(context, ex);
            }
        }
    };

    public static TrainingFragment newInstance() {
        return new TrainingFragment();
    }

    /**
     * Applies a text style on any API level. Below M (API 23) it uses the deprecated overload that
     * takes a Context, and from M on it uses the one-argument overload.
     */
    @SuppressWarnings("deprecation")
    private void setTextAppearance(@NonNull TextView textView,
                                   @StyleRes int style) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(getContext(), style);
        } else {
            textView.setTextAppearance(style);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter exists before the receiver is registered, so a refresh broadcast always
        // finds it.
        mTrainingAdapter = new TrainingAdapter(getContext());
        LocalBroadcastManager.getInstance(getContext())
                             .registerReceiver(
                                     mBroadcastReceiver, new IntentFilter(Constants.ACTION_REFRESH_TRAINING));

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_training, container, false);

        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(mTrainingAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                try {
                    // Mode rows with fewer than five words open a dialog instead of the screen: a
                    // row counting 3 shows the dialog, and one counting 5 opens. Position 4 is
                    // exempt because the edit row's count is never set and stays at the default of
                    // 0.
                    TrainingModel trainingModel = (TrainingModel) parent.getItemAtPosition(position);
                    if (position != 4 && trainingModel.getCount() < 5) {
                        new AlertDialog.Builder(getActivity()).setTitle(
                                getString(R.string.attention))
                                                              .setMessage(
                                                                      getString(
                                                                              R.string.word_count_info))
                                                              .setCancelable(true)
                                                              .setNegativeButton(
                                                                      R.string.close,
                                                                      new DialogInterface.OnClickListener() {
                                                                          public void onClick(
                                                                                  DialogInterface dialog,
                                                                                  int id) {
                                                                              dialog.dismiss();
                                                                          }
                                                                      })
                                                              .create()
                                                              .show();
                    } else {
                        // Cases follow the row order built in refresh: 0 to 3 match mTrainingTypes
                        // and 4 is the edit row, so the default branch is not reached with the
                        // current five rows.
                        switch (position) {
                            case 0: {
                                TrainingWordsActivity.show(
                                        getContext(), TrainingType.ARABIC_TO_RUSSIAN);
                                break;
                            }

                            case 1: {
                                TrainingWordsActivity.show(
                                        getContext(), TrainingType.RUSSIAN_TO_ARABIC);
                                break;
                            }

                            case 2: {
                                TrainingSprintActivity.show(getContext());
                                break;
                            }

                            case 3: {
                                TrainingConstructorActivity.show(getContext());
                                break;
                            }

                            case 4: {
                                TrainingEditWordsActivity.show(getContext());
                                break;
                            }

                            default:
                                break;
                        }
                    }
                } catch (Exception ex) {
                    ExceptionHelper.getInstance()
                                   .displayException(getContext(), ex);
                }
            }
        });
        // Recounts every time the view is rebuilt, so returning to this screen shows current
        // numbers even without a broadcast.
        mTrainingAdapter.refresh();

        return view;
    }

    @Override
    public void onDestroy() {
        // Unregistered here rather than when the view goes, to pair with registration in onCreate.
        // Broadcasts that arrive while no view exists still update the adapter.
        LocalBroadcastManager.getInstance(getContext())
                             .unregisterReceiver(mBroadcastReceiver);

        super.onDestroy();
    }

    /**
     * Holds one row model per training mode plus the edit entry. Rows are rebuilt wholesale by
     * refresh rather than updated in place.
     */
    private final class TrainingAdapter
            extends ArrayAdapter<TrainingModel> {
        /**
         * This order fixes row positions 0 to 3, which the click switch and the position-4 check
         * in getView depend on.
         */
        private final TrainingType[] mTrainingTypes = {
                TrainingType.ARABIC_TO_RUSSIAN,
                TrainingType.RUSSIAN_TO_ARABIC,
                TrainingType.SPRINT,
                TrainingType.CONSTRUCTOR};

        TrainingAdapter(@NonNull Context context) {
            super(context, R.layout.training_list_item);
        }

        /**
         * Returns null only for a type missing from the switch; all four current TrainingType
         * constants are covered.
         */
        @Nullable
        private String getTitle(@NonNull TrainingType trainingType) {
            String result;
            switch (trainingType) {
                case ARABIC_TO_RUSSIAN: {
                    result = getString(R.string.arabic_russian);
                    break;
                }

                case RUSSIAN_TO_ARABIC: {
                    result = getString(R.string.russian_arabic);
                    break;
                }

                case SPRINT: {
                    result = getString(R.string.sprint);
                    break;
                }

                case CONSTRUCTOR: {
                    result = getString(R.string.constructor);
                    break;
                }

                default: {
                    result = null;
                    break;
                }
            }

            return result;
        }

        /**
         * Clears the rows and loads the full stored training list, then counts for each mode how
         * many ids in that mode's set also appear in the full list. Example: with a full list of
         * [a, b, c] and a SPRINT set of [b, c, d], the count is 2 and the subtitle is formatted
         * with 2 and 3.
         */
        private void refresh() {
            clear();

            List<String> trainingList = new ArrayList<>();
            String[] trainingArray = PreferencesHelper.getInstance()
                                                            .getTrainingAsArray(getContext());
            // A null or empty list leaves trainingCount at 0, so every mode shows 0 and the
            // per-type lookups are skipped.
            if (trainingArray != null && trainingArray.length > 0) {
                trainingList.addAll(Arrays.asList(trainingArray));
            }

            int trainingCount = trainingList.size();
            for (TrainingType trainingType : mTrainingTypes) {
                int trainingWordCount = 0;

                if (trainingCount > 0) {
                    String[] currentType = PreferencesHelper.getInstance()
                                                            .getTrainingAsArray(getContext(),
                                                                                trainingType);
                    if (currentType != null && currentType.length > 0) {
                        for (String id : currentType) {
                            // Each id in the type set is checked on its own, so an id listed twice
                            // there counts twice. The linear contains makes the cost grow with the
                            // product of both list sizes.
                            if (trainingList.contains(id)) {
                                trainingWordCount++;
                            }
                        }
                    }
                }

                TrainingModel model = new TrainingModel();
                model.setTitle(getTitle(trainingType));
                model.setCount(trainingWordCount);
                model.setSubtitle(String.format(getString(R.string.format_available_words),
                                                trainingWordCount,
                                                trainingCount));

                add(model);
            }

            // The edit row gets no subtitle and no count; getView hides its subtitle, and the
            // click handler exempts it from the five-word rule.
            TrainingModel editWords = new TrainingModel();
            editWords.setTitle(getString(R.string.editing_words));

            add(editWords);

            notifyDataSetChanged();
        }

        /**
         * Recycled views may come from any row, so every branch below resets both the title style
         * and the subtitle visibility. Without that, a mode row could reuse the edit row's hidden
         * subtitle.
         */
        @Override
        @NonNull
        public View getView(int position,
                            View convertView,
                            @NonNull ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(getContext())
                                     .inflate(R.layout.training_list_item, parent, false);
            }

            TrainingModel item = getItem(position);

            if (item != null) {
                TextView titleTextView = view.findViewById(R.id.title);
                titleTextView.setText(item.getTitle());

                TextView subtitleTextView = view.findViewById(R.id.subtitle);
                subtitleTextView.setText(item.getSubtitle());

                // Position 4 is the edit entry appended last in refresh.
                if (position == 4) {
                    setTextAppearance(
                            titleTextView, R.style.TextAppearance_ListItem_Small_Secondary);
                    subtitleTextView.setVisibility(View.GONE);
                } else {
                    setTextAppearance(titleTextView, R.style.TextAppearance_ListItem_Medium);
                    subtitleTextView.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }
    }

    /**
     * Plain holder for one list row, separate from the models.TrainingModel used by the sprint
     * screen. The int count defaults to 0 when it is not set.
     */
    private final class TrainingModel {
        private int count;

        private String subtitle;

        private String title;

        int getCount() {
            return count;
        }

        String getSubtitle() {
            return subtitle;
        }

        public String getTitle() {
            return title;
        }

        void setCount(int count) {
            this.count = count;
        }

        void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setTitle(String title) {
            this.title = title;
        }


    }
}
