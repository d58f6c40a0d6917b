/*
 * Drives the editor landing screen, which hosts three fragments: saved slots, bundled templates
 * and autosaved items. Opening a slot, a template or an autosaved file, or creating a new scene,
 * each runs a Completable from the UnitDrawingScene singleton on the scene's IO scheduler. All
 * four share mDefaultObserver, which shows a progress dialog and then opens SkeletonActivity on
 * success or reports the error. Template and autosave taps reach the activity as EventBus events.
 * It registers for them in onStart and unregisters in onStop, so events arrive only while the
 * activity is started. Slot deletion, copy and share go through a context menu whose items carry
 * the slot name in an Intent extra.
 */
package ru.prinoto.stickman.editor2.skeleton.landing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.connections.SceneConnection;
import ru.prinoto.stickman.editor2.help.TipsList;
import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.editor2.skeleton.SlotsFragment;
import ru.prinoto.stickman.editor2.skeleton.model.ItemAutosaver;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

public class EditorLandingActivity extends BaseActivity {

    private static final String TAG = "EditorLandingActivity";
    private SlotsFragment mSlots;
    private TemplatesFragment mTemplates;
    private AutosavedItemsFragment mAutosaved;
    /**
     * Holds the load subscriptions and the slot-delete subscriptions. It is cleared in onStop,
     * which disposes every pending operation.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * One observer instance is shared by createNew, openArchive and openTemplate. Its onSubscribe
     * runs on the subscribing (main) thread, so the progress dialog is shown from there.
     */
    private CompletableObserver mDefaultObserver = new CompletableObserver() {
        @Override
        public void onSubscribe(Disposable d) {
            mDisposables.add(d);
            showProgressDialog(R.string.loading);
        }

        @Override
        public void onComplete() {
            hideProgressDialog();
            startActivity(new Intent(EditorLandingActivity.this, SkeletonActivity.class));
        }

        @Override
        public void onError(Throwable e) {
            hideProgressDialog();
            UIUtils.unknownError(e);
        }
    };

    /**
     * Shows the autosave section and refreshes its list only when ItemAutosaver reports any
     * autosaved item; otherwise the section is hidden. onStart uses the result to decide whether
     * to offer the hint.
     */
    private boolean checkAutosavedItems() {
        final View container = findViewById(R.id.items_autosaved_container);
        if (mAutosaved.hasAny()) {
            container.setVisibility(View.VISIBLE);
            mAutosaved.update();
            return true;
        } else {
            container.setVisibility(View.GONE);
            return false;
        }
    }

    private void createNew() {
        UnitDrawingScene scene = UnitDrawingScene.getInstance();
        scene.createNew().subscribeOn(scene.assetsRepository().ioScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mDefaultObserver);
    }

    private boolean debugLoadSlots(View v) {
        mSlots.debugLoadFrom();
        return true;
    }

    /**
     * The useCustomDir flag is passed through to processLoad unchanged. Tapping a slot or an
     * autosaved file passes true; a long-press on a slot passes false.
     */
    private void openArchive(@Nonnull File selected, boolean useCustomDir) {
        UnitDrawingScene scene = UnitDrawingScene.getInstance();
        scene.processLoad(selected, useCustomDir).subscribeOn(scene.assetsRepository().ioScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mDefaultObserver);
    }

