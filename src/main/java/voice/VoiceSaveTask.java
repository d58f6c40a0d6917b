/*
 * Copies the recording into SoundRegistry.dir() under a free id built from the name and deletes
 * the original. It then posts to the main looper to clear the activity's saving flag and re-enable
 * the record button. Finally it either adds the clip or shows an error toast.
 */
package voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lansatro.animation2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.prinoto.stickman.features.audio.AudioActivity;
import sounds.SoundRegistry;

/**
 * Moves a finished voice recording into the sound library under the given name, then puts it on
 * the effects screen's palette.
 */
public class VoiceSaveTask implements Runnable {

    private final AudioActivity mActivity;
    private final File mRecording;
    private final Context mAppContext;
    private final String mName;

    /**
     * flags is accepted but not used.
     */
    public VoiceSaveTask(AudioActivity activity, File recording, Context appContext, String name, int flags) {
        mActivity = activity;
        mRecording = recording;
        mAppContext = appContext;
        mName = name;
    }

    @Override
    public void run() {
        String id = null;
        try {
            // The extension keeps its dot: "take.3gp" gives ".3gp", and a name without a dot gets
            // ".m4a".
            String ext = mRecording.getName().contains(".")
                    ? mRecording.getName().substring(mRecording.getName().lastIndexOf('.')) : ".m4a";
            // Colons in the name become dashes before a free id is asked for.
            id = SoundRegistry.freeId(mName.replace(':', '-') + ext);
            File out = new File(SoundRegistry.dir(), id);
            try (FileInputStream in = new FileInputStream(mRecording); FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                // read returns -1 at end of file, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    fos.write(buf, 0, n);
                }
            }
            // The original is deleted only after the copy completes, and the result of delete is
            // not checked.
            mRecording.delete();
        } catch (IOException e) {
            // A null id makes the main-thread step show the error toast.
            id = null;
        }
        final String saved = id;
        new Handler(Looper.getMainLooper()).post(() -> {
            // The flag is cleared before the destroyed check, so it is reset even when the
            // activity is gone.
            mActivity.isSavingRecording = false;
            if (mActivity.isDestroyed()) {
                return;
            }
            mActivity.recordButton.setEnabled(true);
            if (saved == null) {
                Toast.makeText(mAppContext, R.string.error, Toast.LENGTH_SHORT).show();
            } else {
                mActivity.addSoundClip(saved);
            }
        });
    }
}
