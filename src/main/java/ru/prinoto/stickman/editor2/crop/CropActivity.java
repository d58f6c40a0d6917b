/*
 * Builds an intent that packs one or several image URIs and crop options into an "edge_bundle"
 * extra, then reads that bundle back to configure the buttons and passes the same bundle to both
 * the crop fragment and the setup fragment. A cropped image comes back through onActivityResult as
 * a file path under "crop". It either goes straight to processPictures, or to showSetupFragment
 * first when skipEdgeAlignSetup is false. processPictures runs CropTask on a background scheduler
 * and delivers its result on the main thread to CropResultConsumer instances, with
 * CropErrorHandler for failures. onCreate must complete before either path runs, because both use
 * the buttons and the progressDialog created there. The subscription and the dialog are released
 * in onDestroy.
 */
package ru.prinoto.stickman.editor2.crop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import filter.UriValidPredicate;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.lansatro.animation2.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.utils.CropErrorHandler;

import cropui.CropClickListener;
import cropui.CropFragment;
import cropui.CropResultConsumer;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

import croptask.CropTask;

import environment.EnvironmentCheck;

import appcore.AppContext;
import com.lansatro.commons.utils.BitmapUtils;

import io.reactivex.schedulers.Schedulers;

public class CropActivity extends BaseActivity {
	public static final int CROP_DEFAULT = 0;
	public CropFragment cropFragment;
	public CropSetupFragment setupFragment;
	public ImageButton preciseCropButton;
	public ImageButton simpleCropButton;
	public TextView preciseLabel;
	/**
	 * Starts at 1 and becomes 2 once showSetupFragment switches the screen to the setup step.
	 */
	public int stage = 1;
	public ProgressDialog progressDialog;
	public PickerFragment colorPicker;
	/**
	 * Read from the bundle in onCreate, and decides in onActivityResult whether the setup fragment
	 * is shown before processing.
	 */
	public boolean skipEdgeAlignSetup = false;
	public boolean rectangleOnly = false;
	public boolean returnPngPath = false;
	/**
	 * Holds the running crop subscription so onDestroy can dispose it if the activity dies
	 * mid-task.
	 */
	public final CompositeDisposable disposables = new CompositeDisposable();

	public static Intent createIntent(BaseActivity activity, List<Uri> picUri, float edgeLength, int edgeId, boolean skipEdgeAlignSetup, boolean rectangleOnly, boolean returnPngPath) {
		Intent intent = new Intent();
		intent.setClassName(activity.getPackageName(), CropActivity.class.getName());
		Bundle bundleExtra = new Bundle();
		// A single URI goes under "pic_uri" and anything else under "pic_uri_multi", so three URIs
		// give a three-element string array. An empty list also takes the array branch and stores
		// an empty array, which still satisfies the key check in onCreate.
		if (picUri.size() == 1) {
			bundleExtra.putString("pic_uri", picUri.get(0).toString());
		} else {
			String[] uris = new String[picUri.size()];
			for (int i = 0; i < picUri.size(); i++) {
				uris[i] = picUri.get(i).toString();
			}
			bundleExtra.putStringArray("pic_uri_multi", uris);
		}
		bundleExtra.putFloat("edge_length", edgeLength);
		bundleExtra.putInt("edge_id", edgeId);
		// The return scale is always written as 1.0, whatever the caller passes.
		bundleExtra.putFloat("return_scale", 1.0f);
		bundleExtra.putBoolean("skip_edge_align_setup", skipEdgeAlignSetup);
		bundleExtra.putBoolean("rectangle_only", rectangleOnly);
		bundleExtra.putBoolean("return_png_path", returnPngPath);
		if (!TextUtils.isEmpty(null)) {
			bundleExtra.putString("target_bg_dir", null);
		}
		intent.putExtra("edge_bundle", bundleExtra);
		return intent;
	}

