/*
 * Looks up dictionary words and manages the user's favorites and training lists on top of the
 * SQLite database provided by DatabaseManager. getInstance creates one shared helper and, on first
 * use, copies the bundled database over the stored one when isNeedUpgradeDatabase returns a path.
 * search lowercases and trims the term, then sends text containing any Arabic letter to
 * arabicSearch and everything else to otherSearch. Each of those runs a chain of queries and
 * returns as soon as fetchWords yields rows. Favorite and training ids are kept through
 * PreferencesHelper. getWordFields turns those ids into is_favorite and is_training columns, so
 * every word row carries both flags. Public query methods open a readable database and close the
 * cursor and then the database in finally blocks.
 */
package kz.fennovia.arabus.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.fennovia.arabus.Constants;
import kz.fennovia.arabus.R;
import kz.fennovia.arabus.TrainingType;
import kz.fennovia.arabus.models.ArticleModel;
import kz.fennovia.arabus.models.TrainingModel;
import kz.fennovia.arabus.models.WordModel;

public final class DatabaseHelper extends DatabaseManager {

    private static final String TAG = "databaseHelper";

    /**
     * Appended as a limit clause to each query in arabicSearch and otherSearch, so one search
     * stage yields at most 100 rows.
     */
    private static final int MAX_RECORD_COUNT = 100;
    /**
     * addTraining and removeTraining walk this array to add or remove a word id in the per-type
     * training list of each of these four types.
     */
    private static final TrainingType[] TRAINING_TYPES = new TrainingType[]{
            TrainingType.ARABIC_TO_RUSSIAN,
            TrainingType.RUSSIAN_TO_ARABIC,
            TrainingType.SPRINT,
            TrainingType.CONSTRUCTOR
    };

    /**
     * Assigned only inside getInstance, on the first call.
     */
    private static DatabaseHelper mHelper = null;

    public DatabaseHelper(@NonNull final Context context) {
        super(context);
    }

    /**
     * Keeps the characters of letters that also appear in allowedLetters, in their original order
     * and with duplicates. For example, allowed "ab" and letters "xaby a" give "aba". When nothing
     * matches, the result is an empty string.
     */
    @Nullable
    public String deleteNotAvailableLetters(@NonNull final String allowedLetters, @NonNull final String letters) {
        final StringBuilder newLetters = new StringBuilder();
        for (final char letter : letters.toCharArray()) {
            if (allowedLetters.indexOf(letter) != -1) {
                newLetters.append(letter);
            }
        }
        return newLetters.toString();
    }

    /**
     * Runs up to three lookups in turn and stops at the first one that returns rows. The first
     * matches the stored word exactly. The second matches the normalized letters against letters
     * and plural_letters. The last matches them against root. Returns null when every stage is
     * empty or the term has no Arabic letters.
     */
    @Nullable
    private WordModel[] arabicSearch(@NonNull final SQLiteDatabase db, @NonNull final String word) {
        WordModel[] words = null;

        final String wordFields = this.getWordFields();
        Cursor cursor;

        // The term is compared exactly as search passed it, already lowercased and trimmed, before
        // any normalization.
        cursor = db.rawQuery("select " + wordFields + " from words w where w.word = ? limit " + MAX_RECORD_COUNT,
                new String[]{word});
        try {
            words = fetchWords(cursor);
        } finally {
            cursor.close();
        }

        // fetchWords returns null rather than an empty array, so null here means "fall through to
        // the next stage".
        if (words != null) {
            return words;
        }

        // Strips every character not in Constants.ARABIC_LETTERS. If nothing Arabic remains, the
        // search ends with null before any further query.
        String onlyArabicText = getArabicLetters(word);
        if (TextUtils.isEmpty(onlyArabicText)) {
            return null;
        }

        Log.d(TAG, String.format(mContext.getString(R.string.format_only_arabic_text), onlyArabicText));

        // Maps each Arabic letter to its counterpart in Constants.EASY_ARABIC_LETTERS, because the
        // letters, plural_letters and root columns are compared against this normalized form.
        String easyArabicText = replaceArabicLettersToEasyArabicLetters(onlyArabicText);
        if (TextUtils.isEmpty(easyArabicText)) {
            return null;
        }

        Log.d(TAG, String.format(mContext.getString(R.string.format_text_after_replace), easyArabicText));

        // order_prefix ranks rows that match letters (1) ahead of rows that match plural_letters
        // (2). A word whose singular form matches is therefore listed before words matched only by
        // their plural.
        cursor = db.rawQuery("select distinct " + wordFields + " from (" +
                "select w.id, w.word, w.other, w.short_meaning, 1 as order_prefix from words w where w.letters = ? " +
                "union all " +
                "select w.id, w.word, w.other, w.short_meaning, 2 as order_prefix from words w where w.plural_letters = ? " +
                ") w order by w.order_prefix limit " + MAX_RECORD_COUNT,
                new String[]{easyArabicText, easyArabicText});
        try {
            words = fetchWords(cursor);
        } finally {
            cursor.close();
        }

        if (words != null) {
            return words;
        }

        // This is the last fallback: the normalized text is treated as a root, and its result,
        // possibly null, is returned directly.
        cursor = db.rawQuery("select " + wordFields + " from words w where w.root = ? limit " + MAX_RECORD_COUNT,
                new String[]{easyArabicText});
        try {
            words = fetchWords(cursor);
        } finally {
            cursor.close();
        }

        return words;
    }

