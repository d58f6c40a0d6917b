/*
 * Shows the editor's help as a dialog of swipeable pages, each an image with a line of bold white
 * text. The dialog gets its pager adapter from createAdapter. HelpAdapter creates one
 * InnerFragment per page key and caches it. Each fragment picks its picture and string from that
 * key once its view exists. onCreateDialog makes the dialog ignore outside taps and sets its title
 * according to the device type.
 */
package ru.prinoto.stickman.editor2.help;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ui.AbstractHelpDialog;
import com.lansatro.fingerpaint.R;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class EditorHelpDialog extends AbstractHelpDialog {

	/**
	 * Pages are identified by string keys, and getCount reports all four of them, so positions run
	 * from 0 to 3.
	 */
	class HelpAdapter extends FragmentPagerAdapter {

		String[] mPages = new String[] {"page1", "page2", "page3", "page4"};

		/**
		 * Keeps one fragment per key, so asking for the same position again returns the same
		 * instance instead of building a new one.
		 */
		private Map<String, Fragment> mCache = new HashMap<>();

		public HelpAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mPages.length;
		}

		@Override
		public Fragment getItem(int position) {
			final String tag = mPages[position];
			if (mCache.containsKey(tag)) {
				return mCache.get(tag);
			} else {
				Fragment fragment = new InnerFragment();
				((InnerFragment) fragment).mContent = mPages[position];
				// The key is passed both as a field and as the "content" argument. The argument is
				// kept when the system recreates the fragment, while a recreated fragment's field
				// starts as an empty string.
				Bundle args = new Bundle();
				args.putString("content", mPages[position]);
				fragment.setArguments(args);
				mCache.put(tag, fragment);
				return fragment;
			}
		}
	}

	public static class InnerFragment extends Fragment {

		String mContent = "";

		@Nullable
		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
				@Nullable Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.help_editor, null);
			return root;
		}

		@Override
		public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
			TextView tv = view.findViewById(R.id.help_editor_text);
			tv.setTypeface(Fonts.getTypeface(Typeface.BOLD));
			tv.setTextColor(Color.WHITE);

			ImageView iv = view.findViewById(R.id.help_editor_pic);
			// Prefers the "content" argument and falls back to the field when no arguments were
			// set. For example, a fragment built by HelpAdapter with key "page3" shows
			// help_editor3 with tips_items_step2.
			final String content = getArguments() != null
					? getArguments().getString("content", mContent) : mContent;
			if ("page1".equals(content)) {
				iv.setImageResource(R.drawable.help_editor1);
				tv.setText(getString(R.string.tips_items_general));
			} else if ("page2".equals(content)) {
				iv.setImageResource(R.drawable.help_editor2);
				tv.setText(getString(R.string.tips_items_step1));
			} else if ("page3".equals(content)) {
				iv.setImageResource(R.drawable.help_editor3);
				tv.setText(getString(R.string.tips_items_step2));
			} else if ("page4".equals(content)) {
				iv.setImageResource(R.drawable.help_editor4);
				tv.setText(getString(R.string.tips_items_edit));
			} else if ("page5".equals(content)) {
				iv.setImageResource(R.drawable.help_editor5);
				iv.setBackgroundColor(0);
				int p = ScrProps.scale(10);
				iv.setPadding(p, p, p, p);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				tv.setText(getString(R.string.tips_items_templ));
			}
		}
	}

	@Override
	public FragmentPagerAdapter createAdapter(FragmentManager fm) {
		return new HelpAdapter(fm);
	}

	/**
	 * Tablets get a titled dialog, phones get none
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		d.setCanceledOnTouchOutside(false);
		if (EnvUtils.isTablet()) {
			d.setTitle(R.string.help);
		} else {
			// requestFeature only takes effect before the window's content is set, which is why
			// the title is removed here while the dialog is being created.
			d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		return d;
	}
}
