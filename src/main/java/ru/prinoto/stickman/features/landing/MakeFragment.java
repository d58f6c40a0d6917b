/*
 * Builds a landing tab whose buttons start a blank scene in MainEditor, open EditorLandingActivity
 * or Settings, and post a ShareSceneEvent. Its version label gains a crown while the user is
 * entitled to all perks. Each time the view resumes, showHintMaybe may schedule a popup tip
 * pointing at the autosaved-scenes area; it appears after a one-second delay, and only if the
 * fragment is still resumed by then.
 */
package ru.prinoto.stickman.features.landing;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.bugsnag.android.Bugsnag;
import com.example.subs3.IPurchases;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.help.TipsList;
import ru.prinoto.stickman.editor2.skeleton.landing.EditorLandingActivity;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.features.landing.events.ShareSceneEvent;
import ru.prinoto.stickman.features.settings.Settings;

public class MakeFragment extends Fragment {

    private static final String TAG = "makefragment";
    private View mShareBtn;

    /**
     * Resets the SceneManager singleton to an empty scene before launching MainEditor from the
     * host activity; the cartoon button triggers this.
     */
    public void doLoadEmpty() {
        SceneManager.getInstance().mSceneLoader.loadEmptyScene();

        Intent i = new Intent(requireActivity(), MainEditor.class);
        requireActivity().startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.landing_fragment_make, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.landing4_cartoon).setOnClickListener(v -> doLoadEmpty());
        view.findViewById(R.id.landing4_items).setOnClickListener(v -> {
                startActivity(new Intent(getActivity(), EditorLandingActivity.class));
        });
        view.findViewById(R.id.landing4_settings)
                .setOnClickListener(v -> startActivity(new Intent(getActivity(), Settings.class)));

        mShareBtn = view.findViewById(R.id.landing4_share);
        // Only posts a ShareSceneEvent on the default EventBus; this fragment does not subscribe
        // to that event itself.
        mShareBtn.setOnClickListener(view1 -> {
            EventBus.getDefault().post(new ShareSceneEvent());
        });

        // Bound to the view lifecycle owner, so updates stop with this view. The label reads app
        // name, then the version in parentheses, then a crown when entitled; otherwise it ends in
        // a trailing space.
        StickmanApp.sInstance.getPurchases().isEntitledToLive(IPurchases.AVAILABLE_PERKS.ALL).observe(getViewLifecycleOwner(), isEntitledToAll -> {
            String versionText = String.format("%s (%s) %s",
                    getString(R.string.appname),
                    EnvUtils.getVersionName(),
                    isEntitledToAll ? "👑" : "");
            ((TextView) view.findViewById(R.id.landing4_version)).setText(versionText);
        });

        mShareBtn.setVisibility(View.GONE);

        // Runs showHintMaybe on each resume of this view; the observer goes away with the view's
        // lifecycle.
        getViewLifecycleOwner().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            void onResume() {
                showHintMaybe();
            }
        });
    }

    /**
     * Shows nothing unless TipsList still allows tip 1010 and the autosaver has at least one
     * autosave; the popup itself is built one second later on a Handler tied to the calling
     * thread's looper.
     */
    public void showHintMaybe() {

        boolean showHint = TipsList.shouldShow(1010);

        showHint &= SceneManager.getInstance().mAutosaver.hasAny();

        if (showHint) {

            Runnable r = () -> {
                // The fragment may have paused during the delay; stopping here avoids
                // requireActivity and requireView on a detached fragment, and leaves the tip
                // unmarked.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    return;
                }

                PopupWindow popupWindow = new PopupWindow(requireActivity());
                LayoutInflater inflater = LayoutInflater.from(requireActivity());
                View hintContainer = inflater.inflate(R.layout.hint_popup, null);
                hintContainer.setBackgroundResource(R.drawable.tip_asymmetric_left);
                TextView hintText = hintContainer.findViewById(R.id.hint_text);
                hintText.setOnClickListener(v -> popupWindow.dismiss());
                hintText.setText(getString(R.string.hint_last_scenes));
                popupWindow.setWidth((int) getResources().getDimension(R.dimen.hint_width));
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.setOutsideTouchable(true);
                popupWindow.setContentView(hintContainer);
                View anchorView = requireView().findViewById(R.id.landing_autosaved_cont);
                // Half the anchor width is used on both axes: a 400 px wide anchor puts the popup
                // 200 px to the right of its bottom-left corner and 200 px below it.
                int offset = anchorView.getWidth() / 2;

                try {
                    popupWindow.showAsDropDown(anchorView, offset, offset, Gravity.LEFT);
                } catch (Exception e) {
                    e.printStackTrace();
                    Bugsnag.notify(e);
                }

                // Recorded even when showAsDropDown threw and the exception went to Bugsnag.
                TipsList.onShown(1010);
            };

            new Handler().postDelayed(r, 1000);
        }
    }
}
