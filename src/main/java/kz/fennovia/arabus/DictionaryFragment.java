/*
 * The dictionary tab. It lists either the viewing history, when no search text is set, or the
 * search results for the text entered in the host activity's toolbar field. A search is submitted
 * with the keyboard's search action and triggers a "not found" dialog when nothing matches. The
 * search text and the adapter's states survive recreation through the saved bundle. The fragment
 * reloads on ACTION_REFRESH from a receiver registered in onCreate and removed in onDestroy.
 */
package kz.fennovia.arabus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.ExceptionHelper;
import kz.fennovia.arabus.models.WordModel;

public class DictionaryFragment extends Fragment {

    private static final String EXTRA_SEARCH_TEXT = "searchText";

    private WordAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Null or empty selects history mode. It is set only by a non-empty search submit or by a
     * restored bundle. An empty submit leaves it unchanged, so after one search the list stays in
     * search mode until the fragment is recreated.
     */
    private String mSearchText;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(@NonNull Context context, Intent intent) {
            try {
                // Broadcast reloads keep the scroll position and never show the not-found dialog.
                refresh(false, false);
            } catch (Exception ex) {
                ExceptionHelper.getInstance().displayException(context, ex);
            }
        }

    };

    public static DictionaryFragment newInstance() {
        return new DictionaryFragment();
    }

    private void refresh(boolean scrollToTop, boolean notFoundAlert) {
        WordModel[] words;

        // TextUtils.isEmpty is true for both null and "", so either selects the history list.
        if (TextUtils.isEmpty(mSearchText)) {
            words = DatabaseHelper.getInstance(getContext()).getHistory();
            if (words != null) {
                List<WordModel> arrayList = new ArrayList<>();
                // As with root words, a null entry goes ahead of the history, and the adapter
                // carries a title string. Two history words become [null, h1, h2]. A null history
                // stays null and is passed on as is.
                arrayList.add(null);
                arrayList.addAll(Arrays.asList(words));
                words = arrayList.toArray(new WordModel[arrayList.size()]);
            }
        } else {
            words = DatabaseHelper.getInstance(getContext()).search(mSearchText);
        }

        mAdapter.refresh(words, scrollToTop);
        if (scrollToTop) {
            // The adapter is told to scroll and the list is also scrolled to position 0 here.
            mRecyclerView.scrollToPosition(0);
        }

        if (notFoundAlert) {
            // Only the search submit passes true, and only with non-empty text, so the history
            // list never triggers the dialog.
            if ((words == null) || (words.length == 0)) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getContext().getString(R.string.not_found))
                        .setCancelable(true)
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }

                        })
                        .create()
                        .show();
            }
        }
    }

    private void setupRecyclerView(@NonNull View view) {
        mRecyclerView = view.findViewById(R.id.recyclerView);
        // The adapter's title is previously_viewed_words, matching the history mode of this list.
        mAdapter = new WordAdapter(getContext(), getString(R.string.previously_viewed_words), mRecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, whose first refresh used the null text set in onCreate. The
        // restored text is applied only here, so the list is reloaded once more in the mode it had
        // before recreation.
        if (savedInstanceState != null) {
            // restore search text
            mSearchText = savedInstanceState.getString(EXTRA_SEARCH_TEXT);
            // restore states
            mAdapter.restoreStates(savedInstanceState);
            // refresh data
            refresh(false, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init
        mSearchText = null;
        // register local receiver
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_REFRESH));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_dictionary, viewGroup, false);

        // The search field is in the host activity's layout, not this fragment's, so it is looked
        // up through getActivity().
        final EditText search = getActivity().findViewById(R.id.dictionaryToolbar);
        search.setText(mSearchText);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the IME search action is handled and consumed. Other actions, and a submit
                // that throws, return false.
                if (id == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        if (!TextUtils.isEmpty(search.getText())) {
                            mSearchText = search.getText().toString();
                            refresh(true, true);
                        }
                        ((HomeActivity) getActivity()).closeKeyboard();
                        return true;
                    } catch (Exception ex) {
                        ExceptionHelper.getInstance().displayException(getContext(), ex);
                    }
                }
                return false;
            }
        });

        // recycler view
        setupRecyclerView(view);
        // The first load scrolls to the top without the not-found dialog.
        refresh(true, false);

        return view;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves null while in history mode. The restore in onActivityCreated then keeps history
        // mode.
        outState.putString(EXTRA_SEARCH_TEXT, mSearchText);
        mAdapter.saveStates(outState);
    }

}