    /**
     * Reads columns by name, so the cursor must select id, word, other, short_meaning, is_favorite
     * and is_training; getWordFields supplies exactly these. Returns null for a cursor with no
     * rows. The caller, not this method, closes the cursor.
     */
    @Nullable
    private WordModel[] fetchWords(@NonNull final Cursor fetchedCursor) {
        WordModel[] result = null;
        if (fetchedCursor.moveToFirst()) {
            final List<WordModel> words = new ArrayList<>();
            WordModel wordModel;
            do {
                wordModel = new WordModel();
                wordModel.setId(fetchedCursor.getInt(fetchedCursor.getColumnIndex("id")));
                wordModel.setWord(fetchedCursor.getString(fetchedCursor.getColumnIndex("word")));
                wordModel.setOther(fetchedCursor.getString(fetchedCursor.getColumnIndex("other")));
                wordModel.setShortMeaning(fetchedCursor.getString(fetchedCursor.getColumnIndex("short_meaning")));
                final int isFavorites = fetchedCursor.getInt(fetchedCursor.getColumnIndex("is_favorite"));
                // The flag columns come from getFieldQuery expressions, which evaluate to 1 when
                // the id is in the stored list and 0 otherwise.
                wordModel.setFavorite(isFavorites == 1);
                final int isTraining = fetchedCursor.getInt(fetchedCursor.getColumnIndex("is_training"));
                wordModel.setTraining(isTraining == 1);
                words.add(wordModel);
            } while (fetchedCursor.moveToNext());
            if (!words.isEmpty()) {
                result = words.toArray(new WordModel[words.size()]);
            }
        }
        return result;
    }

    /**
     * Builds an SQL expression used as a boolean column. A null or empty id string becomes the
     * literal 0, so the flag is false for every row. Otherwise the string is placed inside an in
     * list, for example "3,7" gives "w.id in (3,7)".
     */
    private String getFieldQuery(final String ids) {
        return TextUtils.isEmpty(ids) ? "0" : String.format("w.id in (%s)", ids);
    }

    /**
     * Only the context from the first call is kept; later calls return the same instance and
     * ignore their argument.
     */
    public static DatabaseHelper getInstance(@NonNull final Context context) {
        if (mHelper == null) {
            mHelper = new DatabaseHelper(context);

            // A non-empty path means the stored database has no matching db_version. The bundled
            // asset is copied over it before the helper is used. A copy failure is shown through
            // ExceptionHelper, and the helper is still returned.
            final String path = mHelper.isNeedUpgradeDatabase();
            if (!TextUtils.isEmpty(path)) {
                try {
                    mHelper.upgradeDataBase(path);
                } catch (final IOException e) {
                    ExceptionHelper.getInstance().displayException(context, e);
                }
            }
        }
        return mHelper;
    }

