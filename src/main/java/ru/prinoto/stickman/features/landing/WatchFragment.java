/*
 * Sets up a screen of link buttons, each of which logs an Analytics2 event and opens a web page
 * through an ACTION_VIEW intent, plus a channel list that EmptyAdapter leaves empty. The fragment
 * registers itself as a lifecycle observer, and WatchFragment_LifecycleAdapter routes ON_RESUME to
 * startAnimation and ON_PAUSE to stopAnimation. These start and stop the animated background of
 * the mVk2 button. The watch container is hidden when BuildType.isAmazon() is true, and ytButton
 * is always hidden.
 */
package ru.prinoto.stickman.features.landing;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.help.TipsList;

public class WatchFragment extends Fragment implements LifecycleObserver {

    public static final String VK_GROUP_ORIG = "https://vk.com/example_community";
    public static final String VK_DINO_GROUP = "https://vk.com/example_dino_group";
    public static final String VK_GROUP_DAN = "https://vk.com/example_author_group";
    public static final String CATALOG = "https://catalog.example/";

    private ChannelsAdapter mChannelsAdapter;
    private List<Channel> mCachedChannels = new LinkedList<>();
    private Button mVk2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, but a new view is still created each
        // time, so onViewCreated rebinds everything.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.watch_fragment, null);
        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Button ytButton = view.findViewById(R.id.do_watch_youtube);
        ytButton.setOnClickListener(v -> {
            Analytics2.event("watch_yt_channel");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("http://www.youtube.com/playlist?list=PLexamplePlaylist"));
            EnvUtils.startActivitySafely(getActivity(), goToMarket);
        });

        // Html.fromHtml lets the button labels carry markup from the string resources.
        ytButton.setText(Html.fromHtml(getString(R.string.watch_on_yt)));
        ytButton.setVisibility(View.GONE);

        Button vkButton = view.findViewById(R.id.do_watch_vk);
        vkButton.setOnClickListener(v -> {
            Analytics2.event("watch_vk_group");
            Intent goBrowser = new Intent(Intent.ACTION_VIEW);
            goBrowser.setData(Uri.parse(VK_GROUP_ORIG));
            EnvUtils.startActivitySafely(getActivity(), goBrowser);
        });

        vkButton.setText(Html.fromHtml(getString(R.string.vk_community)));

        mVk2 = view.findViewById(R.id.do_watch_dan);
        // Like the other link buttons, it logs its own Analytics2 event before handing the intent
        // to EnvUtils.startActivitySafely.
        mVk2.setOnClickListener(v -> {
            Analytics2.event("watch_dan_group");
            Intent goBrowser = new Intent(Intent.ACTION_VIEW);
            goBrowser.setData(Uri.parse(VK_GROUP_DAN));
            EnvUtils.startActivitySafely(getActivity(), goBrowser);
        });

        mVk2.setText(Html.fromHtml(getString(R.string.vk_community_dan)));
        // attention_vk must inflate to an AnimationDrawable, because startAnimation and
        // stopAnimation cast mVk2's background to one.
        mVk2.setBackgroundResource(R.drawable.attention_vk);

        Button more = view.findViewById(R.id.do_watch_more);
        more.setOnClickListener(v -> {
            Analytics2.event("watch_catalog");
            Intent goBrowser = new Intent(Intent.ACTION_VIEW);
            goBrowser.setData(Uri.parse(CATALOG));
            EnvUtils.startActivitySafely(getActivity(), goBrowser);
        });

        RecyclerView channelsList = new RecyclerView(getActivity());
        channelsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        FrameLayout rvCont = view.findViewById(R.id.channels_cont_items);
        rvCont.addView(channelsList, new FrameLayout.LayoutParams(-1, -1));
        // EmptyAdapter reports zero items, so RecyclerView never asks it for a holder and its null
        // onCreateViewHolder result is never used.
        mChannelsAdapter = new EmptyAdapter();
        channelsList.setAdapter(mChannelsAdapter);

        view.findViewById(R.id.watch_cont).setVisibility(BuildType.isAmazon() ? View.GONE : View.VISIBLE);

        // Adding the same observer again after the view is rebuilt is ignored by the lifecycle
        // registry.
        getLifecycle().addObserver(this);
    }

    /**
     * Starts the animation only when this is not a first install and TipsList still allows tip
     * 1006; the tip is marked shown before the animation starts.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void startAnimation() {
        if (!PrefUtils.isInstalledForFirstTime() &&
                (TipsList.shouldShow(1006))) {
            TipsList.onShown(1006);
            ((AnimationDrawable) mVk2.getBackground()).start();
        }
    }

    /**
     * Runs on every pause, whether or not the animation was ever started.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void stopAnimation() {
        AnimationDrawable aniDrawable = (AnimationDrawable) mVk2.getBackground();
        aniDrawable.stop();
    }

    public static class EmptyAdapter extends ChannelsAdapter {
        @Override
        public int getItemCount() {
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return null;
        }
    }

}