	/**
	 * The null check matters because onCreate can finish before the dialog is created (unsupported
	 * environment), and onDestroy still calls this.
	 */
	public final void dismissProgress() {
		ProgressDialog prev = this.progressDialog;
		if (prev != null && prev.isShowing()) {
			this.progressDialog.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only RESULT_OK with request code 222 or 223 is handled; every other result is
		// ignored. The returned intent is expected to carry the cropped file path under "crop".
		if (resultCode == RESULT_OK && (requestCode == 222 || requestCode == 223)) {
			String path = intent.getStringExtra("crop");
			final Bitmap img = BitmapFactory.decodeFile(path);
			if (this.skipEdgeAlignSetup) {
				processPictures(Collections.singletonList(img));
			} else {
				new BezierCurve();
				showSetupFragment(Collections.singletonList(img));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An unsupported environment ends the activity before any layout, fields or fragments are
		// set up.
		if (!EnvironmentCheck.isSupported()) {
			finish();
			return;
		}
		setContentView(R.layout.activity_crop);
		Bundle bundle = getIntent().getBundleExtra("edge_bundle");
		// Throws if the intent was not built with the "edge_bundle" extra, as createIntent does.
		Preconditions.checkNotNull(bundle);
		this.skipEdgeAlignSetup = bundle.getBoolean("skip_edge_align_setup", false);
		this.rectangleOnly = bundle.getBoolean("rectangle_only", false);
		this.returnPngPath = bundle.getBoolean("return_png_path", false);
		this.preciseCropButton = (ImageButton) findViewById(R.id.crop_precise);
		this.preciseLabel = (TextView) findViewById(R.id.textView3);
		// In rectangle-only mode the precise button and its label are set to GONE (8) and get no
		// click listener.
		if (this.rectangleOnly) {
			this.preciseCropButton.setVisibility(View.GONE);
			this.preciseLabel.setVisibility(View.GONE);
		} else {
			this.preciseCropButton.setOnClickListener(new CropClickListener(this, 0));
		}
		this.simpleCropButton = (ImageButton) findViewById(R.id.crop_simple);
		this.simpleCropButton.setOnClickListener(new CropClickListener(this, 1));
		// Requires at least one of the two URI keys that createIntent writes; otherwise an
		// IllegalStateException ends startup.
		Preconditions.checkState((bundle.get("pic_uri") == null && bundle.get("pic_uri_multi") == null) ? false : true);
		this.cropFragment = new CropFragment();
		this.cropFragment.setArguments(bundle);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.crop_fragment_container, this.cropFragment, null);
		transaction.commitAllowingStateLoss();
		// The setup fragment is created here with the same arguments but is only put on screen
		// later, by showSetupFragment.
		this.setupFragment = new CropSetupFragment();
		this.setupFragment.setArguments(bundle);
		this.progressDialog = new ProgressDialog(this);
	}

	@Override
	public void onDestroy() {
		dismissProgress();
		this.disposables.dispose();
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(PaletteFragment.ShowColorPickerEvent colorPickedEvent) {
		// The dialog is created on the first event and reused afterwards.
		if (this.colorPicker == null) {
			this.colorPicker = new PickerFragment();
		}
		this.colorPicker.show(getSupportFragmentManager(), "color_picker");
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	public void processPictures(List<Bitmap> bitmaps) {
		// If the predicate keeps none of the bitmaps, the activity closes and a load error is
		// shown instead of starting the task.
		if (FluentIterable.from(bitmaps).filter(new UriValidPredicate(27)).isEmpty()) {
			finish();
			AppContext.showLoadError();
		} else {
			this.progressDialog.setMessage(getString(R.string.preparing));
			this.progressDialog.setCanceledOnTouchOutside(false);
			// Guarded so a dialog that is already visible is not shown a second time.
			if (!this.progressDialog.isShowing()) {
				this.progressDialog.show();
			}
			CropTask task = new CropTask(27, this, bitmaps);
			// The task runs on the background scheduler, and its result is observed on the main
			// thread so the consumers can touch the UI.
			Observable<Intent> onCrop = Observable.fromCallable(task).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
			CropResultConsumer prepareConsumer = new CropResultConsumer(this, 5);
			Observable<Intent> onSuccess = onCrop.doOnNext(prepareConsumer);
			CropResultConsumer cropResultConsumer = new CropResultConsumer(this, 6);
			CropErrorHandler cropErrorHandler = new CropErrorHandler(this, 20);
			Disposable onSuccessError = onSuccess.subscribe(cropResultConsumer, cropErrorHandler);
			// Registered so onDestroy can dispose the subscription and stop callbacks into a
			// destroyed activity.
			this.disposables.add(onSuccessError);
		}
	}

	public void showSetupFragment(List<Bitmap> bitmaps) {
		// Uses the same empty check as processPictures and bails out before changing any UI.
		if (FluentIterable.from(bitmaps).filter(new UriValidPredicate(27)).isEmpty()) {
			finish();
			AppContext.showLoadError();
			return;
		}
		// Enters the setup step: the precise option is hidden and the simple button becomes the
		// "ready" button.
		this.stage = 2;
		this.preciseCropButton.setVisibility(View.GONE);
		this.preciseLabel.setVisibility(View.GONE);
		this.simpleCropButton.setImageResource(R.drawable.ready);
		CropSetupFragment setupFragment = this.setupFragment;
		setupFragment.setup(bitmaps);
		CropSetupFragment.ItemPreview preview = setupFragment.mPreview;
		// The preview exists only once the fragment has built it. It shows the first bitmap, or
		// AppResources.emptyBitmap when the list is empty or its first entry is null.
		if (preview != null) {
			Bitmap bitmap;
			if (bitmaps != null && !bitmaps.isEmpty()) {
				bitmap = (Bitmap) bitmaps.get(0);
				if (bitmap == null) {
					bitmap = BitmapUtils.pixel;
				}
			} else {
				bitmap = BitmapUtils.pixel;
			}
			preview.setData(bitmap);
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.crop_fragment_container, this.setupFragment, null);
		transaction.commitAllowingStateLoss();
		// The colour panel becomes VISIBLE (0) only in the setup step.
		findViewById(R.id.crop_fragment_color_panel).setVisibility(View.VISIBLE);
	}
}
