/*
 * Hosts three fragment tabs in a ViewPager and lets them reach each other through the activity.
 * onCreate first decides whether to open at all: a launch that is not the tutorial's return, made
 * before the tutorial preference exists, goes to TutorialActivity instead. A local broadcast
 * receiver and an EventBus subscription link the tabs. The receiver is registered in onCreate and
 * removed in onDestroy. The subscription lives from onStart to onStop. savedTab finds the Saved
 * fragment among the fragment manager's fragments each time it is needed rather than holding a
 * reference to it.
 */
package ru.prinoto.stickman.features.landing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.PrefUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.features.help.TutorialActivity;
import ru.prinoto.stickman.features.landing.events.ShareSceneEvent;

/**
 * The launcher: the Make, Saved and Watch tabs. Until the intro tutorial has been left once, it
 * shows the tutorial instead, which comes back here with "extra_first_launch". A scene saved
 * anywhere ("action_saved") reloads the Saved tab, and that tab's long-press menu is built here.
 */
public class LandingActivity extends BaseActivity {

    /**
     * When this extra is true, the tutorial counts as seen and the Saved tab is skipped for no
     * reason; only its presence in the preferences is checked later.
     */
    public static final String EXTRA_FIRST_LAUNCH = "extra_first_launch";
    static final String PREF_TUTORIAL_SEEN = "intro_tutorial_seen";
    /**
     * Must match the Saved fragment's position in getItem and in mTitles.
     */
    private static final int TAB_SAVED = 1;

    private ViewPager mPager;

    private final BroadcastReceiver mSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SavedFragment saved = savedTab();
            // Skips the reload when the Saved fragment has not been created yet or its view is
            // gone. The pager creates pages lazily.
            if (saved != null && saved.getView() != null) {
                saved.reload();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Writing the preference here means the tutorial's return makes every later launch skip
        // the tutorial.
        if (getIntent().getBooleanExtra(EXTRA_FIRST_LAUNCH, false)) {
            PrefUtils.writeBoolean(PREF_TUTORIAL_SEEN, true);
        } else if (!PrefUtils.has(PREF_TUTORIAL_SEEN)) {
            startActivity(new Intent(this, TutorialActivity.class));
            // Returning right after finish leaves the layout, pager and receiver unset for this
            // instance.
            finish();
            return;
        }
        setContentView(R.layout.landing);
        mPager = findViewById(R.id.landing_pager);
        mPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        TabLayout tabs = findViewById(R.id.landing_tabs);
        tabs.setupWithViewPager(mPager);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mSavedReceiver, new IntentFilter(SavedFragment.ACTION_SAVED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSavedReceiver);
        super.onDestroy();
    }

    /** The Saved tab registers its rows here and keeps the row's position in the view's tag. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        SavedFragment saved = savedTab();
        // Rows without an Integer tag are ignored, so other views can register for context menus
        // without reaching the Saved tab.
        if (saved != null && v.getTag() instanceof Integer) {
            saved.onCreateContextMenu(menu, (Integer) v.getTag());
        }
    }

    private SavedFragment savedTab() {
        // Returns the first SavedFragment the manager holds, or null when the pager has not
        // created it.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof SavedFragment) {
                return (SavedFragment) f;
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are delivered only between onStart and onStop, on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /** Scenes are shared from the Saved tab. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareScene(ShareSceneEvent event) {
        mPager.setCurrentItem(TAB_SAVED);
    }

    private class TabsAdapter extends FragmentPagerAdapter {
        private final int[] mTitles = {R.string.tab_make, R.string.tab_saved, R.string.tab_watch};

        TabsAdapter(FragmentManager fm) {
            // Only the tab on screen is moved to the resumed state; the others stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 and 1 gets the Watch tab, and getCount limits positions to
            // 0, 1 and 2.
            switch (position) {
                case 0:
                    return new MakeFragment();
                case TAB_SAVED:
                    return new SavedFragment();
                default:
                    return new WatchFragment();
            }
        }

        @Override
        public int getCount() {
            // The tab count is the number of titles, so adding a tab needs a title here and a case
            // in getItem.
            return mTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(mTitles[position]);
        }
    }
}
