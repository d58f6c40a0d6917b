/*
 * Runs the first-launch tutorial as a ViewPager of seven pages. TutorialAdapter builds each page
 * as an ImgFragment and caches it by page name. onCreate copies a demo scene from assets into the
 * saved directory before the pager exists, because the "fluid" page loads that copy when its view
 * is created. Scroll callbacks pass through the adapter to the current and the next fragment,
 * which fade their texts by the scroll offset. Skip, back, a tap on the last page's text and a
 * failed scene load all end in launchLandingActivity, which opens the landing screen and finishes
 * this activity.
 */
package ru.prinoto.stickman.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.BaseRoboActivity;
import ru.prinoto.stickman.NewLandingActivity3;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.PreviewWidget;

public class TutorialActivity extends BaseRoboActivity {

    private static final String TAG = "TutorialActivity";

    /**
     * The order of mPages sets the page order. getItem caches each fragment by name, so every
     * later call, including those from onPositionChanged, returns the same instance the pager was
     * given, whose views onCreateView filled in.
     */
    class TutorialAdapter extends FragmentPagerAdapter {
        String[] mPages = {"welcome", "fluid", "create_char", "faces", "audio",
                "share", "start"};

        private Map<String, ImgFragment> mCache = new HashMap<String, ImgFragment>();

        public TutorialAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public ImgFragment getItem(int position) {
            String key = mPages[position];
            if (mCache.containsKey(key)) {
                return mCache.get(key);
            } else {
                ImgFragment fragment = new ImgFragment(key);
                mCache.put(key, fragment);
                return fragment;
            }
        }

        /**
         * Reads the fragment's views, so that page's onCreateView must already have run. Both
         * texts share one alpha of 1 - 1.5 * offset: offset 0 gives 1, offset 0.5 gives 0.25, and
         * the texts are fully faded by offset 2/3.
         */
        void onPositionChanged(int position, float offset) {
            ImgFragment frag = getItem(position);
            frag.mMovingView.onPositionChanged(offset);
            frag.mSmallText.setAlpha(1f - offset * 1.5f);
            frag.mLargeText.setAlpha(1f - offset * 1.5f);
        }
    }

    /**
     * Builds one tutorial page from the name given to its constructor. The lint suppression covers
     * the constructor that takes an argument.
     */
    @SuppressLint("ValidFragment")
    public static class ImgFragment extends Fragment {

        TextView mLargeText;
        TextView mSmallText;

        MovingView mMovingView;

        String mPageName;

