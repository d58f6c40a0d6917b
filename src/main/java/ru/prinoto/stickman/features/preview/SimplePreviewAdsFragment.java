/*
 * Simple preview with an ad overlay. inflateOverlay supplies a layout holding a remove-ad button
 * and a slot. A square banner fragment is added to that slot once the view is created. The
 * remove-ad button opens the purchase screen. If setting up interstitials or the banner throws,
 * the host activity is closed.
 */
package ru.prinoto.stickman.features.preview;

import ads.AdFragmentInterface;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.lansatro.animation2.R;

import javax.annotation.Nullable;

import ru.prinoto.stickman.InterstitialCallback;
import ru.prinoto.stickman.SquareBanner;
import ru.prinoto.stickman.utils.IntentConnections;

public class SimplePreviewAdsFragment extends SimplePreviewFragment {

    private static class AdsOverlay extends FrameLayout {

        AdsOverlay(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.preview_ads_container, this, true);
            View removeAd = v.findViewById(R.id.preview_remove_ad);
            // Tapping remove-ad starts the purchase intent built by IntentConnections.
            removeAd.setOnClickListener(view -> {
                getContext().startActivity(IntentConnections.purchase(getContext()));
            });
        }

        boolean isVisible() {
            return getVisibility() == VISIBLE;
        }

        AdFragmentInterface injectBannerFragment(FragmentManager fm) {
            SquareBanner squareBanner = new SquareBanner();

            // The banner is retained and committed allowing state loss, so adding it does not
            // throw if state was already saved.
            squareBanner.setRetainInstance(true);
            fm.beginTransaction().add(R.id.ad_fragment_subst, squareBanner).commitAllowingStateLoss();
            return squareBanner;
        }
    }

    private AdsOverlay mAdsOverlay;

    public static SimplePreviewAdsFragment getInstance(SimplePreviewPresenter presenter) {
        SimplePreviewAdsFragment fragment = new SimplePreviewAdsFragment();
        fragment.setPresenter(presenter);
        return fragment;
    }

    @Override
    protected ViewGroup inflateOverlay() {
        // This is the only place mAdsOverlay is set, so onViewCreated relies on it having run
        // first.
        mAdsOverlay = new AdsOverlay(requireActivity());
        return mAdsOverlay;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any exception here closes the whole activity instead of leaving the preview without its
        // banner.
        try {
            InterstitialCallback.init(requireActivity());
            mAdsOverlay.injectBannerFragment(getChildFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
            requireActivity().finish();
        }
    }
}
