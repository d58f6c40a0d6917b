/*
 * Fragment whose view is the banner that AppodealDelegate provides for the host activity; both
 * view creation and refresh call showBanner.
 */
package ru.prinoto.stickman;

import ads.AdFragmentInterface;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SquareBanner extends Fragment implements AdFragmentInterface {

    /**
     * Public no-argument constructor, needed so the framework can recreate the fragment.
     */
    public SquareBanner() { }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View banner = AppodealDelegate.getBanner(requireActivity());
        AppodealDelegate.showBanner(requireActivity());
        return banner;
    }

    @Override
    public void refresh() {
        AppodealDelegate.showBanner(requireActivity());
    }
}