    /**
     * Builds a query that returns the given word ids in array order, using a CASE expression as
     * the sort key. For example, ids {"12","5"} give "case w.id when 12 then 0 when 5 then 1 end",
     * so word 12 sorts first. An empty array returns null. Ids with no row in words simply do not
     * appear.
     */
    @Nullable
    private String getSqlByIds(@NonNull final String[] ids) {
        String result = null;

        final int count = ids.length;
        if (count == 0) {
            return null;
        }

        final StringBuilder fields = new StringBuilder();
        fields.append("case w.id");
        for (int i = 0; i < count; i++) {
            fields.append(" when ");
            fields.append(ids[i]);
            fields.append(" then ");
            fields.append(i);
        }
        fields.append(" end");

        result = String.format("select " + getWordFields() + " from words w where w.id in (%s) order by %s",
                TextUtils.join(",", ids), fields.toString());

        Log.d(TAG, String.format(mContext.getString(R.string.format_generated_sql), result));

        return result;
    }

    /**
     * Reads the favorites and training strings on every call, so the flags reflect the preferences
     * at the moment the query is built.
     */
    private String getWordFields() {
        final String favorites = PreferencesHelper.getInstance().getFavorites(mContext);
        final String training = PreferencesHelper.getInstance().getTraining(mContext);
        return String.format("w.id, w.word, w.other, w.short_meaning, " +
                "%s as is_favorite, %s as is_training", getFieldQuery(favorites), getFieldQuery(training));
    }

    /**
     * Returns true as soon as one character is an Arabic letter. Mixed text containing a single
     * Arabic letter is therefore routed to arabicSearch.
     */
    private boolean isArabicText(@NonNull final String str) {
        boolean isArabic = false;
        for (final char c : str.toCharArray()) {
            if (Constants.ARABIC_LETTERS.indexOf(c) != -1) {
                isArabic = true;
                break;
            }
        }
        return isArabic;
    }

    /**
     * Runs up to three query stages for non-Arabic terms and returns the first stage that yields
     * rows. The first stage tries exact and whole-word matches. The second and third try substring
     * matches in short_meaning and then in meaning.
     */
    @Nullable
    private WordModel[] otherSearch(@NonNull final SQLiteDatabase db, @NonNull final String term) {
        WordModel[] words = null;

        final String wordFields = this.getWordFields();

        String searchTerm;
        Cursor cursor;

        // Ranks an exact short_meaning match (1) above a short_words match (2) and a long_words
        // match (3). The "% term %" pattern needs a space on both sides of the term in the column
        // value. For example, "water" matches "cold water here" but not a value that is just
        // "water".
        cursor = db.rawQuery("select distinct " + wordFields + " from (" +
                "select w.id, w.word, w.other, w.short_meaning, 1 as order_prefix from words w where w.short_meaning = ? " +
                "union all " +
                "select w.id, w.word, w.other, w.short_meaning, 2 as order_prefix from words w where w.short_words like ? " +
                "union all " +
                "select w.id, w.word, w.other, w.short_meaning, 3 as order_prefix from words w where w.long_words like ?" +
                ") w order by w.order_prefix limit " + MAX_RECORD_COUNT,
                new String[]{term, TextUtils.concat("% ", term, " %").toString(),
                        TextUtils.concat("% ", term, " %").toString()});
        try {
            words = fetchWords(cursor);
        } finally {
            cursor.close();
        }

        if (words != null) {
            return words;
        }

        // Looser pattern with no spaces, so the term matches anywhere, including inside longer
        // words.
        searchTerm = TextUtils.concat("%", term, "%").toString();

        cursor = db.rawQuery("select " + wordFields + " from words w where w.short_meaning like ? " +
                "limit " + MAX_RECORD_COUNT, new String[]{searchTerm});
        try {
            words = fetchWords(cursor);
        } finally {
            cursor.close();
        }

        if (words != null) {
            return words;
        }

        // Final fallback searches the full meaning text; its result, possibly null, is returned as
        // is.
        cursor = db.rawQuery("select " + wordFields + " from words w where w.meaning like ? " +
                "limit " + MAX_RECORD_COUNT, new String[]{searchTerm});
        try {
            words = fetchWords(cursor);
        } finally {
            cursor.close();
        }

        return words;
    }

