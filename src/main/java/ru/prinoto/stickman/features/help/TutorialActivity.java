/*
 * Shows a seven-page swipeable intro and then hands over to the landing screen. onCreate first
 * copies a demo scene from assets into the saved directory, because the "fluid" page later loads
 * that file and plays it in a PreviewWidget. The pager's adapter keeps one ImgFragment per page
 * name, and the scroll listener uses those same fragments to move each page's MovingView and fade
 * its two texts as the user drags. Skip, back, the button on the last page and a failed scene load
 * all go through launchLandingActivity, which opens the landing screen and finishes this activity.
 */
package ru.prinoto.stickman.features.help;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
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
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.features.landing.LandingActivity;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.preview.PreviewWidget;

public class TutorialActivity extends BaseActivity {

    private static final String TAG = "TutorialActivity";
    
    @SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
        Log.d(TAG, "Launch time: " + System.currentTimeMillis() / 1000);
        try {
            // The copy runs on every launch and writes over any earlier copy. If it throws, only
            // the stack trace is printed and the tutorial still opens. The scene loader on the
            // "fluid" page then decides what happens.
            IOUtils.copyFromAssets(StickmanApp.sInstance.getAssets(), "demos/~white.ats", StickmanApp.SAVED_DIR + "/~white.ats");
        } catch (IOException e) {
            e.printStackTrace();
        }
    	
        // The skip handler and the page listener below capture this local adapter. Both read its
        // page names and count.
        TutorialAdapter mAdapter = new TutorialAdapter(getSupportFragmentManager());

    	ViewPager pager = (ViewPager) findViewById(R.id.pager2);

        Button skip = (Button) findViewById(R.id.tut_skip);
        Fonts.setFont(skip, 1);
        skip.setOnClickListener(v -> {
            launchLandingActivity();
            // The label is the name of the page being shown. For example, skipping on index 2
            // sends "create_char".
            Analytics.event("intro_tutorial", "intro_tutorial_skipped", mAdapter.mPages[pager.getCurrentItem()]);
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
                // There are seven pages, so only index 6 ("start") hides Skip. That page has its
                // own button that finishes the tutorial.
                skip.setVisibility(arg0 == mAdapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            }
			
			@Override
			public void onPageScrolled(int pagePosition, float delta, int arg2) {
                // pagePosition is the page on the left and delta is how far the drag has gone,
                // from 0 to 1. The page to its right gets 1 - delta. The guard skips that call on
                // the last page, where pagePosition + 1 would be 7 and past the end of mPages.
                if (pagePosition != (mAdapter.getCount() - 1)) {
                    mAdapter.onPositionChanged(pagePosition + 1, 1.f - delta);
                }
				// Example at delta 0.4: the left page's texts get alpha 1 - 0.6 = 0.4. The right
				// page receives 0.6 and gets alpha 1 - 0.9 = 0.1.
				mAdapter.onPositionChanged(pagePosition, delta);
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});

        pager.setAdapter(mAdapter);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.landing_tab_indicator);
    	indicator.setViewPager(pager);

    	// Keeps up to three pages on each side of the current one. With seven pages, sitting on
    	// index 3 keeps every page's view created. That lets onPositionChanged reach text views
    	// and moving views that have already been built.
    	pager.setOffscreenPageLimit(3);

