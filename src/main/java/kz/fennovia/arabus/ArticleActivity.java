/*
 * Shows one dictionary article, chosen by a word id carried in the launching intent, with its
 * text, a favorite toggle, a training toggle and a list of words that share its root. show() adds
 * the id to history and then starts the screen. onCreate builds the root-word adapter before the
 * first refresh, because refreshRootWords needs it. It closes the screen when no article is found
 * and registers for ACTION_REFRESH only when one is. Each toggle writes to the database and then
 * broadcasts ACTION_REFRESH, so this screen and every other registered listener reload from the
 * database.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.ExceptionHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;
import kz.fennovia.arabus.helpers.UtilitiesHelper;
import kz.fennovia.arabus.models.ArticleModel;
import kz.fennovia.arabus.models.WordModel;

public class ArticleActivity extends AppCompatActivity {

    /**
     * Intent extra key for the word id. show() writes it and refresh() reads it back from the
     * launching intent.
     */
    private static final String EXTRA_WORD_ID = "wordId";

    /**
     * Replaced on every refresh. The click listeners read its id when they are clicked, so they
     * always act on the article loaded last.
     */
    private ArticleModel mArticleModel;

    /**
     * Created in setupRecyclerView, which onCreate calls before the first refresh.
     * refreshRootWords, onSaveInstanceState and onRestoreInstanceState all assume it is non-null.
     */
    private WordAdapter mRootWordsAdapter;
    /**
     * Reloads the article on every ACTION_REFRESH broadcast, including the ones this activity
     * sends after a toggle. It passes refreshTexts=false, so the text views keep their content and
     * only the buttons and root words are re-synced.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                refresh(false, false);
            } catch (Exception ex) {
                ExceptionHelper.getInstance().displayException(ArticleActivity.this, ex);
            }
        }

    };

    /**
     * Re-reads the article each time. A missing extra yields id 0. Text views are filled only when
     * refreshTexts is true. Returns false when there is no article, and then buttons and root words
     * are left untouched.
     */
    private boolean refresh(boolean scrollToTop, boolean refreshTexts) {
        // The id always comes from the intent that started the activity, so every reload fetches
        // the same article again with fresh favorite and training flags.
        int wordId = getIntent().getIntExtra(EXTRA_WORD_ID, 0);
        mArticleModel = DatabaseHelper.getInstance(this).getArticle(wordId);

        if (mArticleModel != null) {
            if (refreshTexts) {
                TextView wordView = findViewById(R.id.word);
                wordView.setText(mArticleModel.getWord());
                wordView.setTypeface(UtilitiesHelper.getInstance().getArabicTypeFace(ArticleActivity.this));
                TextView otherView = findViewById(R.id.other);
                otherView.setText(mArticleModel.getOther());
                otherView.setTypeface(UtilitiesHelper.getInstance().getArabicTypeFace(ArticleActivity.this));
                TextView meaningView = findViewById(R.id.meaning);
                meaningView.setText(mArticleModel.getMeaning());
                meaningView.setTypeface(UtilitiesHelper.getInstance().getHelveticaNeueThinItalic(ArticleActivity.this));
            }

            setupButtons();
            refreshRootWords(scrollToTop);

            return true;
        }

        return false;
    }

    private void refreshRootWords(boolean scrollToTop) {
        // Clears the list first. If getRootWords returns null, the list stays empty instead of
        // still showing the previous root words.
        mRootWordsAdapter.refresh(null, scrollToTop);

        WordModel[] rootWords = DatabaseHelper.getInstance(this).getRootWords(mArticleModel.getId(), mArticleModel.getRoot());
        if (rootWords != null) {
            List<WordModel> arrayList = new ArrayList<>();
            // A null entry goes first, ahead of the root words, and the adapter is built with a
            // title string. For example, three root words become a four-element array [null, w1,
            // w2, w3].
            arrayList.add(null);
            arrayList.addAll(Arrays.asList(rootWords));
            rootWords = arrayList.toArray(new WordModel[arrayList.size()]);
            mRootWordsAdapter.refresh(rootWords, scrollToTop);
        }
    }

    private void sendRefreshBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.ACTION_REFRESH));
    }

    private void setupButtons() {
        // search
        View searchView = findViewById(R.id.search);

        // setupButtons runs on every successful refresh. setOnClickListener replaces the previous
        // listener, so repeated refreshes do not stack handlers.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(ArticleActivity.this, HomeActivity.class);
                    // CLEAR_TOP closes the activities above an existing HomeActivity in the task,
                    // this one included. The extra asks HomeActivity to focus its search field.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(Constants.EXTRA_FOCUS_SEARCH, true);
                    startActivity(intent);
                } catch (Exception ex) {
                    ExceptionHelper.getInstance().displayException(ArticleActivity.this, ex);
                }
            }
        });

        // favorite
        final View favoritesContainer = findViewById(R.id.favoritesContainer);
        final ToggleButton favorites = findViewById(R.id.favorites);

        favorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A ToggleButton flips its checked state before the click listener runs, so
                    // isChecked() here is the state the user just chose.
                    if (favorites.isChecked()) {
                        DatabaseHelper.getInstance(ArticleActivity.this).addFavorite(mArticleModel.getId());
                    } else {
                        DatabaseHelper.getInstance(ArticleActivity.this).removeFavorite(mArticleModel.getId());
                    }
                    favoritesContainer.setEnabled(favorites.isChecked());
                    // This activity's own receiver also gets the broadcast. It reloads the article
                    // and resets both toggles from the stored flags.
                    sendRefreshBroadcast();
                } catch (Exception ex) {
                    ExceptionHelper.getInstance().displayException(ArticleActivity.this, ex);
                }
            }
        });

        // setChecked does not fire the OnClickListener, so syncing the toggle from the model never
        // writes to the database.
        favorites.setChecked(mArticleModel.isFavorite());
        favoritesContainer.setEnabled(favorites.isChecked());

        // training
        final View trainingContainer = findViewById(R.id.trainingContainer);
        final ToggleButton training = findViewById(R.id.training);

        training.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (training.isChecked()) {
                        DatabaseHelper.getInstance(ArticleActivity.this).addTraining(mArticleModel.getId());
                    } else {
                        DatabaseHelper.getInstance(ArticleActivity.this).removeTraining(mArticleModel.getId());
                    }
                    trainingContainer.setEnabled(training.isChecked());
                    sendRefreshBroadcast();
                } catch (Exception ex) {
                    // When the database call or the broadcast throws, the toggle is flipped back
                    // so it shows the state it had before the click.
                    training.setChecked(!training.isChecked());
                    ExceptionHelper.getInstance().displayException(ArticleActivity.this, ex);
                }
            }
        });

        training.setChecked(mArticleModel.isTraining());
        trainingContainer.setEnabled(training.isChecked());
    }

    private void setupRecyclerView() {
        RecyclerView rootWordsRecyclerView = findViewById(R.id.recyclerView);
        // The root-word list uses the possible_root_word string as the adapter's title text.
        mRootWordsAdapter = new WordAdapter(this, getString(R.string.possible_root_word), rootWordsRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rootWordsRecyclerView.setLayoutManager(layoutManager);
        rootWordsRecyclerView.setAdapter(mRootWordsAdapter);
        // The item count changes with each article's root words, so the list is not declared
        // fixed-size. Nested scrolling is turned off for this list.
        rootWordsRecyclerView.setHasFixedSize(false);
        rootWordsRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        rootWordsRecyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * History is written before the activity starts, so an id is recorded even if no article
     * exists for it and the screen then closes at once.
     */
    public static void show(@NonNull Context context, int wordId) {
        PreferencesHelper.getInstance().addHistory(context, wordId);
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra(EXTRA_WORD_ID, wordId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);

        setSupportActionBar(findViewById(R.id.toolbar));

        // setup action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setupRecyclerView();
        // The first load fills the text views and scrolls the list to the top. When it returns
        // false, finish() runs and the receiver is never registered.
        if (!refresh(true, true)) {
            finish();
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_REFRESH));
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, which happens only when the article loaded.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // The toolbar's up arrow just finishes this screen, returning to whatever is below
                // it in the back stack.
                case android.R.id.home:
                    finish();
                    return true;
            }
        } catch (Exception ex) {
            ExceptionHelper.getInstance().displayException(this, ex);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so the adapter already exists, and the saved states are
        // applied after the first refresh has filled it.
        mRootWordsAdapter.restoreStates(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mRootWordsAdapter.saveStates(outState);
    }

}
