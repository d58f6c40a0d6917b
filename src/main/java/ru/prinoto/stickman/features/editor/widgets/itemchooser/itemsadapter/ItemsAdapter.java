/*
 * Binds the presenter's element list to a RecyclerView. Each element class maps to a view-type
 * number, and each number to a layout and holder. Clicks and long-press menus on rows are
 * forwarded to the presenter, which owns the list. Only dir and item rows get per-position
 * content; the other rows show their layout unchanged. The adapter also serves as the presenter's
 * view, refreshing all rows and launching links or the item editor on request.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;

import ru.prinoto.stickman.editor2.images.TimestampSignature;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.ItemChooserContract;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.pack.UserDefinedPack;
import ru.prinoto.stickman.utils.IntentConnections;

public class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemsAdapterContract.View {
    
    private static final String TAG = "ItemsAdapter";

    /**
     * Activity used to inflate rows, load thumbnails, build menu text and start activities.
     */
    private Activity mCtx; 
    
    /**
     * Typeface applied to every text view found when holders are created.
     */
    private Typeface mMediumTF = Typeface.DEFAULT;
    
    private ItemsAdapterPresenter mItemsAdapterPresenter;

    /**
     * Dir row; mText is looked up once in onCreateViewHolder and set on each bind.
     */
    private static class DirHolder extends RecyclerView.ViewHolder {
        TextView mText;

        DirHolder(View v) {
            super(v);
        }
    }

    private static class SearchHolder extends RecyclerView.ViewHolder {
        SearchHolder(View v) {
            super(v);
        }
    }

    private static class EditorAdHolder extends RecyclerView.ViewHolder {

        EditorAdHolder(View v) {
            super(v);
        }
    }

    private static class ConfigHolder extends RecyclerView.ViewHolder {

        ConfigHolder(View v) {
            super(v);
        }
    }

    /**
     * Item row; its views are looked up once at creation so binding only sets values.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {
        TextView mText;
        ImageView mThumb;
        TextView mAuthor;
        ImageView mMultiframed;
        ImageView mBlock;

        ItemHolder(View v) {
            super(v);
        }
    }
    
    /**
     * Holder with no fields, also used for the type-5 link row since neither needs binding.
     */
    private static class NavigateHolder extends RecyclerView.ViewHolder {

        NavigateHolder(View v) {
            super(v);
        }
    }

    /**
     * Position lookups and counts go to the presenter the chooser owns; that presenter calls this
     * adapter back only after receiving it through onSetView.
     */
    public ItemsAdapter(Activity ctx, ItemChooserContract.Presenter chooserPresenter) {
        mCtx = ctx;
        mItemsAdapterPresenter = chooserPresenter.getItemsPresenter();
    }

    public ListElement getItem(int position) {
        return mItemsAdapterPresenter.get(position);
    }

    @Override
    public int getItemCount() {
        return mItemsAdapterPresenter.size();
    }

    /**
     * Checks element classes in turn and falls back to 0, the item row, for anything else such as
     * ElemItem. Example: a list [ElemDir, Navigate, ElemItem] yields types 1, 4, 0. These numbers
     * must match the branches in onCreateViewHolder and onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        ListElement item = getItem(position);

        if (item instanceof ElemDir) {
            return 1;
        }
        if (item instanceof EditorAd) {
            return 2;
        }
        if (item instanceof ElemConfig) {
            return 3;
        }
        if (item instanceof Navigate) {
            return 4;
        }
        if (item instanceof AuthorAd) {
            return 5;
        }
        if (item instanceof Search) {
            return 6;
        }

        return 0;
    }

    /**
     * Asked for by the presenter when an AuthorAd row is clicked.
     */
    @Override
    public void launchAuthorAd(Uri uri) {
        Intent openLink = new Intent(Intent.ACTION_VIEW);
        openLink.setData(uri);
        EnvUtils.startActivitySafely(mCtx, openLink);
    }

    /**
     * Asked for by the presenter when an EditorAd row is clicked.
     */
    @Override
    public void launchItemEditor() {
        mCtx.startActivity(IntentConnections.itemsEditor(mCtx));
    }

    /**
     * A full refresh, since every Goods load replaces the whole list rather than single rows.
     */
    @Override
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Holders are recycled, so every bind resets the click listener and tag for the current
     * element; rows other than dir and item keep their inflated content.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        ListElement item = getItem(pos);

        int itemType = getItemViewType(pos);
        switch (itemType) {
            case 1:  // Dir
                String dir = ((ElemDir)item).mDir.mDirName;
                ((DirHolder) holder).mText.setText(dir);
                break;

            case 0:
                Item movie = ((ElemItem) item).mItem;
                ItemHolder ih = ((ItemHolder) holder);

                ih.mText.setText(movie.mHumanName);
                // Pink marks unavailable items, in the name color here and the block background
                // below; available items get white.
                int c = Color.parseColor("#ffafaf");
                ih.mText.setTextColor(movie.isAvailable() ? Color.WHITE : c);

                String fullName = movie.makeFullName();
                // Stays 0 for non-custom items and when the custom file lookup fails. Glide keys
                // its cache on the signature, so a custom item is fetched again once its file
                // timestamp changes, while other items keep one cached image per full name.
                long lastModified = 0;
                if (movie.mType == Item.TYPE.CUSTOM) {
                    try {
                        lastModified = Manifest.getInstance().itemsRepository().getCustomItemFile(movie).lastModified();
                    } catch (Exception e) {
                        e.printStackTrace();
                        lastModified = 0;
                    }
                }
                Glide.with(mCtx)
                        .load("item:" + fullName)
                        .apply(new RequestOptions().signature(new TimestampSignature(lastModified)))
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .into(ih.mThumb);

                // The author line needs a non-empty author and a false result from the BuildType
                // check. Otherwise it is INVISIBLE rather than GONE, so the row keeps the same
                // height.
                if (!TextUtils.isEmpty(movie.mAuthor) && !BuildType.isAmazon()) {
                    ih.mAuthor.setText(movie.mAuthor);
                    ih.mAuthor.setVisibility(View.VISIBLE);
                } else {
                    ih.mAuthor.setVisibility(View.INVISIBLE);
                }

                ih.mBlock.setBackgroundColor(movie.isAvailable() ? 0xFFFFFFFF : c);
                ih.mMultiframed.setVisibility(movie.mMultiframed ? View.VISIBLE : View.GONE);

                View v = holder.itemView;
                // A new context-menu listener per bind ties the long-press menu to the item now
                // shown in this recycled row.
                v.setOnCreateContextMenuListener(new ItemsContextMenuListener(movie));
                break;
        }
        // Every row type, not only dirs and items, gets the position tag and a click listener.
        holder.itemView.setTag(pos);
        holder.itemView.setOnClickListener(new OnItemClickListener(item));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder h;
        LayoutInflater inflater = LayoutInflater.from(mCtx);

        // Branches follow the numbers from getItemViewType; each looks up the row's text view and
        // applies the typeface.
        if (viewType == 1) {
            h = new DirHolder(inflater.inflate(R.layout.item_chooser_dir, null));
            ((DirHolder)h).mText = (TextView) h.itemView.findViewById(R.id.item_name);

            ((DirHolder)h).mText.setTypeface(mMediumTF);
        } else if (viewType == 2) {
            h = new EditorAdHolder(inflater.inflate(R.layout.in_list_offer, null));
            TextView tv = (TextView) h.itemView.findViewById(R.id.ad_items);
            tv.setTypeface(mMediumTF);
        } else if (viewType == 3) {
            h = new ConfigHolder(inflater.inflate(R.layout.in_list_offer_config, null));
            TextView tv = (TextView) h.itemView.findViewById(R.id.text1);
            tv.setTypeface(mMediumTF);
        } else if (viewType == 4) {
            h = new NavigateHolder(inflater.inflate(R.layout.in_list_navigate, null));
            TextView tv = (TextView) h.itemView.findViewById(R.id.navigate_up);
            tv.setTypeface(mMediumTF);
        }  else if (viewType == 5) {
            // Type 5, the AuthorAd row, reuses NavigateHolder because it needs no bound views.
            h = new NavigateHolder(inflater.inflate(R.layout.in_list_ad, null));
            TextView tv = (TextView) h.itemView.findViewById(R.id.text1);
            tv.setTypeface(mMediumTF);
        } else if (viewType == 6) {
            h = new SearchHolder(inflater.inflate(R.layout.in_list_search, null));
            TextView tv = (TextView) h.itemView.findViewById(R.id.text1);
            tv.setTypeface(mMediumTF);
        } else if (viewType == 7) {
            h = new SearchHolder(inflater.inflate(R.layout.in_list_reward, null));
        } else {
            // Type 0 and any unmatched number build the item row, whose views are cached in
            // ItemHolder.
            h = new ItemHolder(inflater.inflate(R.layout.item_chooser_elem, null));
            ((ItemHolder)h).mText = (TextView) h.itemView.findViewById(R.id.item_name);
            ((ItemHolder)h).mText.setTypeface(mMediumTF);
            ((ItemHolder)h).mAuthor = (TextView) h.itemView.findViewById(R.id.item_author);
            ((ItemHolder)h).mAuthor.setTypeface(mMediumTF);
            ((ItemHolder)h).mThumb = (ImageView) h.itemView.findViewById(R.id.item_thumb);
            ((ItemHolder)h).mBlock = (ImageView) h.itemView.findViewById(R.id.item_thumb_block);
            ((ItemHolder)h).mMultiframed = (ImageView) h.itemView.findViewById(R.id.item_multiframed_badge);
        }

        // Inflation passes a null parent, which drops the root's layout params from the XML, so
        // full width and content height are set explicitly for every holder.
        h.itemView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        return h;
    }

    /**
     * Builds the long-press menu for one item and routes each choice to the presenter; the menu
     * ids below are local to this menu.
     */
    private class ItemsContextMenuListener implements View.OnCreateContextMenuListener {

        final int DELETE = 1;
        final int ADD_TO_DEFINED = 2;
        final int REMOVE_FROM_DEFINED = 3;
        final int ADD_ON_RANGE = 4;
        final int APPLY_CLIP = 5;
        
        Item mItem;

        ItemsContextMenuListener(Item i) {
            mItem = i;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (mItem.mType == Item.TYPE.CUSTOM) {
                menu.add(Menu.NONE, DELETE, 0, R.string.delete);
            }


            // Offered only when the item has a full name. Membership is read each time the menu
            // opens, so one entry toggles: add when the item is outside the user-defined pack,
            // remove when inside.
            if (mItem.getFullName() != null) {
                boolean inUDP = UserDefinedPack.isItemInUDF(mItem.makeFullName());
                menu.add(Menu.NONE, inUDP ?
                        REMOVE_FROM_DEFINED : ADD_TO_DEFINED, 0,
                        inUDP ? R.string.delete_from_custompack :
                                 R.string.add_to_custompack);
            }

            menu.add(Menu.NONE, ADD_ON_RANGE, 0, mCtx.getString(R.string.range_add_on));

            // One handler serves every entry and dispatches on the id; returning true marks the
            // click handled for each entry, including unrecognised ids.
            MenuItem.OnMenuItemClickListener h = menuItem -> {
                if (menuItem.getItemId() == DELETE) {
                    mItemsAdapterPresenter.onDeleteItemRequested(mItem);
                } else if (menuItem.getItemId() == ADD_TO_DEFINED) {
                    mItemsAdapterPresenter.onAddToUDFClicked(mItem);
                    // The add and remove toasts show right after the presenter call, without
                    // waiting for any result.
                    Toast.makeText(mCtx, "Added", Toast.LENGTH_SHORT).show();
                } else if (menuItem.getItemId() == REMOVE_FROM_DEFINED) {
                    mItemsAdapterPresenter.onRemoveFromUDFClicked(mItem);
                    Toast.makeText(mCtx, "Removed", Toast.LENGTH_SHORT).show();
                } else if (menuItem.getItemId() == ADD_ON_RANGE) {
                    mItemsAdapterPresenter.onAddOnRangeClicked(mItem);
                } else if (menuItem.getItemId() == APPLY_CLIP) {
                    mItemsAdapterPresenter.onApplyClipClicked(mItem);
                }
                return true;
            };
            // The handler is attached only after all entries exist, so each entry added above gets
            // it.
            for (int i = 0, len = menu.size(); i < len; i++) {
                menu.getItem(i).setOnMenuItemClickListener(h);
            }
        }

    }

    /**
     * Forwards a row click to the presenter by the element's class; a null element or missing
     * activity makes it a no-op.
     */
    private class OnItemClickListener implements View.OnClickListener {

        ListElement item;

        OnItemClickListener(ListElement _item) {
            item = _item;
        }

        @Override
        public void onClick(View v) {
            if (mCtx == null) {
                return;
            }

            if (item == null)
                return;

            // Item and dir clicks pass their payload. The service rows call argument-free
            // handlers, except Navigate, which passes itself so the presenter can read
            // mBackToPacks, and AuthorAd, which passes its link.
            if (item instanceof ElemItem) {
                mItemsAdapterPresenter.onItemClicked(((ElemItem)item).mItem);
            } else if (item instanceof ElemDir) {
                mItemsAdapterPresenter.onDirClicked(((ElemDir)item).mDir);
            } else if (item instanceof EditorAd) {
                mItemsAdapterPresenter.onEditorAdClicked();
            } else if (item instanceof ElemConfig) {
                mItemsAdapterPresenter.onConfigClicked();
            } else if (item instanceof Navigate) {
                mItemsAdapterPresenter.onNavigateClicked((Navigate)item);
            } else if (item instanceof Search) {
                mItemsAdapterPresenter.onSearchClicked();
            } else if (item instanceof AuthorAd) {
                mItemsAdapterPresenter.onAuthorAdClicked(((AuthorAd)item).mUri);
            }
        }
    }

}
