/*
 * Lets the user pick one image and, unless skip_crop is set, crop it before the result goes back
 * to the caller. If a source_uri extra is given, the picker is skipped and the crop screen opens
 * directly. Otherwise a document picker with a GET_CONTENT fallback, or ACTION_PICK when the flag
 * is off, chooses the image. onActivityResult then chains pick → crop → finish, and every failed
 * launch, cancellation or empty result ends with RESULT_CANCELED.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Collections;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.crop.CropActivity;

import appcore.AppContext;
import utils.DimenUtils;

public class KurwaImageImportActivity extends BaseActivity {

    /**
     * Request codes tell the pick step and the crop step apart in onActivityResult.
     */
    private static final int REQUEST_PICK_SOURCE = 1;
    private static final int REQUEST_CROP_SOURCE = 2;

    public boolean skipCrop;
    public float cropEdgeLength;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read before the saved-state check, so a recreated activity still has
        // them when onActivityResult runs.
        skipCrop = getIntent().getBooleanExtra("skip_crop", false);
        // Without the extra, the crop edge is the larger of the two screen dimensions.
        cropEdgeLength = getIntent().getFloatExtra(
                "crop_edge_length",
                Math.max(DimenUtils.screenHeight, DimenUtils.screenWidth)
        );
        // On recreation, the picker or crop screen has already been launched, so returning here
        // avoids launching a second one.
        if (savedInstanceState != null) {
            return;
        }

        String sourceUri = getIntent().getStringExtra("source_uri");
        if (sourceUri != null) {
            // A given source is always cropped, so asking to skip the crop for it is rejected.
            if (skipCrop) {
                throw new IllegalStateException("A source URI cannot be combined with skip-crop");
            }
            // A false return from startForResult is treated as a failed launch.
            if (!AppContext.startForResult(this,
                    CropActivity.createIntent(this, Collections.singletonList(Uri.parse(sourceUri)),
                            cropEdgeLength, 0, true, false, false), REQUEST_CROP_SOURCE)) {
                finishCancelled();
            }
            return;
        }

        // The flag defaults to true, so the document-based picker is used unless the flag is
        // turned off.
        if (AppContext.getFlag("robust_image_picker_enabled", true)) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // If no app handles OPEN_DOCUMENT, GET_CONTENT is tried with the same image filter but
            // without the persistable-permission flag.
            if (!AppContext.startForResult(this, intent, REQUEST_PICK_SOURCE)) {
                Intent fallbackIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fallbackIntent.setType("image/*");
                fallbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (!AppContext.startForResult(this, fallbackIntent, REQUEST_PICK_SOURCE)) {
                    finishCancelled();
                }
            }
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        if (!AppContext.startForResult(this, intent, REQUEST_PICK_SOURCE)) {
            finishCancelled();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_SOURCE) {
            // Both a cancelled picker and a missing result intent count as cancellation.
            if (resultCode != RESULT_OK || data == null) {
                finishCancelled();
                return;
            }

            Uri sourceUri = data.getData();
            if (sourceUri == null) {
                finishCancelled();
                return;
            }
            // With skipCrop, the picker's intent is returned unchanged, so the caller reads the
            // URI from its data.
            if (skipCrop) {
                setResult(RESULT_OK, data);
                finish();
                return;
            }
            if (!AppContext.startForResult(this,
                    CropActivity.createIntent(this, Collections.singletonList(sourceUri),
                            cropEdgeLength, 0, true, false, false), REQUEST_CROP_SOURCE)) {
                finishCancelled();
            }
            return;
        }

        if (requestCode == REQUEST_CROP_SOURCE) {
            // A crop result is accepted only if it carries the crop_command extra; anything else
            // is reported as cancelled.
            if (resultCode == RESULT_OK && data != null && data.hasExtra("crop_command")) {
                setResult(RESULT_OK, data);
                finish();
            } else {
                finishCancelled();
            }
        }
    }

    /**
     * Every failure path funnels through here, so the caller always gets either RESULT_OK with
     * data or RESULT_CANCELED.
     */
    public final void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