    public static void purchase(Activity activity) {
        SceneConnection.instance().purchase.launchPurchaseActivity(activity);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every activity result, whatever the request or result code, so both fragments
        // recompute their locked items after any child activity returns.
        mTemplates.updatePurchaseState();
        mSlots.updatePurchasesState();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the delete branch creates a subscription; copy and share are synchronous, so d
        // stays null for them.
        Disposable d = null;

        Intent i = item.getIntent();
        // The name comes from the Intent that onCreateContextMenu attached to every item. For
        // example, long-pressing a view tagged "foo" and choosing Delete (id 0) runs
        // doDeleteByName("foo") on the IO scheduler, then reloadAllSlots on the main thread.
        String name = i.getStringExtra("name");

        switch (item.getItemId()) {
            case 0:
                d = mSlots.doDeleteByName(name)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(mSlots::reloadAllSlots, UIUtils::unknownError);
                break;
            case 1:
                mSlots.copy(name);
                break;
            case 2:
                mSlots.share(name);
                break;
        }

        if (d != null) {
            mDisposables.add(d);
        }

        // Always reports the item as handled, including ids outside 0 to 2.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIUtils.basicWindowSetup(this);
        setContentView(R.layout.items_editor_landing);

        // find fragments
        mSlots = (SlotsFragment) getSupportFragmentManager().findFragmentById(R.id.open_item_frag);
        mTemplates = (TemplatesFragment) getSupportFragmentManager().findFragmentById(R.id.open_template_frag);
        mAutosaved = (AutosavedItemsFragment) getSupportFragmentManager().findFragmentById(R.id.open_autosaved_frag);

        // setup fragments
        File internalDir = new File(AppStatic.CUSTOM_ITEMS_DIR);
        File assetsDir = new File(AppStatic.CUSTOM_ITEMS_DIR_RO);
        // Both click paths resolve the file name against the fragment's mInitDir; a tap opens with
        // useCustomDir true and a long-press with false.
        mSlots.setup(internalDir, assetsDir, new SlotsFragment.OnSlotClickListener() {
            @Override
            public void onItemClick(int position, String filename) {
                File fileToOpen = new File(mSlots.mInitDir, filename);
                openArchive(fileToOpen, true);
            }

            @Override
            public void onItemLongClick(int position, String value, String prefix) {
                File fileToOpen = new File(mSlots.mInitDir, value);
                openArchive(fileToOpen, false);
            }

            @Override
            public void onSlotClick(int position) {

            }

            @Override
            public void onSlotLongClick(int position) {

            }
        }, true);

        // setup create new button
        Button btn = (Button) findViewById(R.id.land_editor_new);
        btn.setOnClickListener((v) -> createNew());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final Intent requestIntent = new Intent();
        // The view's tag must be non-null, because its toString() becomes the slot name. The item
        // ids 0, 1 and 2 set here are the cases switched on in onContextItemSelected.
        String name = v.getTag().toString();

        requestIntent.putExtra("name", name);
        MenuItem del = menu.add(0, 0, 0, getString(R.string.delete));
        del.setIntent(requestIntent);
        MenuItem copy = menu.add(0, 1, 0, getString(R.string.copy));
        copy.setIntent(requestIntent);
        MenuItem share = menu.add(0, 2, 0, getString(R.string.share));
        share.setIntent(requestIntent);
    }

    /**
     * MAIN thread mode is needed because the load's onSubscribe shows a dialog on the thread that
     * subscribes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OpenItemEvent event) {
        openArchive(event.fileToOpen, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OpenTemplateEvent event) {
        openTemplate(event.name);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Slots are reloaded on every start, so changes made in the editor show when the user
        // returns.
        mSlots.reloadAllSlots();

        if (checkAutosavedItems()) {
            showHintMaybe();
        }

        // Registered last, after the fragments are refreshed, and paired with unregister in
        // onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mDisposables.clear();
        EventBus.getDefault().unregister(this);
    }

    public void openTemplate(String templateName) {
        UnitDrawingScene scene = UnitDrawingScene.getInstance();
        scene.processLoadTemplate(templateName).subscribeOn(scene.assetsRepository().ioScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mDefaultObserver);
    }

    /**
     * Show a hint over autosaved items about what is there.
     */
    public void showHintMaybe() {
        // The same tip id is passed to onShown once the popup appears, which is how TipsList
        // records that the hint has been shown.
        final boolean shouldShow = TipsList.shouldShow(1011);
        if (!shouldShow || !ItemAutosaver.hasAny()) {
            return;
        }

        final Runnable r = () -> {
            // The runnable fires one second later, by which point the activity may have stopped;
            // showing a popup then is skipped.
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                return;
            }
            final PopupWindow pw = new PopupWindow(EditorLandingActivity.this);
            final View hintView = LayoutInflater.from(EditorLandingActivity.this).inflate(R.layout.hint_popup, null);

            hintView.setBackgroundResource(R.drawable.tip_asymmetric_left);

            TextView body = (TextView) hintView.findViewById(R.id.hint_text);
            body.setText(getString(R.string.hint_last_scenes));
            body.setOnClickListener(v -> {
                pw.dismiss();
            });

            pw.setWidth((int) getResources().getDimension(R.dimen.hint_width));
            pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A transparent background drawable together with outside-touchable lets a touch
            // outside the popup dismiss it, in addition to tapping the text.
            pw.setOutsideTouchable(true);
            pw.setContentView(hintView);

            final View anchorView = findViewById(R.id.items_autosaved_container);
            // Half the anchor's width is used as both the x and y offset. For example, a 600 px
            // wide anchor gives the popup an offset of 300 px right and 300 px below the anchor's
            // bottom edge.
            final int w = anchorView.getWidth() / 2;

            pw.showAsDropDown(anchorView, w, w, Gravity.LEFT);
            TipsList.onShown(1011);
        };
        // A no-argument Handler binds to the current thread's Looper, which is the main thread
        // here. The delay also lets the anchor be laid out, so getWidth() is non-zero.
        final Handler h = new Handler();
        h.postDelayed(r, 1000);
    }

}
