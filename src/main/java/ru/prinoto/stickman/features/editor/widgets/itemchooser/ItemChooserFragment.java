/*
 * A fragment that shows a single RecyclerView and switches it between a packs adapter and an items
 * adapter at the presenter's direction. It creates the presenter and adapters in onCreate and
 * builds the list in onViewCreated. It attaches itself to the presenter and EventBus in onStart
 * and detaches in onStop. The search dialog debounces typing for 500 ms before it queries, the
 * config dialog filters items by a chosen subset of packs, and the range dialog adds an item
 * across a span of frames.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.UIUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.features.editor.events.UpdateEvent;
import ru.prinoto.stickman.features.editor.widgets.IUpdatable;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter.ItemsAdapter;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.packsadapter.PacksAdapter;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.ManifestUpdateEvent;
import ru.prinoto.stickman.units.manifest.Query;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

public class ItemChooserFragment extends Fragment implements ItemChooserContract.View, IUpdatable {

    public static final String PACK_AD_SUBST = "~download";

    private PacksAdapter mPacksAdapter;
    private ItemsAdapter mItemsAdapter;

    /**
     * Holds subscriptions created by range-add operations.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * Holds pack-list fetches started by showConfigDialog; onDestroy clears them.
     */
    private CompositeDisposable mPacksRequests = new CompositeDisposable();

    public ItemChooserPresenter mPresenter;

    private RecyclerView mList;

    private TextWatcher mOnSearchTextChangedListener = new TextWatcher() {
        // Created without a Looper argument, so it posts to the looper of the thread that
        // constructs the fragment.
        private Handler mHandler = new Handler(msg -> {
            mPresenter.getItemsPresenter().onSearchQuery(msg.obj.toString());
            return true;
        });

        @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Each edit cancels the pending query and reschedules it after 500 ms, so only text
            // left unchanged for 500 ms is searched: typing "cat" quickly runs a single query for
            // "cat".
            mHandler.removeMessages(0);
            Message message = mHandler.obtainMessage(0);
            message.obj = editable.toString();
            mHandler.sendMessageDelayed(message, 500);
        }
    };

    private void doShowConfigDialog(Collection<String> packs) {
        // choose subset of packs
        List<String> availablePacks = new ArrayList<>(packs);
        String[] items = new String[availablePacks.size()];
        for (int i=0; i<availablePacks.size(); i++) {
            String packName = availablePacks.get(i);
            // Dialog labels are translated pack names, while availablePacks keeps the raw names in
            // the same order for mapping back.
            items[i] = Manifest.getInstance().getPack(packName).translatePackName();
        }

        boolean[] checked = new boolean[availablePacks.size()];
        // With no earlier query, every pack starts unchecked; otherwise a pack is checked if the
        // last query contains it.
        final Query query = mPresenter.getItemsPresenter().getLastQuery();
        if (query != null) {
            for (int i=0; i<availablePacks.size(); i++){
                checked[i] = query.contains(availablePacks.get(i));
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_pack)
                .setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> {})
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The item listener does nothing, so the selection is read from the list's
                    // checked positions when OK is pressed; entries can be false after unchecking,
                    // hence the valueAt test.
                    SparseBooleanArray sca = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
                    List<String> pks = new ArrayList<>();
                    for (int i=0; i<sca.size(); i++) {
                        if (sca.valueAt(i)) {
                            pks.add(availablePacks.get(sca.keyAt(i)));
                        }
                    }

                    // Choosing no pack returns to the packs list instead of running an empty
                    // query.
                    if (pks.isEmpty()) {
                        showPacksList();
                    } else {
                        Query query1 = new Query(pks.toArray(new String[0]));
                        mPresenter.getItemsPresenter().query(query1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {});

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any activity result refreshes the items list.
        mItemsAdapter.notifyDataSetChanged();
    }

    public boolean onBackPressed() {
        // Returning false when the packs list is showing leaves the back press to the caller;
        // otherwise the items presenter decides.
        if (mList.getAdapter() == mPacksAdapter) {
            return false;
        }

        return mPresenter.getItemsPresenter().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Presenter and adapters are made once per fragment instance, and both adapters share the
        // presenter.
        mPresenter = new ItemChooserPresenter();
        mItemsAdapter = new ItemsAdapter(requireActivity(), mPresenter);
        mPacksAdapter = new PacksAdapter(requireActivity(), mPresenter);
    }

    @Override
    public void onDestroy() {
        mPacksRequests.clear();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from XML are not applied.
        final View inflate = inflater.inflate(R.layout.frag_lay_item_chooser2, null);
        return inflate;
    }

    @Override
    public void onError(Throwable error) {
        UIUtils.unknownError(error);
    }

    @Override
    public void onItemAdded(Item item) {
        EventBus.getDefault().post(new UpdateEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ManifestUpdateEvent event) {
        // A manifest change refreshes both adapters on the main thread.
        mItemsAdapter.notifyDataChanged();
        mPacksAdapter.notifyDataChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter chooses the list to show here, which relies on mList from onViewCreated
        // already existing.
        mPresenter.onSetView(this, mItemsAdapter, mPacksAdapter);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaching means presenter callbacks arriving after stop find no view and are dropped.
        mPresenter.onClearViews();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list is built in code, filling the container, with a one-column grid.
        mList = new RecyclerView(requireActivity());
        ((FrameLayout)view.findViewById(R.id.item_chooser_cont_items))
                .addView(mList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mList.setLayoutManager(new CustomLayoutManager(requireActivity(), 1));
    }

    @Override
    public void purchase() {
        final Intent intent = IntentConnections.purchase(requireActivity());
        startActivity(intent);
    }

    @Override
    public void showAddItemOnRangeDialog(Item item) {
        Scene scene = SceneManager.getInstance().getCurrentScene();
        VisualRangeOpsFragment rangeFragment = VisualRangeOpsFragment.create(
                scene,
                getString(R.string.range_add_on),
                "items");
        // The proposed range runs from the current frame to five frames later, bounded by the
        // frame count: at frame 3 of 20 it is 3 to 8.
        rangeFragment.setInitialRange(scene.getCurrentIndex(), scene.getCurrentIndex() + 5, scene.getFramesNumber());
        rangeFragment.setApplyCallback((startIndex, endIndex) -> {
            // Adds the item on the frames between the chosen indices and tracks the subscription.
            Disposable disposable = mPresenter.addItemOnFrames(item, scene.getFramesRange(startIndex, endIndex));
            mDisposables.add(disposable);
            return true;
        });

        rangeFragment.show(getChildFragmentManager(), "add");
    }

    @Override
    public void showConfigDialog() {
        // Fetches the packs, then opens the dialog on the main thread; a failure goes to onError.
        mPacksRequests.add(mPresenter.getPacksPresenter().getPacks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(packs -> doShowConfigDialog(packs), this::onError));
    }

    @Override
    public void showItemsList() {
        mList.setAdapter(mItemsAdapter);
    }

    @Override
    public void showPacksList() {
        mList.setAdapter(mPacksAdapter);
        // Refreshes the packs adapter after the switch so it shows current data.
        mPacksAdapter.notifyDataSetChanged();
    }

    @Override
    public void showSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        EditText sst = new EditText(getActivity());
        // Typing goes through the debounced watcher, so results update while the dialog stays
        // open.
        sst.addTextChangedListener(mOnSearchTextChangedListener);
        sst.setHint(com.appodeal.ads.R.string.search_hint);
        builder.setView(sst);
        builder.setTitle(R.string.search);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void update() {

    }

    /**
     * Logs and swallows IndexOutOfBoundsException during layout so the list does not crash, and
     * turns off predictive item animations.
     */
    private static class CustomLayoutManager extends GridLayoutManager{

        CustomLayoutManager(Context context, int pSpanCount) {
            super(context, pSpanCount);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException rec){
                Log.e("ICF", "rec", rec);
            }
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }
}
