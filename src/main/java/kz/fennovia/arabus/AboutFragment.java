/*
 * Shows the About screen. newInstance takes no arguments, and onCreateView inflates fragment_about
 * without attaching it, so the fragment manager adds the view to its container.
 */
package kz.fennovia.arabus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * About tab: the app's name, version and a short description.
 */
public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_about, viewGroup, false);
    }

}