        public ImgFragment(String pageName) {
            mPageName = pageName;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // "fluid" is the only page with its own layout and a live PreviewWidget that plays the
            // copied scene; every other name falls through to the shared horizontal layout below.
            if (mPageName.equals("fluid")) {

                View superView = inflater.inflate(R.layout.tutorial_page_demo, null);

                mMovingView = MovingView.getInstance(getActivity(), mPageName);
                ((FrameLayout)superView.findViewById(R.id.tut_pic_cont)).addView(mMovingView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                mLargeText = (TextView) superView.findViewById(R.id.tut_msg_large);
                mSmallText = (TextView) superView.findViewById(R.id.tut_msg_small);

                Fonts.setFont(mLargeText, 2);
                Fonts.setFont(mSmallText, 1);

                mLargeText.setText(getString(R.string.intro_fluid_1));
                mSmallText.setText(getString(R.string.intro_fluid_2));

                final PreviewWidget pw = new PreviewWidget(getActivity());
                ((FrameLayout)superView.findViewById(R.id.tut_demo_cont)).addView(pw);


                // init scene
                final Scene s;
                // This reads the copy that TutorialActivity.onCreate made from assets. If loading
                // fails, the landing screen opens, the tutorial closes and a blank view is returned.
                try {
                    s = SceneManager.getInstance().getSceneFromPath(StickmanApp.SAVED_DIR + "/~white.ats");
                } catch (Exception e) {
                    e.printStackTrace();
                    ((TutorialActivity) getContext()).launchLandingActivity();
                    return new View(getContext());
                }
                // Each frame gets the same blue that the page background uses below, so the
                // playing scene blends into the page.
                for (Frame frame : s.getFrames()) {
                    frame.setBg("#206194");
                }
                pw.setScene(s);
                pw.setCycled(true);

                // Shrinks the widget's scale to 0.8 on tablets and 0.6 elsewhere before the
                // viewport is placed with it.
                pw.mDefaultMultiplier *= EnvUtils.isTablet() ? 0.8 : 0.6;
                // x right-aligns the scaled scene with a 15-unit scaled margin, and y centres it
                // vertically. If the multiplier ends at 0.6 and the scene is 800x480, the scaled
                // size is 480x288, so on a 1080x1920 screen x = 600 minus the margin and y = 960 -
                // 144 = 816.
                pw.resetViewport(ScrProps.screenWidth - (int)(s.mSize.w*pw.mDefaultMultiplier) - ScrProps.scale(15),
                                ScrProps.screenHeight/2 - (int)(pw.mDefaultMultiplier*s.mSize.h/2f));
                pw.playVideo(0);

                // replay the demo whenever the video finishes
                pw.setHandler(new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The callback returns true for every message, so other message codes are
                        // consumed without any action.
                        if (msg.what == 2) {
                            pw.playVideo(0);
                        }
                        return true;
                    }
                }));


                superView.setBackgroundColor(Color.parseColor("#206194"));

                return superView;
            }

            // All six other pages share this layout. Each known name adds its MovingView to the
            // picture container and sets its own texts and background.
            View superView = inflater.inflate(R.layout.tutorial_page_horiz, null);

            mLargeText = (TextView) superView.findViewById(R.id.tut_msg_large);
            mSmallText = (TextView) superView.findViewById(R.id.tut_msg_small);

            mLargeText.setTypeface(Fonts.getTypeface(2));
            mSmallText.setTypeface(Fonts.getTypeface(1));

            FrameLayout container = (FrameLayout) superView.findViewById(R.id.tut_pic_cont);