    /**
     * Each character found in Constants.ARABIC_LETTERS is replaced by the character at the same
     * index in Constants.EASY_ARABIC_LETTERS; other characters pass through unchanged. The two
     * strings must stay the same length and aligned. Output length always equals input length.
     */
    private String replaceArabicLettersToEasyArabicLetters(@NonNull final String arabicLetters) {
        final StringBuilder newArabic = new StringBuilder();
        int indexOf;
        for (final char arabic : arabicLetters.toCharArray()) {
            indexOf = Constants.ARABIC_LETTERS.indexOf(arabic);
            newArabic.append(indexOf == -1 ? arabic : Constants.EASY_ARABIC_LETTERS.charAt(indexOf));
        }
        return newArabic.toString();
    }

    /**
     * Moves the id to the front of the favorites list: it is removed first, then inserted at index
     * 0. Re-adding an existing favorite reorders the list instead of duplicating the id. For
     * example, [5,9] with addFavorite(9) becomes [9,5]. getFavorites keeps this order, so the most
     * recently added word comes first.
     */
    public void addFavorite(final int id) {
        final List<String> favorites = new ArrayList<>();
        final String[] favoritesArray = PreferencesHelper.getInstance().getFavoritesAsArray(mContext);
        if (favoritesArray != null) {
            favorites.addAll(Arrays.asList(favoritesArray));
        }
        final String word = String.valueOf(id);
        favorites.remove(word);
        favorites.add(0, word);
        PreferencesHelper.getInstance().setFavorite(mContext, TextUtils.join(Constants.ARRAY_DELIMITER, favorites));
    }

    /**
     * In the free version, adding fails with PurchaseException once 10 or more training words are
     * stored. The check runs before any change, even when the id is already in the list.
     */
    public void addTraining(final int id) throws PurchaseException {
        final List<String> trainingWords = new ArrayList<>();
        final String[] trainingArray = PreferencesHelper.getInstance().getTrainingAsArray(mContext);
        if (trainingArray != null) {
            trainingWords.addAll(Arrays.asList(trainingArray));
        }
        if (!PreferencesHelper.getInstance().isFullVersion(mContext) && trainingWords.size() >= 10) {
            throw new PurchaseException();
        }
        final String word = String.valueOf(id);
        // A duplicate id is not appended again, but the per-type lists below are still updated for
        // it.
        if (!trainingWords.contains(word)) {
            trainingWords.add(word);
            PreferencesHelper.getInstance().setTraining(mContext, TextUtils.join(Constants.ARRAY_DELIMITER, trainingWords));
        }
        for (final TrainingType trainingType : TRAINING_TYPES) {
            PreferencesHelper.getInstance().addTraining(mContext, trainingType, id);
        }
    }

    public void clearFavorites() {
        PreferencesHelper.getInstance().setFavorite(mContext, null);
    }

    @Nullable
    public String getArabicLetters(@NonNull final String word) {
        return deleteNotAvailableLetters(Constants.ARABIC_LETTERS, word);
    }

