/*
 * Shows a grid of color swatches: user-added colors first, then a fixed default palette, then an
 * "add color" cell. It also tracks the currently selected color. Custom colors are persisted as a
 * string set in the default shared preferences, and ColorAdapter rebuilds its list from them on
 * update. Taps select a color and post a ColorEvent, the add cell posts ShowColorPickerEvent, and
 * long taps post ColorDeletedEvent. Between onStart and onStop the fragment subscribes to
 * deletion, new-color and palette events, rewriting the stored set and refreshing the grid.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.editor2.events.ColorDeletedEvent;
import ru.prinoto.stickman.editor2.events.ColorEvent;
import ru.prinoto.stickman.editor2.events.NewColorEvent;
import ru.prinoto.stickman.editor2.events.PaletteEvent;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;

public class PaletteFragment extends Fragment {

	/**
	 * Static, and recomputed in each onCreateView as the grid width divided by the column count.
	 * onBindViewHolder uses it to size the swatches.
	 */
	private static int THUMB_WIDTH = 1;

	@Deprecated
	public static final String ACTION_COLOR_CREATED = "color_created_broadcast";
	public static final String EXTRA_COLOR_CREATED = "color_created";

	private static final String CUSTOM_COLORS_PREFS = "custom_colors";

	/**
	 * Column count. It stays 2 in landscape; in portrait it becomes the screen width divided by
	 * ScrProps.scale(100).
	 */
	private int FIXED_COUNT = 2;

	/**
	 * Set from the Palette_narrow XML attribute in onInflate. It selects the narrow width
	 * dimension and square swatches instead of 3:2 ones.
	 */
	private boolean mNarrow = false;

	private RecyclerView mGrid;

	private SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);

	// Must come after mPrefs: the adapter reads the preferences on construction
	private ColorAdapter mAdapter = new ColorAdapter();

    private class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            ImageView mImg;

            public ViewHolder(View view) {
                super(view);
            }
        }

		/**
		 * Order is the stored custom colors (in the set's iteration order), then the 28 defaults,
		 * then one null entry. Positions in this list are the adapter positions.
		 */
		private List<Integer> mColors = new LinkedList<>();

		private String[] mDefaultColors = new String[] {
				"#FF0000",
				"#FF0033",
				"#FF7AAF",
				"#FF6600",
				"#FF8B3D",
				"#FFAF7A",
				"#FFCC00",
				"#FFD83D",
				"#FFE47A",
				"#009900",
				"#00994D",
				"#00D600",
				"#00FFB3",
				"#00CCFF",
				"#7AE4FF",
				"#3D3DFF",
				"#0080FF",
				"#7A7AFF",
				"#9900FF",
				"#B13DFF",
				"#CA7AFF",
				"#111111",
				"#333333",
				"#525252",
				"#707070",
				"#C2C2C2",
				"#E0E0E0",
				"#FFFFFF",
		};

		ColorAdapter() {
            update();
            // Selects the first entry: the first custom color if any are stored, otherwise
            // #FF0000. mCurrentColor has no initializer, so this value is not overwritten after
            // the adapter is built.
            mCurrentColor =  mColors.get(0);
		}

		private void update() {
			mColors = new LinkedList<>();
			// Custom colors are stored as decimal strings of the signed ARGB int, so
			// Integer.parseInt restores them exactly. For example, opaque red 0xFFFF0000 is stored
			// as "-65536".
			for (String c : mPrefs.getStringSet(CUSTOM_COLORS_PREFS, new HashSet<String>())) {
				mColors.add(Integer.parseInt(c));
			}
			for (String c : mDefaultColors) {
				mColors.add(Color.parseColor(c));
			}
			// trailing null is the "add color" cell
			mColors.add(null);
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return mColors.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		boolean hasColor(int c) {
			// Checks the defaults as well as custom colors, so choosing a default color in the
			// picker never adds it to the stored set.
			return mColors.contains(c);
		}

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
			ImageView iw = holder.mImg;
			iw.setScaleType(ImageView.ScaleType.CENTER);

			Integer color = mColors.get(position);
			if (color == null) {
				iw.setImageResource(R.drawable.small_plus);
				iw.setBackgroundColor(Color.BLACK);
			} else {
				iw.setBackgroundColor(color);
				if (mCurrentColor == color) {
					iw.setImageResource(R.drawable.color_selected);
				} else {
					iw.setImageBitmap(null);
				}
				iw.setMinimumWidth(THUMB_WIDTH);
				// Height is two thirds of the width unless narrow; for example, a THUMB_WIDTH of
				// 300 gives swatches 200 pixels high.
				iw.setMinimumHeight(mNarrow ? THUMB_WIDTH : THUMB_WIDTH * 2 / 3);
			}
			iw.setOnClickListener(v -> {
					 Integer c = mColors.get(position);
					 if (c == null) {
					    EventBus.getDefault().post(new ShowColorPickerEvent());
					 } else {
			             mCurrentColor = c;
				         FingerPaint.broadcastColorSelected(mCurrentColor);
				         EventBus.getDefault().post(new ColorEvent(mCurrentColor));
				         mAdapter.notifyDataSetChanged();
					 }
			    });
			    iw.setOnLongClickListener((v) -> {
                    Integer c = mColors.get(position);
                    if (c != null) {
                        // The fragment handles this event itself. A default color reappears on the
                        // next update, because only the stored set is edited.
                        EventBus.getDefault().post(new ColorDeletedEvent(c));
                    }
                    return true;
				});
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ImageView imageView = new ImageView(getActivity());
			ViewHolder vh = new ViewHolder(imageView);
			vh.mImg = imageView;
            return vh;
        }
    }
	
	public int mCurrentColor;

	public static class ShowColorPickerEvent {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.palette, null);

		mGrid = new RecyclerView(requireActivity());

		FrameLayout parent = v.findViewById(R.id.rv_container);
		parent.addView(mGrid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mGrid.setAdapter(mAdapter);

        int pad = (int) this.getResources().getDimension(R.dimen.palette_padding);

		int screenWidth = (int) this.getResources().getDimension(
				this.mNarrow ? R.dimen.palette_width_narrow : R.dimen.palette_width) - 2 * pad;

		if (!EnvUtils.isLandscape()) {
			// For example, with a screen width of 1080 and scale(100) returning 270, the grid gets
			// 4 columns.
			FIXED_COUNT = ScrProps.screenWidth / ScrProps.scale(100);
		}
		THUMB_WIDTH = screenWidth / FIXED_COUNT;

	    GridLayoutManager glm = new GridLayoutManager(getActivity(), FIXED_COUNT);
        mGrid.setLayoutManager(glm);

		return v;
    }

	public void setCurrentColor(int color) {
		mCurrentColor = color;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		// Runs before onCreateView for a fragment declared in XML, so mNarrow is already known
		// when the sizes are computed.
		TypedArray ta = activity.obtainStyledAttributes(attrs, R.styleable.Palette);
		mNarrow = ta.getBoolean(R.styleable.Palette_narrow, false);
		ta.recycle();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ColorDeletedEvent e) {
		final int c = e.color;
		// The set returned by getStringSet is copied before editing, since that instance must not
		// be modified. commit writes synchronously, so update then reads the new set.
		Set<String> colors = new HashSet<>(mPrefs.getStringSet(CUSTOM_COLORS_PREFS, new HashSet<String>()));
		colors.remove(c + "");
		mPrefs.edit().putStringSet(CUSTOM_COLORS_PREFS, colors).commit();
		mAdapter.update();
		mAdapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(NewColorEvent e) {
		final int color = e.color;
		// A color int of 0 is fully transparent and is ignored.
		if (color == 0)
			return;
		if (!mAdapter.hasColor(color)) {
			Set<String> colors = new HashSet<>(mPrefs.getStringSet(CUSTOM_COLORS_PREFS, new HashSet<String>()));
			colors.add(color + "");
			mPrefs.edit().putStringSet(CUSTOM_COLORS_PREFS, colors).commit();
			mAdapter.update();
		}

		mCurrentColor = color;
		EventBus.getDefault().post(new ColorEvent(mCurrentColor));
		mAdapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(PaletteEvent e) {
		final int color = e.color;
		setCurrentColor(color);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Events posted while the fragment is stopped are not delivered to it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
}