            if (mPageName.equals("welcome")) {
                mMovingView = MovingView.getInstance(getActivity(), mPageName);
                container.addView(mMovingView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                mLargeText.setText(getString(R.string.intro_welcome_1) + "\n" + getString(R.string.appname));
                mSmallText.setText(getString(R.string.intro_welcome_2));

                superView.setBackgroundColor(Color.parseColor("#1f97e1"));
            } else if (mPageName.equals("create_char")) {
                mMovingView = MovingView.getInstance(getActivity(), mPageName);
                container.addView(mMovingView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                mLargeText.setText(getString(R.string.intro_create_char_1));
                mSmallText.setText(getString(R.string.intro_create_char_2));

                superView.setBackgroundColor(Color.parseColor("#1f97e1"));
            } else if (mPageName.equals("faces")) {
                mMovingView = MovingView.getInstance(getActivity(), mPageName);
                container.addView(mMovingView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                mLargeText.setText(getString(R.string.intro_faces_1));
                mSmallText.setText(getString(R.string.intro_faces_2));

                superView.setBackgroundColor(Color.parseColor("#1f97e1"));
            } else if (mPageName.equals("audio")) {
                mMovingView = MovingView.getInstance(getActivity(), mPageName);
                container.addView(mMovingView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                mLargeText.setText(getString(R.string.intro_voice_1));
                mSmallText.setText(getString(R.string.intro_voice_2));

                superView.setBackgroundColor(Color.parseColor("#1f97e1"));
            } else if (mPageName.equals("share")) {
                mMovingView = MovingView.getInstance(getActivity(), mPageName);
                container.addView(mMovingView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                mLargeText.setText(getString(R.string.intro_share_1));
                mSmallText.setText(getString(R.string.intro_share_2));

                superView.setBackgroundColor(Color.parseColor("#1f97e1"));
            } else if (mPageName.equals("start")) {
                mMovingView = MovingView.getInstance(getActivity(), mPageName);
                container.addView(mMovingView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                mLargeText.setText(getString(R.string.intro_start_1));
                mSmallText.setText(getString(R.string.intro_start_2));
                // On the last page the small text is restyled as a white box in the page colour
                // and acts as the finish button, logging a "finished" event after starting the
                // landing screen.
                mSmallText.setTypeface(Fonts.getTypeface(3));

                int color = Color.parseColor("#1f97e1");
                mSmallText.setBackgroundColor(Color.WHITE);
                int margin = ScrProps.scale(10);
                mSmallText.setPadding(margin, margin, margin, margin);
                mSmallText.setTextColor(color);
                mSmallText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((TutorialActivity)getActivity()).launchLandingActivity();
                        Analytics.event("intro_tutorial", "intro_tutorial_finished", "");
                    }
                });
                superView.setBackgroundColor(color);
            }


            return superView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
        }

        void onPositionChanged(float offset) {

        }
    }

    /**
     * Because super is not called, the activity puts no view or fragment state into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);

        // Logs the launch time in whole seconds.
        Log.d(TAG, "Launch time: " + System.currentTimeMillis() / 1000);

        // copy initial file
        try {
            // The copy must happen before the adapter is created. A failed copy is only logged,
            // and the "fluid" page then takes its load-failure path to the landing screen.
            IOUtils.copyFromAssets(StickmanApp.sInstance.getAssets(), "demos/~white.ats", StickmanApp.SAVED_DIR + "/~white.ats");
        } catch (IOException e) {
            e.printStackTrace();
        }

        final TutorialAdapter adapter = new TutorialAdapter(getSupportFragmentManager());

        final ViewPager myPager = (ViewPager) findViewById(R.id.pager2);
        final Button skipButton = (Button) findViewById(R.id.tut_skip);
        Fonts.setFont(skipButton, 1);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchLandingActivity();
                // launchLandingActivity calls finish, which does not stop this method, so the skip
                // event is still logged. It records the name of the page the user left from.
                Analytics.event("intro_tutorial", "intro_tutorial_skipped", adapter.mPages[myPager.getCurrentItem()]);
            }
        });

        myPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page on the left of the scroll. The page to its right gets the
                // reversed offset, so one fades out while the other fades in. At positionOffset
                // 0.4, the current page's alpha is 0.4 and the next page's is 0.1. The last page
                // has no right neighbour, which keeps the index inside mPages.
                if (position != adapter.getCount() - 1) {
                    adapter.onPositionChanged(position + 1, 1f - positionOffset);
                }
                adapter.onPositionChanged(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Hides Skip on index 6, the "start" page, whose own text finishes the tutorial.
                skipButton.setVisibility(position == adapter.getCount()-1 ? View.INVISIBLE : View.VISIBLE);
            }
        });
        myPager.setAdapter(adapter);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.landing_tab_indicator);
        indicator.setViewPager(myPager);
        // Keeps up to three pages on each side of the current one alive, so their fragments keep
        // the views that onPositionChanged reads.
        myPager.setOffscreenPageLimit(3);


        Analytics.event("intro_tutorial", "intro_tutorial_created", "");
    }

    @Override
    public void onBackPressed() {
        // Back leads to the landing screen instead of returning to a previous screen.
        launchLandingActivity();
        Analytics.event("intro_tutorial", "intro_tutorial_back_pressed", "");
        super.onBackPressed();
    }

    private void launchLandingActivity() {
        Intent to = new Intent(this, NewLandingActivity3.class);
        // The landing activity receives true under this key on every exit from the tutorial.
        to.putExtra("extra_first_launch", true);
        startActivity(to);
        finish();
    }
}
