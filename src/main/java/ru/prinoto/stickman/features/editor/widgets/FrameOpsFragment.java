/*
 * Routes each panel button click to a MainEditor frame operation. The paste-scene button is
 * different: it goes through runOrPurchase with the ALL perk and opens SavedFragment. After every
 * click the fragment refreshes paste and delete availability and posts a RedrawRequestedEvent.
 * updateUI reads the SceneManager copy buffer and the current scene, and it also serves as the
 * IUpdatable update(). An observer on the ALL entitlement marks the paste-scene button activated
 * while the user lacks it.
 */
package ru.prinoto.stickman.features.editor.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.subs3.IPurchases;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.analytics2.Analytics2;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.features.landing.SavedFragment;

/**
 * Bottom panel with add, copy, paste and delete frame buttons
 */
public class FrameOpsFragment extends Fragment implements View.OnClickListener, IUpdatable {

    @BindView(R.id.frame_ops_add)
    public Button mAdd;
    @BindView(R.id.frame_ops_del)
    public Button mDelete;
    @BindView(R.id.frame_ops_copy)
    public Button mCopy;
    @BindView(R.id.frame_ops_paste)
    public Button mPaste;
    @BindView(R.id.frame_ops_paste_scene)
    public Button mPasteScene;
    @BindView(R.id.frame_ops_enforce_chunks)
    public Button mEpisodes;

    /**
     * Read from the app singleton when the fragment is constructed.
     */
    private IPurchases mPurchases = StickmanApp.sInstance.getPurchases();

    private void invalidate() {
        EventBus.getDefault().post(new MainEditor.RedrawRequestedEvent());
    }


    private void setListeners() {
        mAdd.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mCopy.setOnClickListener(this);
        mPaste.setOnClickListener(this);
        mPasteScene.setOnClickListener(this);
        mEpisodes.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The cast assumes MainEditor hosts this fragment; any other host throws a
        // ClassCastException.
        MainEditor a = (MainEditor) requireActivity();

        switch (view.getId()) {
            case R.id.frame_ops_add:
                a.addFrame();
                break;
            case R.id.frame_ops_copy:
                a.copyFrames();
                break;
            case R.id.frame_ops_del:
                a.deleteSelectedFrames();
                break;
            case R.id.frame_ops_paste:
                a.pasteFrames();
                break;
            case R.id.frame_ops_paste_scene:
                Analytics2.event("paste_scene_clicked");
                // SavedFragment is shown as a child of this fragment, through runOrPurchase with
                // the ALL perk.
                mPurchases.runOrPurchase(IPurchases.AVAILABLE_PERKS.ALL, () -> {
                    new SavedFragment().show(getChildFragmentManager(), "paste");
                });
                break;
            default:
                break;
        }

        // Runs after every click, including the default branch, so paste and delete reflect the
        // buffer and selection left by the operation.
        updateUI();
        invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_lay_frame_ops, null);
        ButterKnife.bind(this, root);

        // Returning true consumes touches on the panel background, so they do not reach views
        // underneath.
        root.setOnTouchListener((view, motionEvent) -> true);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Button states are set before the listeners exist, so the first click already sees
        // correct enabled states.
        updateUI();
        setListeners();

        // Bound to the view lifecycle owner, so observation stops when the view is destroyed. The
        // button is activated when hasAll is false.
        mPurchases.isEntitledToLive(IPurchases.AVAILABLE_PERKS.ALL).observe(getViewLifecycleOwner(), hasAll -> {
            mPasteScene.setActivated(!hasAll);
        });
    }

    public void updateUI() {
        // paste should be active when cp buffer is not empty
        boolean pasteEnabled = SceneManager.getInstance().mCPBuffer.hasFrameToPaste();
        // Disabled buttons are also dimmed to alpha 0.2.
        mPaste.setAlpha(pasteEnabled ? 1.0f : 0.2f);
        mPaste.setEnabled(pasteEnabled);
        // delete should be inactive when the selection can't be deleted
        boolean delEnabled = SceneManager.getInstance().getCurrentScene().canDeleteSelection();
        mDelete.setAlpha(delEnabled ? 1.0f : 0.2f);
        mDelete.setEnabled(delEnabled);
    }

    @Override
    public void update() {
        updateUI();
    }
}