    /**
     * Reads columns by position, so indexes 0 to 6 must follow the select order: id, word, other,
     * meaning, root, is_favorite, is_training. Returns null when no row has this id.
     */
    @Nullable
    public ArticleModel getArticle(final int id) {
        ArticleModel result = null;

        final String favorites = PreferencesHelper.getInstance().getFavorites(mContext);
        final String training = PreferencesHelper.getInstance().getTraining(mContext);
        final SQLiteDatabase db = this.getReadableDatabase();
        try {
            final Cursor cursor = db.rawQuery(String.format("select w.id, w.word, w.other, w.meaning, w.root, " +
                    "%s as is_favorite, %s as is_training " +
                    "from words w where w.id = ?", getFieldQuery(favorites), getFieldQuery(training)),
                    new String[]{String.valueOf(id)});
            try {
                if (cursor.moveToFirst()) {
                    result = new ArticleModel();
                    result.setId(cursor.getInt(0));
                    result.setWord(cursor.getString(1));
                    result.setOther(cursor.getString(2));
                    result.setMeaning(cursor.getString(3));
                    result.setRoot(cursor.getString(4));
                    result.setFavorite(cursor.getInt(5) == 1);
                    result.setTraining(cursor.getInt(6) == 1);
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }

        return result;
    }

    /**
     * Rows come back in the order stored in preferences, because getSqlByIds sorts by position in
     * the id array. Returns null when no list is stored or no ids match.
     */
    @Nullable
    public WordModel[] getFavorites() {
        WordModel[] result = null;

        final String[] ids = PreferencesHelper.getInstance().getFavoritesAsArray(mContext);
        if (ids != null) {
            final String sql = getSqlByIds(ids);
            if (!TextUtils.isEmpty(sql)) {
                final SQLiteDatabase db = this.getReadableDatabase();
                try {
                    final Cursor cursor = db.rawQuery(sql, null);
                    try {
                        result = fetchWords(cursor);
                    } finally {
                        cursor.close();
                    }
                } finally {
                    db.close();
                }
            }
        }

        return result;
    }

    /**
     * Uses the same id-ordered query as getFavorites, with the history ids from preferences as the
     * source.
     */
    @Nullable
    public WordModel[] getHistory() {
        WordModel[] result = null;

        final String[] ids = PreferencesHelper.getInstance().getHistory(mContext);
        if (ids != null) {
            final String sql = getSqlByIds(ids);
            if (!TextUtils.isEmpty(sql)) {
                final SQLiteDatabase db = this.getReadableDatabase();
                try {
                    final Cursor cursor = db.rawQuery(sql, null);
                    try {
                        result = fetchWords(cursor);
                    } finally {
                        cursor.close();
                    }
                } finally {
                    db.close();
                }
            }
        }

        return result;
    }

    /**
     * Lists the other words that share this root and leaves out the word with the given id itself.
     * Unlike the search queries, this query has no row limit.
     */
    @Nullable
    public WordModel[] getRootWords(final int id, final String root) {
        WordModel[] result = null;

        final SQLiteDatabase db = this.getReadableDatabase();
        try {
            final Cursor cursor = db.rawQuery("select " + this.getWordFields() + " from words w " +
                    "where w.id <> ? and w.root = ?", new String[]{String.valueOf(id), root});
            try {
                result = fetchWords(cursor);
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }

        return result;
    }

    /**
     * Columns 3 to 6 are the per-type flags, built from each type's own preference list. Their
     * order, ARABIC_TO_RUSSIAN, RUSSIAN_TO_ARABIC, SPRINT and CONSTRUCTOR, must match the setters
     * below. The query has no order by clause, so rows follow whatever order SQLite returns.
     */
    @Nullable
    public TrainingModel[] getTraining() {
        TrainingModel[] result = null;

        final String[] ids = PreferencesHelper.getInstance().getTrainingAsArray(mContext);
        if (ids != null) {
            final SQLiteDatabase db = this.getReadableDatabase();
            try {
                final Cursor cursor = db.rawQuery(String.format("select w.id, w.word, w.short_meaning, " +
                                "%s, %s, %s, %s " +
                                "from words w where w.id in (%s)",
                        getFieldQuery(PreferencesHelper.getInstance().getTraining(mContext, TrainingType.ARABIC_TO_RUSSIAN)),
                        getFieldQuery(PreferencesHelper.getInstance().getTraining(mContext, TrainingType.RUSSIAN_TO_ARABIC)),
                        getFieldQuery(PreferencesHelper.getInstance().getTraining(mContext, TrainingType.SPRINT)),
                        getFieldQuery(PreferencesHelper.getInstance().getTraining(mContext, TrainingType.CONSTRUCTOR)),
                        TextUtils.join(",", ids)), null);
                try {
                    if (cursor.moveToFirst()) {
                        List<TrainingModel> models = new ArrayList<>();

                        TrainingModel trainingModel;
                        do {
                            trainingModel = new TrainingModel();
                            trainingModel.setId(cursor.getInt(0));
                            trainingModel.setWord(cursor.getString(1));
                            trainingModel.setShortMeaning(cursor.getString(2));
                            trainingModel.setArabicToRussian(cursor.getInt(3) == 1);
                            trainingModel.setRussianToArabic(cursor.getInt(4) == 1);
                            trainingModel.setSprint(cursor.getInt(5) == 1);
                            trainingModel.setConstructor(cursor.getInt(6) == 1);
                            models.add(trainingModel);
                        } while (cursor.moveToNext());

                        if (!models.isEmpty()) {
                            result = models.toArray(new TrainingModel[models.size()]);
                        }
                    }
                } finally {
                    cursor.close();
                }
            } finally {
                db.close();
            }
        }

        return result;
    }

    /**
     * Keeps the training words whose flag for trainingType is set. Returns null rather than an
     * empty list when none match.
     */
    @Nullable
    public List<TrainingModel> getTrainingByType(@NonNull final TrainingType trainingType) {
        List<TrainingModel> models = null;
        final TrainingModel[] allModels = getTraining();
        if (allModels != null && allModels.length > 0) {
            models = new ArrayList<>();
            for (TrainingModel model : allModels) {
                boolean result = false;
                switch (trainingType) {
                    case ARABIC_TO_RUSSIAN:
                        result = model.isArabicToRussian();
                        break;
                    case RUSSIAN_TO_ARABIC:
                        result = model.isRussianToArabic();
                        break;
                    case SPRINT:
                        result = model.isSprint();
                        break;
                    case CONSTRUCTOR:
                        result = model.isConstructor();
                        break;
                    default:
                        break;
                }
                if (result) {
                    models.add(model);
                }
            }
            if (models.isEmpty()) {
                models = null;
            }
        }
        return models;
    }

    /**
     * Removes the first occurrence of the id. Preferences are written only when a favorites list
     * already exists.
     */
    public void removeFavorite(final int id) {
        final List<String> favorites = new ArrayList<>();
        final String[] favoritesArray = PreferencesHelper.getInstance().getFavoritesAsArray(mContext);
        if (favoritesArray != null) {
            favorites.addAll(Arrays.asList(favoritesArray));
            favorites.remove(String.valueOf(id));
            PreferencesHelper.getInstance().setFavorite(mContext, TextUtils.join(Constants.ARRAY_DELIMITER, favorites));
        }
    }

    /**
     * Only the full version may remove training words. The free version throws before the lists
     * change. The per-type removals run even when no main training list is stored.
     */
    public void removeTraining(final int id) throws PurchaseException {
        if (!PreferencesHelper.getInstance().isFullVersion(mContext)) {
            throw new PurchaseException();
        }
        List<String> trainingWords = new ArrayList<>();
        final String[] trainingArray = PreferencesHelper.getInstance().getTrainingAsArray(mContext);
        if (trainingArray != null) {
            trainingWords.addAll(Arrays.asList(trainingArray));
            trainingWords.remove(String.valueOf(id));
            PreferencesHelper.getInstance().setTraining(mContext, TextUtils.join(Constants.ARRAY_DELIMITER, trainingWords));
        }
        for (final TrainingType trainingType : TRAINING_TYPES) {
            PreferencesHelper.getInstance().removeTraining(mContext, trainingType, id);
        }
    }

    /**
     * A term that is blank after trimming returns null without opening the database. Lowercasing
     * uses the default locale.
     */
    @Nullable
    public WordModel[] search(String term) {
        WordModel[] result = null;

        term = term.toLowerCase().trim();
        if (TextUtils.isEmpty(term)) {
            return null;
        }

        Log.d(TAG, String.format(mContext.getString(R.string.format_text_to_search), term));

        final SQLiteDatabase db = this.getReadableDatabase();
        try {
            // Choosing the path needs only one Arabic letter anywhere in the term.
            result = isArabicText(term) ? arabicSearch(db, term) : otherSearch(db, term);
        } finally {
            db.close();
        }

        return result;
    }
}
