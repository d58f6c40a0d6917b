/*
 * Lets the user give a scene unit a face picture. show opens a dialog whose albums button starts
 * an image pick; the fragment must forward results to onResult, which launches a vector crop for
 * the picked image, carrying the selected frame range in the intent. On the crop result it loads
 * the bitmap on an IO thread, then on the main thread registers a Face and assigns its id to the
 * unit across that range. The reset button instead clears the face id over the selection and
 * resets the unit's assets.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Optional;
import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.data.assets.SvgBitmapsRepository;
import ru.prinoto.stickman.features.editor.events.UpdateEvent;
import ru.prinoto.stickman.tutorial.TutorialEvent;
import ru.prinoto.stickman.units.Face;
import ru.prinoto.stickman.units.FramesSelectionRange;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.manifest.ItemInformation;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.utils.IntentConnections;

public class SelectFaceDialog {

	public static final String TAG = "SelectFaceDialog";

	/**
	 * Request codes 21 and 22 tell onResult which step returned.
	 */
	public static int REQUEST_PICK_IMG = 21;
	public static int REQUEST_VECTOR_CUT = REQUEST_PICK_IMG + 1;

	private static void launchVectorCut(Fragment fragment, Uri fileUri, Unit unit) {
		// Returns without launching when the unit's manifest item has no faceable edge; the edge
		// length is scaled to pixels for the crop screen.
		Optional<Pair<Integer, Float>> faceableEdge = ItemInformation.findFaceableEdge(Manifest.getInstance().findItemByFullName(unit.getName()));
		if (!faceableEdge.isPresent()) return;

		Pair<Integer, Float> edgeDesc = faceableEdge.get();

		Intent it = IntentConnections.vectorCrop(fragment.getActivity(), fileUri, ScrProps.scale(edgeDesc.second), null, 0, ScrProps.getMultiplier());
		it.putExtra("extra_make_face", true);
		Bundle payload = new Bundle();
		// Sent as payload so onResult applies the face to the frames selected at launch.
		payload.putIntArray("range", new int[]{unit.getScene().selectedRange().start, unit.getScene().selectedRange().end});
		it.putExtra("payload", payload);

		fragment.startActivityForResult(it, REQUEST_VECTOR_CUT);
	}

	public static void onResult(@Nonnull Fragment fragment, @Nonnull Unit unit, int requestCode, Intent data) {
		if (requestCode == REQUEST_VECTOR_CUT) {
			SvgBitmapsRepository repository = new SvgBitmapsRepository(fragment.requireContext());
			String resName = data.getStringExtra("crop_command");

			// An absent or empty crop name throws IllegalArgumentException before any loading
			// starts.
			Preconditions.checkArgument(!TextUtils.isEmpty(resName));

			// Crop offsets are negated before being passed to Face.makeFace.
			float padX = -data.getFloatExtra("xpad", 0);
			float padY = -data.getFloatExtra("ypad", 0);

			// frame range stored when the crop was launched
			int startFrame;
			int endFrame;
			if (data.hasExtra("payload")) {
				int[] range = data.getBundleExtra("payload").getIntArray("range");
				startFrame = range[0];
				endFrame = range[1];
			} else {
				// Without the payload, the face applies to the current frame only.
				startFrame = endFrame = unit.getScene().getCurrentIndex();
			}

			// The bitmap loads on the IO scheduler while scene changes run on the main thread;
			// load errors go to UIUtils.unknownError.
			Single.fromCallable(() -> repository.loadEmbeddedBitmap(resName))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe((bm) -> {
						Scene scene = unit.getScene();
						Face face = Face.makeFace(bm, scene, padX, padY);
						scene.faces().registerFace(face);
						FramesSelectionRange.fromRange(scene, startFrame, endFrame).apply(unit.getName(), i -> i.setFaceId(face.mId));
						scene.currentFrame().onUnitsChanged();
					}, UIUtils::unknownError);

		} else if (requestCode == REQUEST_PICK_IMG) {
			Uri fileUri = data.getData();
			if (fileUri != null) {
				launchVectorCut(fragment, fileUri, unit);
			}
		}
	}

	private static void pickFromAlbums(Fragment fragment) {
		Intent it = new Intent(Intent.ACTION_PICK);
		it.setType("image/*");
		EnvUtils.startActivityForResultSafely(fragment, it, REQUEST_PICK_IMG);
	}

	public static void show(Fragment fragment, Unit unit) {

		Context context = fragment.requireContext();
		String title = String.format(fragment.getString(R.string.face_dialog_title),
				Manifest.getInstance().findItemByFullName(unit.getName()).mHumanName);

		MaterialDialog d = new MaterialDialog.Builder(context)
				.title(title)
				.titleColor(Color.WHITE)
				.customView(R.layout.frag_lay_face3, true)
				.backgroundColor(context.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
				.show();

		View content = d.getCustomView();

		content.findViewById(R.id.face_method_albums).setOnClickListener(v -> {
			pickFromAlbums(fragment);
			d.dismiss();
		});

		content.findViewById(R.id.face_method_reset).setOnClickListener(v -> {
			// Sets the face id to -1 for this unit across the selected range, then resets the
			// scene's assets for the unit name and posts an UpdateEvent.
			Scene scene = unit.getScene();
			FramesSelectionRange selectionRange = scene.selectedRange();
			selectionRange.apply(unit.getName(), u -> {
				scene.selectedRange().apply(u.getName(), uu -> uu.setFaceId(-1));
				scene.currentFrame().onUnitsChanged();
			});
			unit.getScene().resetAssetsForUnit(unit.getName());

			updateActivity();
			d.dismiss();
		});

		TextView hint = (TextView) content.findViewById(R.id.face_method_hint);

		int rangeStart;
		int rangeEnd;
		int allFrames = unit.getScene().getFramesNumber();

		// The hint shows 1-based frames: a selection 0..9 reads 1 to 10, and no selection reads 1
		// to the frame count.
		if (!unit.getScene().selectedRange().isEmpty()) {
			rangeStart = unit.getScene().selectedRange().start + 1;
			rangeEnd = unit.getScene().selectedRange().end + 1;
		} else {
			rangeStart = 1;
			rangeEnd = allFrames;
		}

		hint.setText(String.format(context.getString(R.string.face_range_hint), rangeStart, rangeEnd));

		hint.setOnClickListener((v) -> {
			// Tapping the hint posts TutorialEvent(0) and closes the dialog.
			EventBus.getDefault().post(new TutorialEvent(0));
			d.dismiss();
		});
	}

	private static void updateActivity() {
		EventBus.getDefault().post(new UpdateEvent());
	}
}
