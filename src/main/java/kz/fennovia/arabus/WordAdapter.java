/*
 * Binds an array of word models to a RecyclerView in which null entries are header rows, all
 * showing the same header name, and non-null entries are word rows. A word row has a foreground
 * that can be dragged left to reveal a background with favorite and training toggles. The toggles
 * write to the database, flip the model's flag and broadcast ACTION_REFRESH. Each row's horizontal
 * offset is kept per word id in mState so a recycled row rebinds at its own position; saveStates
 * and restoreStates carry that map through a Bundle as two parallel arrays, and refresh swaps in
 * new data, optionally clearing it.
 */
package kz.fennovia.arabus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.ToggleButton;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.ExceptionHelper;
import kz.fennovia.arabus.helpers.UtilitiesHelper;
import kz.fennovia.arabus.models.WordModel;

final class WordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private static final String EXTRA_ITEM_STATE_KEYS = "itemStateKeys";
    private static final String EXTRA_ITEM_STATE_VALUES = "itemStateValues";

    /**
     * Text shown by every header row.
     */
    private final String mHeaderName;

    private Context mContext;

    private WordModel[] mDataSet = null;
    /**
     * Foreground X per word id, between MIN_X (fully open) and 0 (closed); an id with no entry
     * binds at 0.
     */
    private final SparseArray<Float> mState;
    /**
     * Needed to stop the list from taking over a horizontal drag.
     */
    private RecyclerView mRecyclerView;

    WordAdapter(@NonNull Context context, String headerName, @NonNull RecyclerView recyclerView) {
        mContext = context;
        mHeaderName = headerName;

        mState = new SparseArray<>();
        mRecyclerView = recyclerView;
    }

    /**
     * Sets the shared header name and the thin typeface.
     */
    private void bindHeaderViewHolder(@NonNull HeaderViewHolder headerViewHolder) {
        headerViewHolder.mName.setText(mHeaderName);
        headerViewHolder.mName.setTypeface(UtilitiesHelper.getInstance()
                .getHelveticaNeueThin(mContext));
    }

    /**
     * Fills the texts, wires both toggles and the drag gesture, then restores the stored offset;
     * all listeners capture this item, so they are replaced on every bind.
     */
    private void bindItemViewHolder(@NonNull final ItemViewHolder itemViewHolder,
                                    @NonNull final WordModel item) {
        itemViewHolder.mWord.setText(item.getWord());
        itemViewHolder.mWord.setTypeface(UtilitiesHelper.getInstance().getArabicTypeFace(mContext));

        itemViewHolder.mOther.setText(item.getOther());
        itemViewHolder.mOther.setTypeface(UtilitiesHelper.getInstance()
                .getArabicTypeFace(mContext));

        itemViewHolder.mShortMeaning.setText(item.getShortMeaning());
        itemViewHolder.mShortMeaning.setTypeface(UtilitiesHelper.getInstance()
                .getHelveticaNeueThinItalic(mContext));

        itemViewHolder.mFavorites.setChecked(item.isFavorite());
        itemViewHolder.mFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The database changes before the model flag flips. If it throws,
                    // notifyDataSetChanged rebinds the row, so the toggle, already switched by the
                    // click, shows the model's unchanged state again.
                    if (item.isFavorite()) {
                        DatabaseHelper.getInstance(mContext).removeFavorite(item.getId());
                    } else {
                        DatabaseHelper.getInstance(mContext).addFavorite(item.getId());
                    }

                    item.setFavorite(!item.isFavorite());
                    sendRefreshBroadcast();
                } catch (Exception exception) {
                    notifyDataSetChanged();
                    ExceptionHelper.getInstance().displayException(mContext, exception);
                }
            }
        });

        itemViewHolder.mTraining.setChecked(item.isTraining());
        itemViewHolder.mTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same write-then-flip order as the favorite toggle, here for the training
                    // queue.
                    if (item.isTraining()) {
                        DatabaseHelper.getInstance(mContext).removeTraining(item.getId());
                    } else {
                        DatabaseHelper.getInstance(mContext).addTraining(item.getId());
                    }

                    item.setTraining(!item.isTraining());
                    sendRefreshBroadcast();
                } catch (Exception exception) {
                    notifyDataSetChanged();
                    ExceptionHelper.getInstance().displayException(mContext, exception);
                }
            }
        });

        // Measuring with UNSPECIFIED in both directions gives the background its natural size. The
        // foreground is then made at least as tall so it fully covers the background.
        itemViewHolder.mBackground.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        itemViewHolder.mForeground.setMinimumHeight(itemViewHolder.mBackground.getMeasuredHeight());

        itemViewHolder.mForeground.setOnTouchListener(new View.OnTouchListener() {
            // The negative background width, so fully dragged left the foreground exposes exactly
            // the background; a 240px background allows X from -240 to 0. It uses the measurement
            // taken just above.
            private final float MIN_X = -itemViewHolder.mBackground.getMeasuredWidth();
            private final float MAX_X = 0;
            // Drag threshold in pixels, set in the initializer because it needs mContext.
            private final float MIN_MOVEMENT_DISTANCE;

            private boolean mIsClick;
            private float mOffset;
            private float mBeginX;
            private float mPreviousX;

            {
                MIN_MOVEMENT_DISTANCE = mContext.getResources()
                        .getDimension(R.dimen.min_movement_distance);
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Stops any running snap so the finger takes over from the current X.
                            view.animate().cancel();

                            mIsClick = true;

                            mBeginX = motionEvent.getRawX();
                            // Keeps the grab point: with the row at -100 and the finger at raw
                            // 300, mOffset is -400, and moving the finger to 250 puts the row at
                            // -150.
                            mOffset = view.getX() - motionEvent.getRawX();

                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // The gesture becomes a drag only once the finger is beyond the
                            // threshold from its down point. The parent is then told not to
                            // intercept, so vertical scrolling cannot take the gesture.
                            if (Math.abs(motionEvent.getRawX() - mBeginX) > MIN_MOVEMENT_DISTANCE) {
                                mIsClick = false;

                                mRecyclerView.requestDisallowInterceptTouchEvent(true);
                            }

                            final float x = motionEvent.getRawX() + mOffset;

                            // Out-of-range positions are skipped rather than clamped, so the row
                            // stays at its last valid X. mPreviousX holds the X before each real
                            // move, giving the direction of the last step.
                            if (x >= MIN_X && x <= MAX_X && view.getX() != x) {
                                mPreviousX = view.getX();
                                view.setX(x);
                            }

                            return true;
                        case MotionEvent.ACTION_UP:
                            // A touch that never crossed the threshold counts as a tap and opens
                            // the article.
                            if (mIsClick) {
                                ArticleActivity.show(mContext, item.getId());
                            }
                            // falls through: store the position and snap the row
                        case MotionEvent.ACTION_CANCEL:
                            // Stored right away so a rebind before any snap ends still finds the
                            // current X.
                            mState.put(item.getId(), view.getX());

                            mRecyclerView.requestDisallowInterceptTouchEvent(false);

                            if (!mIsClick) {
                                // The snap follows the last step, not the whole drag: a rightward
                                // last step closes to MAX_X, a leftward one opens to MIN_X, and
                                // zero leaves the row where it is.
                                final float difference = view.getX() - mPreviousX;
                                Float targetX = null;

                                if (difference > 0) {
                                    targetX = MAX_X;
                                } else if (difference < 0) {
                                    targetX = MIN_X;
                                }

                                if (targetX != null) {
                                    // A 110 ms linear snap; its end listener stores the final X as
                                    // the row's state.
                                    view.animate().setDuration(110)
                                            .setInterpolator(new LinearInterpolator()).x(targetX)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animator) {
                                                    super.onAnimationEnd(animator);

                                                    mState.put(item.getId(),
                                                            itemViewHolder.mForeground.getX());
                                                }
                                            })
                                            .start();
                                }
                            }

                            break;
                        default:
                            // Other actions are not consumed.
                            return false;
                    }
                } catch (Exception exception) {
                    ExceptionHelper.getInstance().displayException(mContext, exception);
                }

                return true;
            }
        });

        // Needed because recycled holders keep the previous item's X; rows never moved bind at 0.
        itemViewHolder.mForeground.setX(mState.get(item.getId(), 0F));
    }

    private void sendRefreshBroadcast() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(new Intent(Constants.ACTION_REFRESH));
    }

    @Override
    public int getItemCount() {
        // A null data set shows an empty list.
        return mDataSet != null ? mDataSet.length : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are headers. mDataSet is read only for positions below getItemCount, so it
        // is non-null here.
        return mDataSet[position] == null ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                bindHeaderViewHolder((HeaderViewHolder) holder);
                break;
            default:
                bindItemViewHolder((ItemViewHolder) holder, mDataSet[position]);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder viewHolder;
        View view;

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dictionary_list_header, parent, false);
                viewHolder = new HeaderViewHolder(view);

                break;
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dictionary_list_item, parent, false);
                viewHolder = new ItemViewHolder(view);

                break;
        }

        return viewHolder;
    }

    /**
     * Passing resetItemState as true drops every stored offset, so all rows bind closed.
     */
    void refresh(WordModel[] dataSet, boolean resetItemState) {
        mDataSet = null;

        if (resetItemState) {
            mState.clear();
        }

        mDataSet = dataSet;
        notifyDataSetChanged();
    }

    /**
     * Pairs keys and values by index up to the shorter array and merges them into the current
     * state; a missing array changes nothing.
     */
    void restoreStates(Bundle bundle) {
        final int[] keys = bundle.getIntArray(EXTRA_ITEM_STATE_KEYS);
        final float[] values = bundle.getFloatArray(EXTRA_ITEM_STATE_VALUES);

        if (keys != null && values != null) {
            final int length = Math.min(keys.length, values.length);

            for (int index = 0; index < length; index++) {
                mState.put(keys[index], values[index]);
            }
        }
    }

    /**
     * Writes the state as parallel arrays in SparseArray key order, the format restoreStates reads
     * back.
     */
    void saveStates(Bundle bundle) {
        final int[] keys = new int[mState.size()];
        final float[] values = new float[keys.length];
        int key;

        for (int i = 0; i < keys.length; i++) {
            keys[i] = key = mState.keyAt(i);
            // Unboxing cannot fail here, since only non-null floats are put into mState.
            values[i] = mState.get(key);
        }

        bundle.putIntArray(EXTRA_ITEM_STATE_KEYS, keys);
        bundle.putFloatArray(EXTRA_ITEM_STATE_VALUES, values);
    }

    /**
     * Holds the single name view of a header row.
     */
    private static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mName;

        private HeaderViewHolder(View itemView) {
            super(itemView);

            mName = itemView.findViewById(R.id.name);
        }
    }

    /**
     * Holds a word row's texts, its two toggles and the two layers used by the swipe.
     */
    private static final class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mWord;
        private TextView mOther;
        private TextView mShortMeaning;

        private ToggleButton mFavorites;
        private ToggleButton mTraining;

        private View mForeground;
        private View mBackground;

        private ItemViewHolder(View itemView) {
            super(itemView);

            mWord = itemView.findViewById(R.id.word);
            mOther = itemView.findViewById(R.id.other);
            mShortMeaning = itemView.findViewById(R.id.meaning);

            mFavorites = itemView.findViewById(R.id.favorites);
            mTraining = itemView.findViewById(R.id.training);

            // Foreground is the draggable layer; background sits beneath it with the revealed
            // controls.
            mForeground = itemView.findViewById(R.id.foreground);
            mBackground = itemView.findViewById(R.id.background);
        }
    }
}
