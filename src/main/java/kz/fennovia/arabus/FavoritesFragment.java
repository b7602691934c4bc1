/*
 * The favorites tab lists the words marked favorite in the database, in a WordAdapter with no
 * title. onCreateView builds the list and loads it scrolled to the top. After recreation,
 * onActivityCreated restores the adapter's states and reloads without scrolling. An ACTION_REFRESH
 * broadcast, such as the one the article screen sends after a toggle, reloads the list through a
 * receiver registered in onCreate and removed in onDestroy.
 */
package kz.fennovia.arabus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.ExceptionHelper;
import kz.fennovia.arabus.models.WordModel;

public class FavoritesFragment extends Fragment {

    private WordAdapter mAdapter;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Reloads keep the current scroll position.
                refresh(false);
            } catch (Exception ex) {
                ExceptionHelper.getInstance().displayException(getContext(), ex);
            }
        }

    };

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    private void refresh(boolean scrollToTop) {
        // The result goes to the adapter unchanged, with no leading null entry and nothing done
        // for a null result.
        WordModel[] words = DatabaseHelper.getInstance(getContext()).getFavorites();
        mAdapter.refresh(words, scrollToTop);
    }

    private void setupRecyclerView(@NonNull View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // A null title, unlike the history and root-word lists.
        mAdapter = new WordAdapter(getContext(), null, recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the adapter exists. Its saved states are restored before the
        // reload.
        if (savedInstanceState != null) {
            // restore states
            mAdapter.restoreStates(savedInstanceState);
            // refresh data
            refresh(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // register local receiver
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_REFRESH));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_favorites, viewGroup, false);
        setupRecyclerView(view);
        // The first load scrolls the list to the top.
        refresh(true);
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver stays active while the view is
        // destroyed and rebuilt.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter writes its own states into the same bundle. onActivityCreated reads them
        // back.
        mAdapter.saveStates(outState);
    }

}
