/*
 * Builds the explicit Intents the app uses to open its own screens. Each factory pins the
 * component to the calling context's package plus a target class name, then adds string-keyed
 * extras for the target to read. Most methods return the Intent for the caller to start.
 * showPrivacyPolicy instead launches a browser itself, and the item-editor overload returns a
 * Single that emits only after the shared scene has loaded the item file.
 */
package ru.prinoto.stickman.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;

import io.reactivex.Single;

import java.io.File;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.VectorEditor;
import ru.prinoto.stickman.editor2.crop.VectorCropActivity2;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.editor2.skeleton.landing.EditorLandingActivity;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import ru.prinoto.stickman.features.preview.FullPreviewActivity;

public class IntentConnections {
    private static final String TAG = "IntentConnections";
    /**
     * Targets the same activity as editBackground but uses action "new_bg" and passes only the
     * destination directory, so the two launches differ by action and extras.
     */
    public static Intent drawNewBackground(Context context) {
        Intent i = new Intent("new_bg");
        i.setClassName(context.getPackageName(), FingerPaint.class.getName());
        i.putExtra("target_bg_dir", StickmanApp.CUSTOM_BG_DIR);
        return i;
    }

    public static Intent drawVector(@Nonnull Context context) {
        Intent i = new Intent("edit_bg");
        i.setClassName(context.getPackageName(), VectorEditor.class.getName());
        i.putExtra("temp_dir", StickmanApp.CUSTOM_BG_DIR);
        return i;
    }

    /**
     * Passes no directory here; the existing file's path and display name go in as extras instead.
     */
    public static Intent editBackground(@Nonnull Context context, @Nonnull String name, @Nonnull String path) {
        Intent i = new Intent("edit_bg");
        i.setClassName(context.getPackageName(), FingerPaint.class.getName());
        i.putExtra("edit_bg_path", path);
        i.putExtra("edit_bg_name", name);
        return i;
    }

    /**
     * Opens the editor landing screen with no extras or action.
     */
    public static Intent itemsEditor(Context context) {
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), EditorLandingActivity.class.getName());
        return i;
    }

    /**
     * Both strings must be non-empty, or checkArgument throws before any loading starts. The
     * Intent is built only when processLoad completes, so the skeleton screen starts with the
     * UnitDrawingScene singleton already holding the loaded file. A load error reaches the
     * subscriber as a Single error and yields no Intent. "bitmaps_only" is true on every launch
     * made here.
     */
    public static Single<Intent> itemsEditor(Context c, String name, String itemPath) {
        Preconditions.checkArgument(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(itemPath));
        File file = new File(itemPath);

        return UnitDrawingScene.getInstance().processLoad(file).toSingle(() -> {
            Intent i = new Intent();
            i.setClassName(c.getPackageName(), SkeletonActivity.class.getName());
            i.putExtra("bitmaps_only", true);
            return i;
        });
    }

    /**
     * startIndex and endIndex are forwarded unchanged; this method does no range check on them.
     */
    public static Intent play(Context context, boolean autoExit, boolean noAds, int startIndex, int endIndex) {
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), FullPreviewActivity.class.getName());
        i.putExtra("autoexit", autoExit);
        i.putExtra("no_ads", noAds);
        i.putExtra("start_index", startIndex);
        i.putExtra("end_index", endIndex);
        return i;
    }

    public static Intent purchase(Context context) {
        Intent i = new Intent();
        // Chooses the purchase screen by class name string. Two store-specific build flavours are
        // checked first, then the persisted subscription flag: a regular build with isSubs() false
        // gets the one-time purchase activity. Because the names are plain strings, a renamed
        // class is only noticed when the activity is launched.
        String name = BuildType.isAmazonFree() ? "entitlement.AmazonPurchaseActivity" : BuildType.isHuaweiFree() ? "huawei.iap.HuaweiPurchaseActivity" : Monetization.isSubs() ? "ru.prinoto.stickman.billing_v3.subs.PurchaseSubsActivity" : "ru.prinoto.stickman.billing_v3.onetime.PurchaseOneTimeActivity";
        i.setComponent(new ComponentName(context.getPackageName(), name));
        return i;
    }

    /**
     * Unlike purchase(), this always targets the subscription screen, whatever the flavour or the
     * stored flag.
     */
    public static Intent purchaseNew(Context context) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(context.getPackageName(), "ru.prinoto.stickman.billing_v3.subs.PurchaseSubsActivity"));
        return i;
    }

    public static void showPrivacyPolicy(Context context)  {
        // The URL comes from a string resource, so it can differ per locale. The launch goes
        // through startActivitySafely rather than a direct startActivity.
        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(context.getString(R.string.privacy_policy_url)));
        EnvUtils.startActivitySafely(context, browse);
    }

    /**
     * A thin delegate; the crop activity builds its own Intent from these arguments.
     */
    public static Intent vectorCrop(Context c, Uri imageUri, float dpsToCrop, String algo, int scale, float annotationDesign) {
        return VectorCropActivity2.launchIntent(c, imageUri, dpsToCrop, algo, scale, annotationDesign);
    }
}
