/*
 * Loads a background image chosen by the caller, shows it in a crop widget sized to the requested
 * output, and returns the cropped result as a JPEG file path. onCreate reads the output size from
 * the "w" and "h" extras and then picks a loader from the extras present. Each loader leaves its
 * bitmap in mBm, which onCreate checks before handing it to the cropper and which onDestroy
 * recycles. The seek bar and the cropper's scale listener share one linear mapping between
 * progress and scale, and pressing apply writes the crop and finishes with RESULT_OK.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.SVGUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import roboguice.activity.RoboActivity;

import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.widgets.AbstractCropper;
import ru.prinoto.stickman.widgets.BgCropper2;

public class BgCropActivity2 extends RoboActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private BgCropper2 mCropper;
	private ImageButton mApply;
	private ImageButton mBack;
	private SeekBar mScale;
	/**
	 * Requested output size from the intent; fromAlbums passes it on when decoding the picked
	 * image.
	 */
	private int mWidth, mHeight;

	/**
	 * Source bitmap set by whichever loader ran; null after a failed load, which makes onCreate
	 * finish the activity.
	 */
	private Bitmap mBm;

	public static final String EXTRA_EXTERNAL = "ext";
	public static final String EXTRA_EMBEDDED = "embedded";
	public static final String EXTRA_SVG = "svg";
	public static final String LENGTH = "length";
	public static final String XPAD = "xpad";
	public static final String YPAD = "ypad";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);
		setContentView(R.layout.bg_cropper);

		mCropper = (BgCropper2) findViewById(R.id.bg_cropper_widget);
		mApply = (ImageButton) findViewById(R.id.bg_apply);
		mBack = (ImageButton) findViewById(R.id.bg_cancel);
		mScale = (SeekBar) findViewById(R.id.bg_scale);

		mCropper.setBackgroundColor(Color.WHITE);
		mApply.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mScale.setOnSeekBarChangeListener(this);
		
		// Both stay wired to listeners but start hidden, and nothing in this class shows them
		// again.
		mBack.setVisibility(View.GONE);
		mScale.setVisibility(View.GONE);

		Bundle b = getIntent().getExtras();
		// Missing size extras read as 0 under Bundle.getInt.
		int w = b.getInt("w");
		int h = b.getInt("h");
		mWidth = w;
		mHeight = h;

		if (b.containsKey(EXTRA_EMBEDDED)) {
			String source = b.getString(EXTRA_EMBEDDED);
			// Embedded sources must contain a colon; a value without one fails here with
			// IllegalStateException rather than in the splits below.
			Preconditions.checkState(source.contains(":"));

			// A leading colon, as in ":name", selects an SVG from the common category, and
			// split(":")[1] takes the part after the colon. The SVG is rasterised straight at w by
			// h, so it skips the upscaling the PNG loaders apply.
			if (source.startsWith(":")) {
				String cat = "common";
				String file = source.split(":")[1];
				String path = BackgroundData.makePathToOwn(cat, file);
				mBm = getEmbeddedSvgBg(path + "/bg.svg", w, h);
			} else {
				// With no leading colon, a dot in the value marks a pack zip; otherwise the value
				// is read as "category:file" and loaded from assets.
				if (source.contains(".")) { // external pack
					String path = BackgroundData.pathToExternalPackZip(source);
					// Both PNG loaders store their bitmap in mBm themselves, unlike the SVG loader
					// whose return value is assigned.
					getExternalPngBg(path, w, h);
				} else {
					String cat = source.split(":")[0];
					String file = source.split(":")[1];
					String path = BackgroundData.makePathToOwn(cat, file);
					getEmbeddedPngBg(path + "/bg.png", w, h);
				}
			}
			// Every loader swallows its exceptions, so a null bitmap is the only failure signal.
			if (mBm == null) {
				finish();
				return;
			}
			mCropper.setImageBitmap(mBm);
			mCropper.setCropSize(w, h);
		} else if (b.containsKey(EXTRA_EXTERNAL)) {
			// Album images arrive as the intent's data URI, not as an extra.
			Uri uri = getIntent().getData();
			fromAlbums(uri);
			if (mBm == null) {
				finish();
				return;
			}
			mCropper.setImageBitmap(mBm);
			mCropper.setCropSize(w, h);
		}

		mCropper.setOnTransformListener(new AbstractCropper.OnTransformListener() {

			@Override
			public void onScale(float scale) {
				// Maps the cropper's scale to progress as scale*50-10, the inverse of
				// onProgressChanged: scale 1.0 gives progress 40, and progress 40 gives back 1.0.
				mScale.setProgress((int) (scale * 50 - 10));
			}

			@Override
			public void onRotate(float degree) {
			}
		});
	}

	/**
	 * Get bitmap from an external pack, upscaled if smaller than the output size
	 * @param width output width
	 * @param height output height
	 */
	private void getExternalPngBg(String path, int width, int height) {
		try {
			Bitmap bg = ZipUtils.getBitmap(path, "bg.png");
			// The larger of the two output-to-image ratios is taken so the scaled image covers
			// both dimensions. Example: output 800x480 from a 400x400 image gives ratios 2 and
			// 1.2, so 2 is taken, then 2.2 with the 10% margin, for an 880x880 bitmap. An image at
			// least as large as the output in both dimensions gives ratio 1 and is used as
			// decoded.
			float ratio1 = (float) width / bg.getWidth();
			float ratio2 = (float) height / bg.getHeight();
			float ratio = Math.max(ratio1, ratio2);
			if (ratio > 1) {
				ratio *= 1.1f;
			} else {
				ratio = 1f;
			}
			if (ratio > 1.05f) {
				mBm = Bitmap.createScaledBitmap(bg,
						(int) (bg.getWidth() * ratio),
						(int) (bg.getHeight() * ratio), true);
				// The source is recycled once the scaled copy exists, so only mBm stays
				// referenced.
				bg.recycle();
			} else {
				mBm = bg;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same sizing as getExternalPngBg, but decodes from the app's assets; try-with-resources
	 * closes the stream whether or not decoding succeeds.
	 */
	private void getEmbeddedPngBg(String path, int width, int height) {
		try (InputStream in = getAssets().open(path)) {
			Bitmap bg = BitmapFactory.decodeStream(in);
			float ratio1 = (float) width / bg.getWidth();
			float ratio2 = (float) height / bg.getHeight();
			float ratio = Math.max(ratio1, ratio2);
			if (ratio > 1) {
				ratio *= 1.1f;
			} else {
				ratio = 1f;
			}
			if (ratio > 1.05f) {
				mBm = Bitmap.createScaledBitmap(bg,
						(int) (bg.getWidth() * ratio),
						(int) (bg.getHeight() * ratio), true);
				bg.recycle();
			} else {
				mBm = bg;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Bitmap getEmbeddedSvgBg(String path, int width, int height) {
		try {
			// Rasterises at the exact output size; any exception yields null.
			return SVGUtils.rasterSVG(width, height, path,
					Color.BLACK, 1.0f);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void fromAlbums(Uri data) {
		// Passes the URI and the requested output size to BitmapUtils; a null result ends the
		// activity in onCreate.
		mBm = BitmapUtils.getSafeOptimizedBitmap(this, data, mWidth,
				mHeight, false);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bg_apply) {
			// The crop goes to a fixed file name, so each apply overwrites the previous result;
			// the caller receives only the path in the "bm" extra.
			Bitmap result = mCropper.crop();
			Intent i = new Intent();
			File out = new File(StickmanApp.INTERNAL_UTIL, "~bg.jpg");
			FileOutputStream fileOut = null;
			try {
				fileOut = new FileOutputStream(out);
				// Quality 100 JPEG; any exception from opening or writing cancels the result and
				// finishes, and the finally block closes the stream on both paths.
				result.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
			} catch (Exception ex) {
				ex.printStackTrace();
				setResult(RESULT_CANCELED);
				finish();
				Toast.makeText(this, "Error 42 - cannot make a background", Toast.LENGTH_SHORT).show();
				return;
			} finally {
				IOUtils.closeQuietly(fileOut);
			}

			i.putExtra("bm", out.getAbsolutePath());
			setResult(RESULT_OK, i);
			finish();
		} else if (v.getId() == R.id.bg_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags rescale the cropper; the setProgress call from onScale arrives here with
		// fromUser false and is ignored, so the two listeners do not feed each other.
		if (!fromUser)
			return;
		// Progress 0 gives scale 0.2, and each 50 steps add 1.0.
		mCropper.scale((progress + 10) / 50f);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDestroy() {
		// Also runs after the early finish calls in onCreate, where mBm is null and the check
		// skips it.
		if (mBm != null) {
			mBm.recycle();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
