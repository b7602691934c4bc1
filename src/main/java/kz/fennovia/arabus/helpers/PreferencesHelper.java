/*
 * Stores the app's word-id lists and flags in one private SharedPreferences file, through one
 * shared instance created on first use. Favorites, the general training list, the per-type
 * training lists and history are each kept as one delimited string and read and written only
 * through getList and setList. getIds, setIds and putId turn that string into an editable list and
 * back, so adds and removes read the stored list, change it and write all of it again. Flags are
 * plain booleans with fixed defaults. Writes use apply, so later reads in the same process see the
 * new value at once.
 */
package kz.fennovia.arabus.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.fennovia.arabus.Constants;
import kz.fennovia.arabus.TrainingType;

/**
 * The app's stored lists and flags. Lists are word ids joined with Constants.ARRAY_DELIMITER; an
 * empty or missing list reads as null.
 */
public final class PreferencesHelper {

    /**
     * Every key below lives in this one file. Renaming the file or a key leaves earlier data
     * unread rather than moving it.
     */
    private static final String PREFERENCES_NAME = "preferences";

    /**
     * The per-type training lists sit in the same file, keyed by TrainingType.toString(), beside
     * these fixed keys.
     */
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_TRAINING = "training";
    private static final String KEY_HISTORY = "history";
    private static final String KEY_FULL_VERSION = "fullVersion";
    private static final String KEY_DEFAULT_TRAININGS = "defaultTrainings";
    private static final String KEY_ABOUT_SHOW = "aboutShow";

    private static PreferencesHelper mInstance = null;

    public static PreferencesHelper getInstance() {
        if (mInstance == null) {
            mInstance = new PreferencesHelper();
        }
        return mInstance;
    }

