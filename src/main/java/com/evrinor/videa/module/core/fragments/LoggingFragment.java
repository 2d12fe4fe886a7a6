package com.evrinor.videa.module.core.fragments;

import android.support.v4.app.Fragment;

import com.evrinor.support.Logger;

/**
 * A generic {@link Fragment} subclass that has a predefined log tag.
 *
 */
public abstract class LoggingFragment extends Fragment {

    /**
     * The predefined log tag for this fragment
     */
    protected final String logTag = Logger.getTag(this.getClass());
}
