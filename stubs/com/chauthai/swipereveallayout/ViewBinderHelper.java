/*
 * Stand-in for com.chauthai.swipereveallayout, which no registry here serves: a small working
 * replacement written from the dictionary app's callers.
 */
package com.chauthai.swipereveallayout;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps each row's open or closed state by its id, across recycling and, through the bundle,
 * across recreation.
 */
public class ViewBinderHelper {

    private static final String BUNDLE_OPEN_IDS = "swipeRevealLayoutOpenIds";

    private final Set<String> mOpenIds = new HashSet<>();

    public void bind(SwipeRevealLayout layout, final String id) {
        layout.setOnStateChangeListener(null);
        layout.setOpen(mOpenIds.contains(id));
        layout.setOnStateChangeListener(new SwipeRevealLayout.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean open) {
                if (open) {
                    mOpenIds.add(id);
                } else {
                    mOpenIds.remove(id);
                }
            }
        });
    }

    public void saveStates(Bundle outState) {
        outState.putStringArrayList(BUNDLE_OPEN_IDS, new ArrayList<>(mOpenIds));
    }

    public void restoreStates(Bundle inState) {
        if (inState != null && inState.getStringArrayList(BUNDLE_OPEN_IDS) != null) {
            mOpenIds.addAll(inState.getStringArrayList(BUNDLE_OPEN_IDS));
        }
    }
}
