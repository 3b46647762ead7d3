package com.telvatec.treadmill.fragment;

import android.app.Fragment;

/**
 * Common base of the tab fragments: a log tag named after the class.
 */
public class BaseFragment extends Fragment {
    protected final String TAG = this.getClass().getSimpleName();
}
