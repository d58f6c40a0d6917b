/*
 * Activity that shows the asset 1.png full-screen and gives a top-right button an
 * IndexedClickListener built with this activity and index 26.
 */
package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import ui.IndexedClickListener;

import com.lansatro.animation2.R;

import java.io.IOException;
import java.io.InputStream;

import appcore.AppContext;

public class TestCut extends Activity {

	public ImageView fullScreenImageView;
	public Button topRightButton;
	public static final int NONE = 0;
	public Bitmap bitmap;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, or both findViewById lookups below return null.
		setContentView(R.layout.testcut);

		fullScreenImageView = (ImageView) findViewById(R.id.fullScreenImageView);
		topRightButton = (Button) findViewById(R.id.topRightButton);

		// A missing or unreadable asset is rethrown unchecked, so onCreate fails at once instead
		// of showing an empty screen.
		try (InputStream in = AppContext.context.getAssets().open("1.png")) {
			bitmap = BitmapFactory.decodeStream(in);
			fullScreenImageView.setImageBitmap(bitmap);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		topRightButton.setOnClickListener(new IndexedClickListener(this, 26));

	}


}