        Analytics.event("intro_tutorial", "intro_tutorial_created", "");
	}

    /**
     * This also finishes the tutorial, so the skip and finish paths do not leave it on the back
     * stack.
     */
    private void launchLandingActivity() {
        Intent launchIntent = new Intent(this, LandingActivity.class);
        // LandingActivity is told this is the first launch.
        launchIntent.putExtra("extra_first_launch", true);
        startActivity(launchIntent);
        finish();
    }

    /**
     * The order of mPages sets both the page order and the analytics labels. getItem caches
     * fragments by name, so a fragment is made once per name and that same instance is returned
     * later.
     */
    class TutorialAdapter extends FragmentPagerAdapter {
    	
    	private String[] mPages;
        private Map<String, ImgFragment> mCache;

    	public TutorialAdapter(FragmentManager fm) {
    		super(fm);
    		mPages = new String[] { "welcome", "fluid", "create_char", "faces", "audio", "share", "start"};
            mCache = new HashMap<>();
    	}

		@Override
		public ImgFragment getItem(int pos) {
            String pageName = mPages[pos];
            // FragmentPagerAdapter only calls getItem when it has no fragment for a position.
            // onPositionChanged calls it on every scroll, though. The cache hands back the
            // instance whose views were created, not a new fragment whose fields are unset.
            if(mCache.containsKey(pageName)) {
                return mCache.get(pageName);
            } else {
                ImgFragment fragment = new ImgFragment(pageName);
                mCache.put(pageName, fragment);
                return fragment;
            }
        }

		@Override
		public int getCount() {
			return mPages.length;
		}
		
		/**
		 * Alpha is 1 at delta 0 and reaches 0 at delta 2/3 (1 - 0.667 * 1.5). Above that it goes
		 * negative. For example, delta 0.8 gives -0.2.
		 */
		void onPositionChanged(int position, float delta) {
			ImgFragment f = getItem(position);
            f.mMovingView.onPositionChanged(delta);
            f.mSmallText.setAlpha(1.0f - (delta * 1.5f));
            f.mLargeText.setAlpha(1.0f - (delta * 1.5f));
		}
    }
    
    @SuppressLint("ValidFragment")
	public static class ImgFragment extends Fragment {

        /**
         * Chooses the layout, texts, colours and MovingView in onCreateView. A name that matches
         * none of the branches gets the horizontal layout with no MovingView and no text set.
         */
        private String mPageName;
        MovingView mMovingView;

        TextView mLargeText;
    	TextView mSmallText;

    	public ImgFragment(String pageName) {
            mPageName = pageName;
        }

    	void onPositionChanged(float delta) {
    	}

    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    			Bundle savedInstanceState) {

            // Only "fluid" uses the demo layout with a PreviewWidget under the texts. Every other
            // page name takes the horizontal layout branch.
            if (mPageName.equals("fluid")) {
                View v = inflater.inflate(R.layout.tutorial_page_demo, null);

                mMovingView = MovingView.getInstance(getActivity(), mPageName);
                FrameLayout picCont = (FrameLayout) v.findViewById(R.id.tut_pic_cont);
                picCont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                mLargeText = (TextView) v.findViewById(R.id.tut_msg_large);
                mSmallText = (TextView) v.findViewById(R.id.tut_msg_small);
                Fonts.setFont(mLargeText, 2);
                Fonts.setFont(mSmallText, 1);

                mLargeText.setText(getString(R.string.intro_fluid_1));
                mSmallText.setText(getString(R.string.intro_fluid_2));

                PreviewWidget widget = new PreviewWidget(getActivity());
                ((FrameLayout)v.findViewById(R.id.tut_demo_cont)).addView(widget);
                // If the scene cannot be read, the landing screen opens and the tutorial is
                // finished. An empty view is still returned so the pager gets a non-null page.
                Scene videoScene = null;
                try {
                    // This reads the file copied in TutorialActivity.onCreate, using the loader
                    // held by the SceneManager singleton.
                    videoScene = SceneManager.getInstance().mSceneLoader.getSceneFromPath(StickmanApp.SAVED_DIR + "/~white.ats");
                } catch (Exception e) {
                    e.printStackTrace();
                    ((TutorialActivity) getActivity()).launchLandingActivity();
                    return new View(getContext());
                }
                // Each frame gets the same background colour as the page (#206194), so the preview
                // matches the page around it.
                for (Frame f : videoScene.getFrames()) {
                    f.setBg("#206194");
                }
                widget.setScene(videoScene);
                widget.setCycled(true);
                // Playback starts at index 0 and setCycled(true) is set first.
                widget.mPreviewPresenter.playVideo(0);
                // Restart the demo playback when message 2 arrives
                widget.setHandler(new Handler(msg -> {
                    if (msg.what == 2) {
                        widget.mPreviewPresenter.playVideo(0);
                    }
                    // Returning true marks every message as handled, including any whose what is
                    // not 2.
                    return true;
                }));

                v.setBackgroundColor(Color.parseColor("#206194"));

                return v;
            } else {

                View v = inflater.inflate(R.layout.tutorial_page_horiz, null);

                mLargeText = (TextView) v.findViewById(R.id.tut_msg_large);
                mSmallText = (TextView) v.findViewById(R.id.tut_msg_small);

                mLargeText.setTypeface(Fonts.getTypeface(2));
                mSmallText.setTypeface(Fonts.getTypeface(1));

                FrameLayout picCont = (FrameLayout) v.findViewById(R.id.tut_pic_cont);

                if (mPageName.equals("welcome")) {
                    mMovingView = MovingView.getInstance(getActivity(), mPageName);
                    picCont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    // The large text has two lines: the welcome string, then the app name.
                    mLargeText.setText(getString(R.string.intro_welcome_1) + "\n" + getString(R.string.appname));
                    mSmallText.setText(getString(R.string.intro_welcome_2));

                    v.setBackgroundColor(Color.parseColor("#1f97e1"));

                } else if (mPageName.equals("create_char")) {
                    mMovingView = MovingView.getInstance(getActivity(), mPageName);
                    picCont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    mLargeText.setText(getString(R.string.intro_create_char_1));
                    mSmallText.setText(getString(R.string.intro_create_char_2));
                    v.setBackgroundColor(Color.parseColor("#1f97e1"));
                } else if (mPageName.equals("faces")) {
                    mMovingView = MovingView.getInstance(getActivity(), mPageName);
                    picCont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    mLargeText.setText(getString(R.string.intro_faces_1));
                    mSmallText.setText(getString(R.string.intro_faces_2));
                    v.setBackgroundColor(Color.parseColor("#1f97e1"));
                } else if (mPageName.equals("audio")) {
                    mMovingView = MovingView.getInstance(getActivity(), mPageName);
                    picCont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    mLargeText.setText(getString(R.string.intro_voice_1));
                    mSmallText.setText(getString(R.string.intro_voice_2));
                    v.setBackgroundColor(Color.parseColor("#1f97e1"));
                } else if (mPageName.equals("share")) {
                    mMovingView = MovingView.getInstance(getActivity(), mPageName);
                    picCont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    mLargeText.setText(getString(R.string.intro_share_1));
                    mSmallText.setText(getString(R.string.intro_share_2));
                    v.setBackgroundColor(Color.parseColor("#1f97e1"));
                } else if (mPageName.equals("start")) {
                    mMovingView = MovingView.getInstance(getActivity(), mPageName);
                    picCont.addView(mMovingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    mLargeText.setText(getString(R.string.intro_start_1));
                    mSmallText.setText(getString(R.string.intro_start_2));
                    mSmallText.setTypeface(Fonts.getTypeface(3));

                    // On the last page the small text becomes a button. It has a white background,
                    // 10 scaled pixels of padding and text in the page colour, and clicking it
                    // opens the landing screen and logs "intro_tutorial_finished".
                    int c = Color.parseColor("#1f97e1");
                    mSmallText.setBackgroundColor(Color.WHITE);
                    int pad = ScrProps.scale(10);
                    mSmallText.setPadding(pad, pad, pad, pad);
                    mSmallText.setTextColor(c);
                    mSmallText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((TutorialActivity)getActivity()).launchLandingActivity();
                            Analytics.event("intro_tutorial", "intro_tutorial_finished", "");
                        }
                    });
                    // The page background uses the same colour as the button text, so the white
                    // box stands out against it.
                    v.setBackgroundColor(c);
                }
                return v;
            }
    	}

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // State is deliberately not saved
            return;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is deliberately not saved
        return;
    }

    @Override
    public void onBackPressed() {
        // Back does the same as Skip and always opens the landing screen, but it is logged under
        // its own event name.
        launchLandingActivity();
        Analytics.event("intro_tutorial", "intro_tutorial_back_pressed", "");

        super.onBackPressed();
    }
}
