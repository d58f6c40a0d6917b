/*
 * Runs the about screen: once the views are bound, it fills an HTML template from the assets with
 * the version name and code and shows it with tappable links. Click handlers on the bound views do
 * the rest: the thumbnail opens a video URL in a browser, and the device ID button shows the ID in
 * a dialog whose button copies it to the clipboard. The logs button passes the text of the ffmpeg
 * service log file to DevTools.sendStacktrace. Two static helpers turn a file or an asset into a
 * string, and the screen view is reported to Analytics last.
 */
package ru.prinoto.stickman.features.settings;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.UIUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.features.share.FfmpegService;

public class About extends BaseActivity {

    @BindView(R.id.video_thumb)
    public ImageButton mVideoThumb;

    @BindView(R.id.about_descr)
    public TextView mDescr;

    @BindView(R.id.device_id)
    public Button mDeviceId;

    @BindView(R.id.send_logs)
    public Button mSendLogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIUtils.basicWindowSetup(this);
        setContentView(R.layout.about);
        // Binding must follow setContentView, because the four annotated fields are looked up in
        // the layout just set.
        ButterKnife.bind(this);

        mVideoThumb = (ImageButton) findViewById(R.id.video_thumb);
        mVideoThumb.setOnClickListener(v -> {
            Analytics.event("about2", "click_video", "");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=Fw3XR5GnooI"));
            startActivity(browserIntent);
        });

        // The asset text comes back with its line breaks removed. Its format specifiers take the
        // version name, then the version code. A failed read gives an empty template and so an
        // empty description.
        String template = getStringFromAssets(getAssets(), "about.html");
        String html = String.format(template, EnvUtils.getVersionName(), EnvUtils.getVersionCode());
        mDescr.setText(Html.fromHtml(html));
        // Without this movement method the links in the HTML are drawn but do not respond to taps.
        mDescr.setMovementMethod(LinkMovementMethod.getInstance());

        mDeviceId.setOnClickListener(v -> {
            // When the ID holds the placeholder "<unknown>", the click does nothing and no dialog
            // opens.
            if ("<unknown>".equals(StickmanApp.sAndroidId)) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Declared final so the copy button's listener can read the shown ID back from this
            // same view.
            final TextView tv = new TextView(About.this);
            tv.setTextSize(30);
            tv.setText(StickmanApp.sAndroidId);

            builder.setTitle("Device ID");
            builder.setView(tv);
            builder.setPositiveButton(com.appodeal.ads.R.string.copy, (dialog, which) -> {
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("id", tv.getText());
                clipboard.setPrimaryClip(clip);
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        });

        mSendLogs.setOnClickListener(v -> {
            // Both checks matter: a missing or zero-length log shows the "No logs" toast instead.
            // A log that fails to read is still sent, as an empty string.
            if (FfmpegService.LOG_FILE.exists() && FfmpegService.LOG_FILE.length() > 0) {
                String s = getStringFromFile(FfmpegService.LOG_FILE.getAbsolutePath());
                DevTools.sendStacktrace(this, s);
            } else {
                Toast.makeText(About.this, "No logs", Toast.LENGTH_SHORT).show();
            }
        });

        Analytics.screenView("about");
    }


    /**
     * Reads the stream as UTF-8 and appends a newline after every line, so lines "a" and "b" come
     * back as "a\nb\n". Closing the reader also closes the given stream, and read errors propagate
     * to the caller.
     */
    private static String convertStreamToString(java.io.InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Any exception is printed and turned into an empty string, so a caller cannot tell a failed
     * read from an empty file.
     */
    private static String getStringFromFile(String filePath) {
        try (FileInputStream fin = new FileInputStream(filePath)){
            return convertStreamToString(fin);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Joins lines with no separator, using the default charset, so lines "<p>a</p>" and "<p>b</p>"
     * become "<p>a</p><p>b</p>". On an IOException it returns whatever was read before the
     * failure.
     */
    private static String getStringFromAssets(AssetManager am, String fileName) {
        StringBuilder buf = new StringBuilder();
        try (InputStream json = am.open(fileName)){
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buf.toString();
    }
}
