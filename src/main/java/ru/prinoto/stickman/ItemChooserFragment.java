/*
 * Lets the user pick items from installed packs and place them on the current scene, either on the
 * current frame or on a chosen range of frames. One RecyclerView switches between two adapters:
 * PacksAdapter lists packs, and ItemsAdapter shows a list (mGoods) that setAll, setSearchResult,
 * setUserDefined or setDir rebuild from the shared Manifest and its current config. Tapping a pack
 * writes that pack into the current config and rebuilds the item list, while tapping an item goes
 * through addItemOnScene, which inserts at mInsertPoint and records an undo step. A local
 * broadcast refreshes the pack list when unpacking finishes, and onBackPressed walks back from a
 * directory to the full list and then to the packs.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CountryPolicy;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.prinoto.stickman.editor2.images.TimestampSignature;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Manifest.AuthorAdItem;
import ru.prinoto.stickman.units.Manifest.ConfigItem;
import ru.prinoto.stickman.units.Manifest.Dir;
import ru.prinoto.stickman.units.Manifest.EditorAdItem;
import ru.prinoto.stickman.units.Manifest.IItem;
import ru.prinoto.stickman.units.Manifest.Item;
import ru.prinoto.stickman.units.Manifest.Navigate;
import ru.prinoto.stickman.units.Manifest.Pack;
import ru.prinoto.stickman.units.Manifest.RewardAdItem;
import ru.prinoto.stickman.units.Manifest.SearchItem;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.utils.DialogUtils;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

public class ItemChooserFragment extends Fragment {

    private Scene mCurrentScene;
    private RecyclerView mList;
    private TextView mOverlay;

    private SceneManager mSceneManager = SceneManager.getInstance();
    private ItemsAdapter mItemsAdapter = new ItemsAdapter();
    private PacksAdapter mPacksAdapter = new PacksAdapter();
    private UPoint mInsertPoint = new UPoint(0, 0);
    /**
     * Sentinel entry in the pack list: it draws the download tile instead of a real pack and opens
     * the pack offer dialog when tapped.
     */
    private static final String PACK_AD_SUBST = "~download";

    /**
     * Out-parameter filled by Manifest.search and then copied into mGoods by setSearchResult; it
     * is reused for every query.
     */
    private List<Item> mSearchResult = new LinkedList<Item>();

    /**
     * Items whose full name is null count as unavailable and open the purchase screen instead. The
     * undo snapshot is written after instantiation, so it includes the new item. The list is then
     * refreshed so the row colours follow the new state, and the stage view is redrawn. Exceptions
     * from the scene propagate to the click and range callbacks, which report them.
     */
    private void addItemOnScene(Item item, List<Frame> frames) throws Exception {
        if (mItemsAdapter.isAvailable(item)) {
            mCurrentScene.instantiateItemOnFrames(item, mInsertPoint, frames);
            mCurrentScene.writeUndo();
            Analytics.event("chars", "added", item.mSystemName);
            mItemsAdapter.notifyDataSetChanged();
            ((MainActivity2)getActivity()).mStickmanView.invalidate();
        } else {
            Analytics.event("purchase", "purchase_screen_opened", "from_items");
            startActivity(IntentConnections.purchase(getActivity()));
        }
    }

    /**
     * Rebuilds the pack list each time the unpack service announces that unpacking is ready;
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mPacksUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPacksAdapter.update();
        }
    };

    private TextWatcher mOnSearchTextChangedListener = new TextWatcher() {

        // The Handler takes the looper of the thread that builds the fragment, so the search runs
        // there. A blank or whitespace-only query restores the full config list; any other query
        // is run through Manifest.search and then shown.
        private Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String text = msg.obj.toString();
                if (TextUtils.isEmpty(text.trim())) {
                    mItemsAdapter.setAll();
                } else {
                    Manifest.getInstance().search(text, mSearchResult);
                    mItemsAdapter.setSearchResult();
                }
                return true;
            }
        });

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Debounce: each edit cancels the pending what=0 message and posts a new one 500 ms
            // later. Typing "abc" quickly therefore runs a single search for "abc", half a second
            // after the last key.
            mHandler.removeMessages(0);
            Message msg = mHandler.obtainMessage(0);
            msg.obj = s.toString();
            mHandler.sendMessageDelayed(msg, 500);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_lay_item_chooser2, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mItemsAdapter.notifyDataSetChanged();
    }

    public boolean onBackPressed() {
        // Returning false lets the caller handle back while the pack list is visible; every other
        // case is consumed here.
        if (mList.getAdapter() == mPacksAdapter) {
            return false;
        }
        // The lookup uses Navigate.equals. If a navigate row is found and its flag says it does
        // not lead to packs, we are inside a directory, so back restores the full list. Otherwise,
        // including search results that have no navigate row (index -1), back returns to the pack
        // list.
        int navigateIndex = mItemsAdapter.mGoods.indexOf(new Navigate(true));
        if (navigateIndex != -1 && !((Navigate) mItemsAdapter.getItem(navigateIndex)).mBackToPacks) {
            mItemsAdapter.setAll();
        } else {
            showPacksList();
        }
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentScene = mSceneManager.getCurrentScene();
        if (mCurrentScene == null){
            getActivity().finish();
        }

        // The application instance is used as the context, and the receiver is paired with the
        // unregister call in onDestroy.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(
                mPacksUpdateListener, new IntentFilter("UnpackService.action_unpacking_ready"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mPacksUpdateListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no packs selected there is nothing to list, so the pack list is shown first.
        if (Manifest.getInstance().mCurrentConfig.isEmpty()) {
            showPacksList();
        } else {
            showItemsList();
            mItemsAdapter.setAll();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The RecyclerView is built in code and added to fill the container; both adapters later
        // share this one list.
        mList = new RecyclerView(getActivity());
        ((FrameLayout)view.findViewById(R.id.item_chooser_cont_items)).addView(mList,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        mOverlay = (TextView) view.findViewById(R.id.item_chooser_overlay);
        // The overlay holds the hint for an empty custom pack; setUserDefined shows it and the
        // list switches hide it.
        mOverlay.setText(Html.fromHtml(getString(R.string.custom_pack_hint)));
    }

    /**
     * Sets the scene point that later additions use, then rebuilds the item list for the current
     * config.
     */
    public void init(UPoint insert) {
        mInsertPoint = insert;
        mItemsAdapter.setAll();
    }

    public void showItemsList() {
        EnvUtils.isTablet();
        // The list uses a single-column grid. Switching adapters also rebuilds the items through
        // onConfigChanged.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        mList.setLayoutManager(layoutManager);
        mList.setAdapter(mItemsAdapter);
        mItemsAdapter.onConfigChanged();
        mOverlay.setVisibility(View.GONE);
    }

    public void showPacksList() {
        EnvUtils.isTablet();
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        mList.setLayoutManager(layoutManager);
        mList.setAdapter(mPacksAdapter);
        mPacksAdapter.notifyDataSetChanged();
        mOverlay.setVisibility(View.GONE);
    }

    private void launchPackDownloader() {

    }

    /**
     * Shows the pack tiles: the installed packs in a fixed priority order, followed by the
     * custom-pack entry "~userpack".
     */
    private class PacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<String> mPacks = new LinkedList<String>();

        private PacksAdapter() {
            update();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v = inflater.inflate(R.layout.pack_chooser_elem, null);
            holder = new PackPosterHolder(v);
            ((PackPosterHolder)holder).mThumb = (ImageView)v.findViewById(R.id.pack_chooser_elem_thumb);
            ((PackPosterHolder)holder).mText = (TextView)v.findViewById(R.id.pack_chooser_elem_text);

            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            lp.setMargins(ScrProps.scale(5), 0, ScrProps.scale(5), ScrProps.scale(5));
            holder.itemView.setLayoutParams(lp);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String pack = mPacks.get(position);
            PackPosterHolder packHolder = (PackPosterHolder)holder;
            // Recycled holders may still carry a context menu listener or a pending image load
            // from a real pack. The special tiles therefore drop the listener and clear the image
            // load before setting a local drawable, so a late load cannot overwrite it.
            if ("~userpack".equals(pack)) {
                packHolder.mText.setText(getContext().getText(R.string.custom_pack));
                packHolder.itemView.setOnCreateContextMenuListener(null);
                Glide.with(ItemChooserFragment.this).clear(packHolder.mThumb);
                packHolder.mThumb.setImageResource(R.drawable.test_share);
            } else if (PACK_AD_SUBST.equals(pack)) {
                packHolder.mText.setText(getContext().getText(R.string.download_packs));
                packHolder.itemView.setOnCreateContextMenuListener(null);
                Glide.with(ItemChooserFragment.this).clear(packHolder.mThumb);
                packHolder.mThumb.setImageResource(R.drawable.download_pack);
            } else {
                // The "pack:" prefixed model string is resolved by the image loader set up for
                // this app, and the thumbnail cross-fades in over 100 ms.
                Glide.with(ItemChooserFragment.this)
                        .load("pack:" + pack)
                        .transition(DrawableTransitionOptions.withCrossFade(100))
                        .into(packHolder.mThumb);
                Manifest.Pack p = Manifest.getInstance().getPack(pack);
                if (p == null) {
                    return;
                } else {
                    packHolder.mText.setText(p.getTranslatedName());
                    packHolder.itemView.setOnCreateContextMenuListener(
                            new PacksContextMenuListener(pack));
                }
            }

            // The lambda captures the pack name of this binding, so a recycled view always acts on
            // the pack it currently shows.
            packHolder.itemView.setOnClickListener(v -> {
                if (PACK_AD_SUBST.equals(pack)) {
                    DialogUtils.askIfUserWantsPacks(getActivity());
                } else {
                    // Switching to the item list runs setAll with the old config first. The branch
                    // below then replaces that list with the user pack or with the newly chosen
                    // pack.
                    showItemsList();
                    if ("~userpack".equals(pack)) {
                        mItemsAdapter.setUserDefined();
                    } else {
                        Manifest.getInstance().mCurrentConfig.setConfig(pack);
                        // The author-ad row in setAll appears only when one of the two community
                        // packs is the chosen one.
                        Manifest.getInstance().mCurrentConfig.mShowVkAd = "vk.gr1".equals(pack) || "vk.gr2".equals(pack);
                        mItemsAdapter.setAll();
                    }
                }

            });
        }

        @Override
        public int getItemCount() {
            return mPacks.size();
        }

        /**
         * Reloads the available packs and ranks them. Packs in the map get their listed priority
         * and every other pack gets 0. Example: "jungle" (20) against "christmas" (12) gives 8, so
         * the ascending sort puts christmas first, and the reverse below puts jungle first.
         */
        void update() {
            mPacks.clear();
            mPacks.addAll(SceneManager.getAvailablePacks());
            final Map<String, Integer> mVisibleOrder = new HashMap<String, Integer>() {
                {
                    // the least prio
                    put("lansatro.space", 10);
                    put("lansatro.vio", 11);
                    put("christmas", 12);
                    put("puppet", 13);
                    put("pack.author2", 14);
                    put("pack.author1", 15);
                    put("vk.gr2", 16);  // second
                    put("vk.gr1", 17);  // first
                    put("newstickman", 18);
                    put("lansatro.farm", 19);
                    put("jungle", 20);
                    // common default ranking is 0
                }
                @Override
                public Integer get(Object k) {
                    // Unknown names must return 0 rather than null, or unboxing in the comparator
                    // would throw.
                    if (containsKey(k))
                        return super.get(k);
                    return 0;
                }
            };
            // Subtraction cannot overflow here because every rank lies between 0 and 20.
            Collections.sort(mPacks, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return mVisibleOrder.get(lhs) - mVisibleOrder.get(rhs);
                }
            });
            // The community packs are removed after sorting when the country policy hides them;
            // the ranks of the other packs are unaffected.
            if (CountryPolicy.hideCommunityPack()) {
                mPacks.remove("vk.gr1");
                mPacks.remove("vk.gr2");
            }
            // Reversal puts the highest rank first. Unranked packs end up last, with their
            // original order reversed, because the sort is stable.
            Collections.reverse(mPacks);
            // The custom pack is always appended last, after the reversal, so it stays at the
            // bottom.
            mPacks.add("~userpack");
            notifyDataSetChanged();
        }

        private class PackPosterHolder extends RecyclerView.ViewHolder {

            TextView mText;
            ImageView mThumb;

            PackPosterHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Long-press menu for installed external packs, offering delete and info. Packs without
         * readable metadata get no menu.
         */
        private class PacksContextMenuListener implements View.OnCreateContextMenuListener {
            String mPackName;
            ExternalPack.PackMeta mMeta;

            final int INFO = 1;
            final int DELETE = 2;

            PacksContextMenuListener(String packName) {
                mPackName = packName;
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // A failed read leaves mMeta as it was. It starts as null, so the first open
                // without metadata shows no menu.
                try {
                    String path = ExternalPack.getPath(mPackName, ExternalPack.ASSET.META);
                    mMeta = ExternalPack.PackMeta.getFromFile(path);
                } catch (IOException e) {
                    // never mind
                }

                // Built-in packs, which have no metadata or are not present as external packs,
                // return before any menu entries are added.
                if (mMeta == null || !ExternalPack.packExists(mMeta.mSysName)) {
                    return;
                }

                menu.add(0, DELETE, 0, R.string.delete);
                menu.add(1, INFO, 0, R.string.info);

                // One listener serves both entries and dispatches on item id. After a delete,
                // update() rebuilds the pack tiles so the removed pack disappears.
                MenuItem.OnMenuItemClickListener listener = item -> {
                    if (item.getItemId() == DELETE) {
                        try {
                            ExternalPack.deletePack(mMeta.mSysName);
                            ExternalPack.onPackDeleted(mMeta);
                            update();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Cannot delete pack", Toast.LENGTH_SHORT).show();
                        }
                    } else if (item.getItemId() == INFO) {
                        // %d requires the metadata version to be an integer type;
                        // Locale.getDefault() controls how the number is formatted.
                        String text = String.format(Locale.getDefault(), "Name: %s, version %d",
                                        mMeta.mSysName, mMeta.version);
                        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                };
                // The listener is attached to each added entry.
                for (int i = 0, n = menu.size(); i < n; i++) {
                    menu.getItem(i).setOnMenuItemClickListener(listener);
                }
            }
        }
    }

    /**
     * Adapter for the item list. Each entry of mGoods is a plain item, a directory or a service
     * row (navigate, editor offer, config, author ad, search, reward), and each maps to its own
     * view type.
     */
    class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Replaced in place by the set* methods; getItem, getItemCount and onBackPressed read it
         * directly.
         */
        private LinkedList<IItem> mGoods = new LinkedList<>();
        boolean mAll = false;   // flag if "mGoods" contains all the elements FROM USER-SELECTED CONFIG (ALL SEARCHABLE)
        boolean mIsSearch = false;
        boolean mRewardOption = false;
        /**
         * Applied to every text view the holders create.
         */
        private Typeface mMediumTF = Typeface.DEFAULT;

        public ItemsAdapter() {
        }

        void onConfigChanged() {
            setAll();
        }

        /**
         * Returns the first directory entry with exactly this name, or null when the list has
         * none.
         */
        private Dir findDirIn(LinkedList<IItem> l, String aName) {
            for (IItem item : l) {
                if (item instanceof Dir) {
                    Dir dir = (Dir) item;
                    if (dir.mDirName.equals(aName)) {
                        return dir;
                    }
                }
            }
            return null;
        }

        /**
         * Rebuilds the list from every pack in the current config. The navigate-to-packs row goes
         * in first. For normal configs the editor offer, the optional author ad, the config row
         * and the search row follow, and then each pack's contents. Hidden and read-only custom
         * items are then filtered out and the list is sorted by IItem's ordering.
         */
        private void setAll() {
            if (mCurrentScene == null) {
                getActivity().finish();
                return;
            }
            mGoods.clear();
            mOverlay.setVisibility(View.GONE);
            // Copying into a HashSet drops duplicate pack names before the packs are looked up.
            Set<String> packs = new HashSet<>();
            packs.addAll(Manifest.getInstance().mCurrentConfig);
            Pack[] custom = Manifest.getInstance().getPacks(packs);

            mGoods.add(new Navigate(true));
            // isUserDefinedPack() is read here, before mUserDefinedPack is reset at the end of
            // this method.
            if (!Manifest.getInstance().mCurrentConfig.isUserDefinedPack()) {
                mGoods.add(new EditorAdItem());

                if (Manifest.getInstance().mCurrentConfig.mShowVkAd) {
                    mGoods.add(new AuthorAdItem());
                }

                mGoods.add(new ConfigItem());
                mGoods.add(new SearchItem());
            }

            // Null entries in the returned array are skipped, so names without a loaded pack add
            // nothing.
            for (Pack pack:custom) {
                if (pack != null)
                    mGoods.addAll(pack);
            }

            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);
            Collections.sort(mGoods);

            mAll = true;
            mIsSearch = false;
            // Leaving the user pack here means a later remove from the custom pack will not
            // re-open setUserDefined.
            Manifest.getInstance().mCurrentConfig.mUserDefinedPack = false;

            notifyDataSetChanged();
        }

        /**
         * Shows the latest mSearchResult with the editor offer and search rows, so the user can
         * search again. No navigate row is added, so back from here goes to the pack list.
         */
        private void setSearchResult() {
            mGoods.clear();
            mGoods.addAll(mSearchResult);

            mGoods.add(new EditorAdItem());
            mGoods.add(new SearchItem());

            // почти копипаста
            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);
            Collections.sort(mGoods);

            mAll = false;
            mIsSearch = true;

            notifyDataSetChanged();
        }

        /**
         * Lists the user's own pack under a back-to-packs row. When that pack is empty the hint
         * overlay is shown instead. Unlike the other lists, this one is not sorted.
         */
        private void setUserDefined() {
            mGoods.clear();
            mGoods.add(new Navigate(true));
            Manifest.getInstance().mCurrentConfig.mUserDefinedPack = true;
            Set<Item> udf = Manifest.getInstance().getUserDefinedPack();

            if (udf.isEmpty()) {
                showOverlay();
            } else {
                mGoods.addAll(udf);
            }

            mAll = false;

            // почти копипаста
            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);

            notifyDataSetChanged();
        }

        /**
         * Opens a directory by name. The name must match a directory in the current mGoods;
         * otherwise, for example on a search list without that directory, the call does nothing.
         */
        private void setDir(String d) {
            Dir dir = findDirIn(mGoods, d);

            if (dir == null) return;

            mGoods.clear();
            // A false flag makes this row, and back, lead to the full list rather than to the
            // packs.
            mGoods.add(new Navigate(false));
            mGoods.addAll(dir.mItems);

            Manifest.removeHiddenItems(mGoods);
            Manifest.removeReadOnlyCustomItems(mGoods);
            Collections.sort(mGoods);

            mAll = false;
            mIsSearch = false;

            notifyDataSetChanged();
        }

        private void showOverlay() {
            mOverlay.setVisibility(View.VISIBLE);
        }

        public Object getItem(int index) {
            return mGoods.get(index);
        }

        @Override
        public int getItemCount() {
            return mGoods.size();
        }

        /**
         * The instanceof checks run in this fixed order, and anything unmatched is treated as a
         * plain item (type 0).
         */
        @Override
        public int getItemViewType(int position) {
            Object obj = getItem(position);

            if (obj instanceof Dir) {
                return 1;
            } else if (obj instanceof EditorAdItem) {
                return 2;
            } else if (obj instanceof ConfigItem) {
                return 3;
            } else if (obj instanceof Navigate) {
                return 4;
            } else if (obj instanceof AuthorAdItem) {
                return 5;
            } else if (obj instanceof SearchItem) {
                return 6;
            } else if (obj instanceof RewardAdItem){
                return 7;
            } else {
                return 0;
            }
        }

        /**
         * An item counts as available exactly when it has a full name; onBindViewHolder,
         * addItemOnScene and the context menu all rely on this rule.
         */
        public boolean isAvailable(Item item) {
            return item.getFullName() != null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            if (viewType == 1) {
                View v = inflater.inflate(R.layout.item_chooser_dir, null);
                holder = new DirHolder(v);
                ((DirHolder)holder).mText = (TextView)v.findViewById(R.id.item_name);
                ((DirHolder)holder).mText.setTypeface(mMediumTF);
            } else if (viewType == 2) {
                View v = inflater.inflate(R.layout.in_list_offer, null);
                holder = new EditorAdHolder(v);
                ((TextView)((EditorAdHolder)holder).itemView.findViewById(R.id.ad_items)).setTypeface(mMediumTF);
            } else if (viewType == 3) {
                View v = inflater.inflate(R.layout.in_list_offer_config, null);
                holder = new ConfigHolder(v);
                ((TextView)((ConfigHolder)holder).itemView.findViewById(R.id.text1)).setTypeface(mMediumTF);
            } else if (viewType == 4) {
                View v = inflater.inflate(R.layout.in_list_navigate, null);
                holder = new NavigateHolder(v);
                ((TextView)((NavigateHolder)holder).itemView.findViewById(R.id.navigate_up)).setTypeface(mMediumTF);
            } else if (viewType == 5) {
                // Types 5 and 7 reuse the NavigateHolder and SearchHolder classes, because those
                // holders only wrap the inflated view.
                View v = inflater.inflate(R.layout.in_list_ad, null);
                holder = new NavigateHolder(v);
                ((TextView)((NavigateHolder)holder).itemView.findViewById(R.id.text1)).setTypeface(mMediumTF);
            } else if (viewType == 6) {
                View v = inflater.inflate(R.layout.in_list_search, null);
                holder = new SearchHolder(v);
                ((TextView)((SearchHolder)holder).itemView.findViewById(R.id.text1)).setTypeface(mMediumTF);
            } else if (viewType == 7) {
                View v = inflater.inflate(R.layout.in_list_reward, null);
                holder = new SearchHolder(v);
            } else {
                View v = inflater.inflate(R.layout.item_chooser_elem, null);
                holder = new ItemHolder(v);
                ((ItemHolder) holder).mText = (TextView) v.findViewById(R.id.item_name);
                ((ItemHolder) holder).mText.setTypeface(mMediumTF);
                ((ItemHolder) holder).mAuthor = (TextView) v.findViewById(R.id.item_author);
                ((ItemHolder) holder).mAuthor.setTypeface(mMediumTF);
                ((ItemHolder) holder).mThumb = (ImageView) v.findViewById(R.id.item_thumb);
                ((ItemHolder)holder).mBlock = (ImageView)v.findViewById(R.id.item_thumb_block);
                ((ItemHolder)holder).mMultiframed = (ImageView)v.findViewById(R.id.item_multiframed_badge);
            }

            // Holders are inflated without a parent, so full-width layout params are set here.
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final IItem item = (IItem) getItem(position);

            switch (getItemViewType(position)) {
                case 0: {
                    Item chooserItem = (Item) item;
                    boolean available = isAvailable(chooserItem);

                    ItemHolder itemHolder = (ItemHolder) holder;

                    itemHolder.mText.setText(chooserItem.mHumanName);
                    // Unavailable items get this pink tint on both the name and the thumbnail
                    // block; available ones get white.
                    int accentColor = Color.parseColor("#ffafaf");
                    itemHolder.mText.setTextColor(available ? Color.WHITE : accentColor);

                    String stickFullName = chooserItem.makeFullName();
                    File stickFile = new File(chooserItem.getFullPath());
                    // File.lastModified returns 0 for a missing file. Using the timestamp as the
                    // cache signature reloads the thumbnail whenever the item file changes.
                    long timestamp = stickFile.lastModified();
                    Glide.with(ItemChooserFragment.this)
                            .load("item:" + stickFullName)
                            .apply(new RequestOptions().signature(new TimestampSignature(timestamp)))
                            .transition(DrawableTransitionOptions.withCrossFade(200))
                            .into(itemHolder.mThumb);

                    // The author line stays INVISIBLE rather than GONE, so every row keeps the
                    // same height.
                    if (TextUtils.isEmpty(chooserItem.mAuthor) || BuildType.isAmazon()) {
                        itemHolder.mAuthor.setVisibility(View.INVISIBLE);
                    } else {
                        itemHolder.mAuthor.setText(chooserItem.mAuthor);
                        itemHolder.mAuthor.setVisibility(View.VISIBLE);
                    }

                    itemHolder.mBlock.setBackgroundColor(available ? Color.WHITE : accentColor);
                    itemHolder.mMultiframed.setVisibility(chooserItem.mMultiframed ? View.VISIBLE : View.GONE);

                    // The context menu listener is rebuilt on every bind because holders are
                    // recycled between items.
                    ItemsContextMenuListener listener = new ItemsContextMenuListener(chooserItem);
                    holder.itemView.setOnCreateContextMenuListener(listener);
                    break;
                }
                case 1: {
                    DirHolder dirHolder = (DirHolder) holder;
                    Dir d = (Dir) item;
                    dirHolder.mText.setText(d.mDirName);
                    break;
                }
            }

            // Every view type, including the service rows, gets a click listener for the entry it
            // now shows.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new OnItemClickListener(item));
        }

        /**
         * Stores the flag, and rebuilds only when the full list is showing, so search, directory
         * and user-pack lists are left as they are.
         */
        public void toggleRewardOption(boolean add) {
            mRewardOption = add;
            if (mAll) {
                setAll();
            }
        }

        private class OnItemClickListener implements View.OnClickListener {

            IItem item;

            OnItemClickListener(IItem item) {
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                // Clicks that arrive after the fragment is detached are ignored.
                if (getActivity() == null || item == null) return;

                if (item instanceof Item) {
                    try {
                        // A plain click always adds the item to the current frame only; range
                        // insertion goes through the context menu.
                        addItemOnScene((Item) item, Collections.singletonList(mCurrentScene.currentFrame()));
                    } catch (Exception e) {
                        DevTools.sendStacktrace(getActivity(), e);
                        e.printStackTrace();
                    }

                } else if (item instanceof Dir) {
                    setDir(((Dir) item).mDirName);
                } else if (item instanceof EditorAdItem) {
                    getActivity().startActivity(IntentConnections.itemsEditor(getActivity()));
                } else if (item instanceof ConfigItem) {
                    showConfigDialog();
                } else if (item instanceof Navigate) {
                    // The flag on the navigate row decides whether back leads to the pack list or
                    // to the full item list.
                    if (((Navigate)item).mBackToPacks) {
                        showPacksList();
                    } else {
                        setAll();
                    }
                } else if (item instanceof SearchItem) {
                    search();
                } else if (item instanceof AuthorAdItem) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://social.example/app_community"));
                    startActivity(i);
                } else if (item instanceof RewardAdItem) {
                    toggleRewardOption(false);
                }
            }
        }

        /**
         * Long-press menu for a plain item: delete for custom items, add to or remove from the
         * user pack, and add over a frame range.
         */
        private class ItemsContextMenuListener implements View.OnCreateContextMenuListener {
            Item mItem;

            final int DELETE = 1;
            final int ADD_TO_DEFINED = 2;
            final int REMOVE_FROM_DEFINED = 3;
            final int ADD_ON_RANGE = 4;

            ItemsContextMenuListener(Item item) {
                mItem = item;
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Only custom items can be deleted, and only items with a full name can join the
                // user pack.
                if (mItem.mType == Item.TYPE.CUSTOM) {
                    menu.add(0, DELETE, 0, R.string.delete);
                }
                if (mItem.getFullName() != null) {
                    boolean inUserPack = Manifest.getInstance().isItemInUDF(mItem.makeFullName());
                    menu.add(0, inUserPack ? REMOVE_FROM_DEFINED : ADD_TO_DEFINED, 0,
                            inUserPack ? R.string.delete_from_custompack : R.string.add_to_custompack);
                }
                // Range insertion is always offered, but the handler below does nothing when the
                // scene has fewer than 2 frames.
                menu.add(0, ADD_ON_RANGE, 0, getString(R.string.range_add_on));

                final ItemsContextMenuListener itemsContextMenuListener = this;
                MenuItem.OnMenuItemClickListener listener = item -> {
                    if (item.getItemId() == DELETE) {

                        Manifest.getInstance().deleteCustomItem(mItem);
                        Manifest.getInstance().updateCustomPack();
                        mItemsAdapter.setAll();

                        // After a delete the list is rebuilt and the custom directory is reopened
                        // by its translated name. setDir quietly stays on the full list if that
                        // directory is no longer there.
                        Pack customPack = Manifest.getInstance().getPack("@");
                        if (customPack != null) {
                            String customDir = customPack.translate("custom");
                            mItemsAdapter.setDir(customDir);
                        }

                    } else if (item.getItemId() == ADD_TO_DEFINED) {
                        Manifest.getInstance().addItemToUDF(mItem.makeFullName());
                        Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    } else if (item.getItemId() == REMOVE_FROM_DEFINED) {
                        Manifest.getInstance().removeItemFromUDF(mItem.makeFullName());
                        Toast.makeText(getActivity(), "Removed", Toast.LENGTH_SHORT).show();
                        // Removing an entry refreshes the list only while the user pack itself is
                        // showing; adding does not change the visible list.
                        if (Manifest.getInstance().mCurrentConfig.mUserDefinedPack) {
                            setUserDefined();
                        }
                    } else if (item.getItemId() == ADD_ON_RANGE){

                        if (mCurrentScene.getFramesNumber() < 2) {
                            return true;
                        }

                        VisualRangeOpsFragment frag = VisualRangeOpsFragment.create(mCurrentScene,
                                getString(R.string.range_add_on), "items");

                        // The proposed range runs from the current frame to five frames later. The
                        // frame count is passed along as the upper bound, for example current
                        // index 3 of 6 frames gives 3..8 with a limit of 6.
                        frag.setInitialRange(mCurrentScene.getCurrentIndex(),
                                mCurrentScene.getCurrentIndex() + 5, mCurrentScene.getFramesNumber());

                        // The callback later inserts this item on every frame in the chosen range,
                        // through the same availability check and undo step as a plain click.
                        frag.setCallback((from, to) -> {
                            try {
                                List<Frame> frames = mCurrentScene.getFramesRange(from, to);
                                addItemOnScene(itemsContextMenuListener.mItem, frames);
                            } catch (Exception e) {
                                e.printStackTrace();
                                DevTools.sendStacktrace(getActivity(), e);
                            }
                        });
                        frag.show(getChildFragmentManager(), "add");
                    }

                    return true;
                };
                for (int i = 0, n = menu.size(); i < n; i++) {
                    menu.getItem(i).setOnMenuItemClickListener(listener);
                }
            }
        }

        private class DirHolder extends RecyclerView.ViewHolder {

            TextView mText;

            DirHolder(View itemView) {
                super(itemView);
            }
        }

        private class ItemHolder extends RecyclerView.ViewHolder {

            TextView mText;
            TextView mAuthor;
            ImageView mThumb;
            ImageView mBlock;
            ImageView mMultiframed;

            ItemHolder(View itemView) {
                super(itemView);
            }
        }

        private class EditorAdHolder extends RecyclerView.ViewHolder {
            EditorAdHolder(View itemView) {
                super(itemView);
            }
        }

        private class ConfigHolder extends RecyclerView.ViewHolder {
            ConfigHolder(View itemView) {
                super(itemView);
            }
        }

        private class NavigateHolder extends RecyclerView.ViewHolder {
            NavigateHolder(View itemView) {
                super(itemView);
            }
        }

        private class SearchHolder extends RecyclerView.ViewHolder {
            SearchHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * The dialog has no buttons. Each edit triggers the debounced search, which updates the list
     * behind the dialog.
     */
    private void search() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        EditText textField = new EditText(getActivity());
        textField.addTextChangedListener(mOnSearchTextChangedListener);
        textField.setHint(R.string.search_hint);

        builder.setView(textField);
        builder.setTitle(R.string.search);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showConfigDialog() {
        // The hidden custom-items pack "@" and "common" are never offered, and the community packs
        // are left out when the country policy hides them.
        Set<String> packsNames = new HashSet<>(Manifest.getInstance().getPacksNames());
        packsNames.remove("@");    // hidden system pack with custom items
        packsNames.remove("common");
        if (CountryPolicy.hideCommunityPack()) {
            packsNames.remove("vk.gr1");
            packsNames.remove("vk.gr2");
        }

        // This list fixes the order of the dialog rows, so a row position maps back to its system
        // name through this list.
        final ArrayList<String> packsSysNames = new ArrayList<>();
        for (String pack : packsNames) {
            packsSysNames.add(pack);
        }

        CharSequence[] packsTranslations = new CharSequence[packsSysNames.size()];
        for (int i = 0; i < packsSysNames.toArray().length; i++) {
            String packSysName = (String) packsSysNames.get(i);
            packsTranslations[i] = Manifest.getInstance().getPack(packSysName).getTranslatedName();
        }

        // Packs already in the config start ticked. Config names that are not offered are ignored.
        final boolean[] checked = new boolean[packsSysNames.size()];
        final ItemChooserFragment fragment = this;

        Manifest.Config config = Manifest.getInstance().mCurrentConfig;
        for (String pack:config) {
            int index = packsSysNames.indexOf(pack);
            if (index != -1) {
                checked[index] = true;
            }
        }

        // создаем строитель
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(R.string.choose_pack)  // заголовок
                .setMultiChoiceItems(packsTranslations, checked, (dialog, which, isChecked) -> {
                })
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> {
                            AlertDialog dlg = (AlertDialog) dialog;
                            // The checked positions are read from the dialog's list when OK is
                            // pressed, so the empty multi-choice callback is enough.
                            SparseBooleanArray sba = dlg.getListView().getCheckedItemPositions();

                            // The config is rebuilt from scratch, and the author-ad flag is
                            // cleared because a pack click is the only place that sets it.
                            config.clear(true);
                            config.mShowVkAd = false;

                            // keyAt gives the row position and valueAt whether it is ticked, since
                            // unticked positions can remain with false. Example: ticks at rows 0
                            // and 2 add packsSysNames[0] and packsSysNames[2].
                            for (int i = 0; i < sba.size(); i++) {
                                if (sba.valueAt(i)) {
                                    config.add(packsSysNames.get(sba.keyAt(i)));
                                }
                            }
                            // Unticking every pack leaves nothing to list, so the pack list is
                            // shown instead.
                            if (config.isEmpty()) {
                                fragment.showPacksList();
                            } else {
                                mItemsAdapter.onConfigChanged();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                })
                ;
        AlertDialog alert = ad.create();
        alert.show();
    }

}
