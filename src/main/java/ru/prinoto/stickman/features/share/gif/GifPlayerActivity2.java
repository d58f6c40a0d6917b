/*
 * Shows an animated GIF from a path passed in the intent, with a media controller and a share
 * button. When the share-only extra is set, it fires the share intent at once and finishes without
 * building any UI. Sharing exposes the file through a FileProvider content URI typed as image/gif.
 */
package ru.prinoto.stickman.features.share.gif;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;

import androidx.core.content.FileProvider;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageButton;

import ru.prinoto.stickman.editor2.BaseActivity;

public class GifPlayerActivity2 extends BaseActivity {

    public static final String EXTRA_SHARE_ONLY = "share_only";

    public static final String EXTRA_PATH = "gif_path";

    private boolean mShareOnly;

    private void share(File f) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        // getUriForFile throws if the file lies outside the paths configured for this provider
        // authority.
        i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(GifPlayerActivity2.this, "com.lansatro.animation2.fileprovider", f));
        i.setType("image/gif");
        EnvUtils.startActivitySafely(GifPlayerActivity2.this, i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShareOnly = getIntent().getBooleanExtra(EXTRA_SHARE_ONLY, false);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        // A missing or empty path ends the activity before any layout is set.
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }

        if (mShareOnly) {
            // No layout is inflated in this mode; the send intent is started and the activity
            // closes straight away.
            share(new File(path));
            finish();
        } else {
            setContentView(R.layout.gif_player2);
            GifImageButton iv = findViewById(R.id.gif_viewer2);
            try {
                // Decodes from the path; an unreadable or invalid file throws, and the activity
                // closes.
                iv.setImageDrawable(new GifDrawable(path));
            } catch (Exception er) {
                er.printStackTrace();
                finish();
                return;
            }

            MediaController mc = new MediaController(this);
            // GifDrawable implements MediaPlayerControl, so the controller can pause, resume and
            // seek the animation; tapping the GIF brings it up.
            mc.setMediaPlayer((GifDrawable)iv.getDrawable());
            mc.setAnchorView(iv);

            iv.setOnClickListener(v -> mc.show());

            findViewById(R.id.gif_share).setOnClickListener(v -> share(new File(path)));
        }
    }

}
