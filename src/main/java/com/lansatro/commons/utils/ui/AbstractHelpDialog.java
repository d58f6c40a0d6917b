/*
 * Builds a DialogFragment whose whole view is a ViewPager, with pages from the adapter a subclass
 * returns for the child fragment manager. The pager's id is saved in onSaveInstanceState and
 * reused in onCreateView, so after recreation it matches the id the restored page fragments were
 * added under.
 */
package com.lansatro.commons.utils.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A dialog of help pages that are swiped through; subclasses give the pages.
 */
public abstract class AbstractHelpDialog extends DialogFragment {

    private static final String KEY_PAGER_ID = "help_pager_id";

    /**
     * Null until onCreateView runs.
     */
    protected ViewPager mPager;

    public abstract FragmentPagerAdapter createAdapter(FragmentManager fm);

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mPager = new ViewPager(requireContext());
        // the pager adapter finds its pages by the pager's id
        int pagerId = savedInstanceState != null ? savedInstanceState.getInt(KEY_PAGER_ID, View.NO_ID) : View.NO_ID;
        // A new id is generated only when none was saved; after a restore, a fresh id would not
        // match the restored pages.
        mPager.setId(pagerId != View.NO_ID ? pagerId : View.generateViewId());
        mPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The child fragment manager ties the pages to this dialog, so they are saved and restored
        // with it.
        mPager.setAdapter(createAdapter(getChildFragmentManager()));
        return mPager;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no view created there is no id to keep; the next onCreateView then generates one.
        if (mPager != null) {
            outState.putInt(KEY_PAGER_ID, mPager.getId());
        }
    }
}
