/*
 * Shows tutorial links inflated from the tutorials layout: two buttons start HtmlTutorial with a
 * tutorial key chosen by the device language. showDialog places a fresh instance inside an
 * AlertDialog.
 */
package ru.prinoto.stickman.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lansatro.animation2.R;

import java.util.Locale;

import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.features.help.HtmlTutorial;

public class Tutorials extends FrameLayout {

	public Tutorials(Context context) {
		super(context);
		init(context);
	}

	public Tutorials(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.tutorials, this);
		// Only Russian gets the "_ru" tutorials; every other language uses "_en".
		final String lang = Locale.getDefault().getLanguage().toLowerCase();

		findViewById(R.id.do_watch_tut_1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, HtmlTutorial.class);
				// The chosen key goes in the "tut_extra" extra.
				i.putExtra("tut_extra", "ru".equals(lang) ? "editor_tutorial_ru" : "editor_tutorial_en");
				context.startActivity(i);
			}
		});

		findViewById(R.id.do_watch_tut_2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, HtmlTutorial.class);
				i.putExtra("tut_extra", "ru".equals(lang) ? "multiframed_tutorial_ru" : "multiframed_tutorial_en");
				context.startActivity(i);
			}
		});

		Button launchEditor = (Button) findViewById(R.id.do_watch_tut_0);
		// The third button is hidden, leaving just the two tutorial links visible.
		launchEditor.setVisibility(GONE);
	}

	private void launchEditor(View v) {
		try {
			Intent i = new Intent(getContext(), MainEditor.class);
			i.putExtra("first_launch", true);
			getContext().startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new view each call; the dialog has a title and no buttons.
	 */
	public static void showDialog(Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		Tutorials tuts = new Tutorials(context);

		builder.setTitle(R.string.tutorials);
		builder.setView(tuts);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
