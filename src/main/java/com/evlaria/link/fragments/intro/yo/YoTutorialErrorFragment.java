package com.evlaria.link.fragments.intro.yo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlaria.link.R;

/**
 * YoTutorialErrorFragment
 *
 * Second page of the Yo / IFTTT tutorial: what to check when the action did not run.
 */
public class YoTutorialErrorFragment extends Fragment {

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and empty.
     */
    public YoTutorialErrorFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_yo_tutorial_error, container, false);
    }
}
