package boarding;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.animation2.R;

import io.reactivex.functions.Consumer;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.units.Scene;

/**
 * Result of loading the intro scene for the practice. Action 0 (loaded): the scene becomes the
 * editor's scene and the editor opens with its first-launch tutorial, which is the practice; the
 * onboarding is then complete. Action 1 (failed): the error is told and the screen closes.
 */
public class IntroHandler implements Consumer<Object> {

    private static final String TAG = "IntroHandler";

    private final Activity mActivity;
    private final int mAction;

    public IntroHandler(Activity activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void accept(Object result) {
        if (mAction == 0) {
            SceneManager.getInstance().setCurrentScene((Scene) result);
            Intent editor = new Intent(mActivity, MainEditor.class);
            editor.putExtra(MainEditor.EXTRA_FIRST_LAUNCH, true);
            mActivity.startActivity(editor);
            StickmanApp.instance.onboarding.complete();
            mActivity.setResult(Activity.RESULT_OK);
        } else {
            Log.e(TAG, "intro scene", (Throwable) result);
            Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
            mActivity.setResult(Activity.RESULT_CANCELED);
        }
        mActivity.finish();
    }
}
