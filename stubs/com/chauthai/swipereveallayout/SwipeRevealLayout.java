/*
 * Stand-in for com.chauthai.swipereveallayout, which no registry here serves: a small working
 * replacement written from the dictionary app's callers.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Its last child is the main view; dragging it to the left reveals the first child beneath it,
 * which should be aligned to the end. Released past half the way, the row stays open.
 */
public class SwipeRevealLayout extends FrameLayout {

    interface OnStateChangeListener {
        void onStateChanged(boolean open);
    }

    private final int mTouchSlop;
    private boolean mOpen;
    private boolean mDragging;
    private float mDownX;
    private float mDownTranslation;
    private OnStateChangeListener mListener;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View getMainView() {
        return getChildAt(getChildCount() - 1);
    }

    private int getRevealWidth() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    void setOnStateChangeListener(OnStateChangeListener listener) {
        mListener = listener;
    }

    void setOpen(boolean open) {
        mOpen = open;
        getMainView().setTranslationX(open ? -getRevealWidth() : 0);
        if (mListener != null) {
            mListener.onStateChanged(open);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getMainView().setTranslationX(mOpen ? -getRevealWidth() : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownTranslation = getMainView().getTranslationX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownTranslation = getMainView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                final float x = mDownTranslation + event.getX() - mDownX;
                getMainView().setTranslationX(Math.max(-getRevealWidth(), Math.min(0, x)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // On release the row jumps to open or shut at once. The library animates this
                // through ViewDragHelper.
                setOpen(getMainView().getTranslationX() < -getRevealWidth() / 2f);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
