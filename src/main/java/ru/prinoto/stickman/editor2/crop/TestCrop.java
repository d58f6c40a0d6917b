/*
 * Shows a test screen that decodes a fixed JPEG from the app's files directory and gives it,
 * together with this activity, to the load button's click listener. If that file is missing or
 * unreadable, BitmapFactory.decodeFile returns null, and the listener receives null.
 */
package ru.prinoto.stickman.editor2.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import testcrop.TestCropClickListener;

import com.lansatro.animation2.R;

import java.io.File;

import appcore.AppContext;
import com.lansatro.commons.utils.BitmapUtils;

public class TestCrop extends AppCompatActivity {
    public static final int TESTCROP_DEFAULT = 0;
    public Button loadButton;
    public ImageView imageView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.testcrop);
        this.imageView = (ImageView) findViewById(R.id.testcrop_img);
        this.loadButton = (Button) findViewById(R.id.testcrop_btn);
        Bitmap img = BitmapUtils.pixel;
        String path = "1741691496746638.jpg";
        Bitmap bitmap = BitmapFactory.decodeFile(new File(AppContext.context.getFilesDir(), path).toString());
        this.loadButton.setOnClickListener(new TestCropClickListener(27, this, bitmap));
    }
}