    private SharedPreferences getPreferences(@NonNull final Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Nullable
    private String getList(@NonNull final Context context, @NonNull final String key) {
        final String value = getPreferences(context).getString(key, null);
        // A stored empty string counts as missing. A list emptied by setIds therefore reads back
        // as null, never as an empty array.
        return TextUtils.isEmpty(value) ? null : value;
    }

    @Nullable
    private String[] getListAsArray(@NonNull final Context context, @NonNull final String key) {
        final String value = getList(context, key);
        // split takes the delimiter as a regular expression and drops trailing empty strings. A
        // value holding one id with no delimiter gives a one-element array.
        return value == null ? null : value.split(Constants.ARRAY_DELIMITER);
    }

    private void setList(@NonNull final Context context, @NonNull final String key, @Nullable final String value) {
        // apply changes the in-memory values at once and writes to disk in the background. A null
        // value removes the key, and getList reads that as null too.
        getPreferences(context).edit().putString(key, value).apply();
    }

    private List<String> getIds(@NonNull final Context context, @NonNull final String key) {
        final List<String> ids = new ArrayList<>();
        final String[] array = getListAsArray(context, key);
        if (array != null) {
            // Arrays.asList is fixed-size, so the items are copied into an ArrayList that putId
            // and removeTraining can change. A missing list gives an empty, editable list, not
            // null.
            ids.addAll(Arrays.asList(array));
        }
        return ids;
    }

    private void setIds(@NonNull final Context context, @NonNull final String key, @NonNull final List<String> ids) {
        setList(context, key, TextUtils.join(Constants.ARRAY_DELIMITER, ids));
    }

    /**
     * Moves id to the front, dropping any earlier occurrence, so the list stays newest-first
     * without duplicates.
     */
    private void putId(@NonNull final Context context, @NonNull final String key, final int id) {
        final List<String> ids = getIds(context, key);
        final String word = String.valueOf(id);
        // Passing the String makes List.remove match by equals instead of taking the number as an
        // index, and it drops only the first equal entry. Example: ["2327","9048"] with id 9048
        // becomes ["2327"], then ["9048","2327"].
        ids.remove(word);
        ids.add(0, word);
        setIds(context, key, ids);
    }

    @Nullable
    public String getFavorites(@NonNull final Context context) {
        return getList(context, KEY_FAVORITES);
    }

    @Nullable
    public String[] getFavoritesAsArray(@NonNull final Context context) {
        return getListAsArray(context, KEY_FAVORITES);
    }

    public void setFavorite(@NonNull final Context context, @Nullable final String favorites) {
        setList(context, KEY_FAVORITES, favorites);
    }

    @Nullable
    public String getTraining(@NonNull final Context context) {
        return getList(context, KEY_TRAINING);
    }

    @Nullable
    public String[] getTrainingAsArray(@NonNull final Context context) {
        return getListAsArray(context, KEY_TRAINING);
    }

    /**
     * This general list is separate from the per-type lists below, so setting one leaves the
     * others as they were.
     */
    public void setTraining(@NonNull final Context context, @Nullable final String training) {
        setList(context, KEY_TRAINING, training);
    }

    /**
     * Each training type keeps its own list under TrainingType.toString().
     */
    @Nullable
    public String getTraining(@NonNull final Context context, @NonNull final TrainingType trainingType) {
        return getList(context, trainingType.toString());
    }

    @Nullable
    public String[] getTrainingAsArray(@NonNull final Context context, @NonNull final TrainingType trainingType) {
        return getListAsArray(context, trainingType.toString());
    }

    public void setTraining(@NonNull final Context context, @NonNull final TrainingType trainingType, @NonNull final Object[] ids) {
        // The elements are joined by their toString(), so Integer ids are stored as digits. An
        // empty array stores "", which reads back as null.
        setTraining(context, trainingType, TextUtils.join(Constants.ARRAY_DELIMITER, ids));
    }

    public void setTraining(@NonNull final Context context, @NonNull final TrainingType trainingType, @Nullable final String ids) {
        setList(context, trainingType.toString(), ids);
    }

    public void addTraining(@NonNull final Context context, @NonNull final TrainingType trainingType, final int id) {
        // Changes only this type's list. Enrolling a word in every type takes one call per
        // TrainingType.
        putId(context, trainingType.toString(), id);
    }

    public void removeTraining(@NonNull final Context context, @NonNull final TrainingType trainingType, final int id) {
        // Removing an id that is absent rewrites the list unchanged. Removing the last id leaves
        // the list reading as null.
        final List<String> ids = getIds(context, trainingType.toString());
        ids.remove(String.valueOf(id));
        setIds(context, trainingType.toString(), ids);
    }

    /**
     * Viewed word ids, newest first.
     */
    @Nullable
    public String[] getHistory(@NonNull final Context context) {
        return getListAsArray(context, KEY_HISTORY);
    }

    public void setHistory(@NonNull final Context context, @Nullable final String history) {
        setList(context, KEY_HISTORY, history);
    }

    /**
     * A word viewed again moves back to the head instead of being listed twice.
     */
    public void addHistory(@NonNull final Context context, final int id) {
        putId(context, KEY_HISTORY, id);
    }

    /**
     * False until the billing flow in HomeActivity finds the full version owned.
     */
    public boolean isFullVersion(@NonNull final Context context) {
        return getPreferences(context).getBoolean(KEY_FULL_VERSION, false);
    }

    public void setFullVersion(@NonNull final Context context, final boolean fullVersion) {
        getPreferences(context).edit().putBoolean(KEY_FULL_VERSION, fullVersion).apply();
    }

    /**
     * False until the splash screen has enrolled the default training words.
     */
    public boolean isDefaultTrainings(@NonNull final Context context) {
        return getPreferences(context).getBoolean(KEY_DEFAULT_TRAININGS, false);
    }

    public void setDefaultTrainings(@NonNull final Context context, final boolean defaultTrainings) {
        getPreferences(context).edit().putBoolean(KEY_DEFAULT_TRAININGS, defaultTrainings).apply();
    }

    /**
     * True until Home has opened About by itself once.
     */
    public boolean isAboutShow(@NonNull final Context context) {
        return getPreferences(context).getBoolean(KEY_ABOUT_SHOW, true);
    }

    public void setAboutShow(@NonNull final Context context, final boolean aboutShow) {
        getPreferences(context).edit().putBoolean(KEY_ABOUT_SHOW, aboutShow).apply();
    }
}
