/*
 * Shows a color picker dialog with saturation and value bars, white, gray and black shortcuts, and
 * a hex text field. showPicker creates it under a tag with an initial color, which onCreateView
 * applies to the picker. Editing the hex field enables its OK button only for #RGB or #RRGGBB; the
 * button's handler sets the picker from the text, and picker changes write the hex back into the
 * field. Selecting a color posts a NewColorEvent, also sends a local broadcast when the tag is
 * "bg_color", and closes the dialog.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.events.NewColorEvent;

public class PickerFragment extends DialogFragment {

	private ColorPicker mPicker;

    private SVBar mSvBar;
    private ValueBar mValueBar;
    private SaturationBar mSatBar;

    private View mRoot;

    private EditText mColorText;
    private Button mTextColorButton;

    /**
     * Accepts "#" followed by exactly 3 or 6 hex digits in either case, with no alpha digits.
     */
    private Pattern mColorPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
    private int mInitColor = 0xff000000;

    /**
     * Chooses the dialog title between background color and brush color.
     */
    public boolean mBgMode = false;

    private static void broadcastColor(int color, String tag) {
        EventBus.getDefault().post(new NewColorEvent(color));

        // Only the "bg_color" tag also gets an intent whose action is the tag, carrying the color
        // under EXTRA_COLOR_CREATED.
        if ("bg_color".equals(tag)) {
            final Intent intent = new Intent(tag);
            intent.putExtra(PaletteFragment.EXTRA_COLOR_CREATED, color);
            LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(intent);
        }
    }

    public static void showPicker(FragmentManager fm, String tag, int initColor, boolean bg) {
        // A fragment already shown under this tag prevents a second dialog.
        if (fm.findFragmentByTag(tag) == null) {
            PickerFragment pickerFrag = new PickerFragment();
            pickerFrag.mBgMode = bg;
            // The color is only stored here; it reaches the picker in onCreateView.
            pickerFrag.setColor(initColor);
            pickerFrag.show(fm, tag);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// Picker state is not kept across recreation
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(mBgMode ? R.string.pick_bg_color : R.string.pick_brush_color);

        // On phones the dialog is stretched to the full screen width in landscape, or to the full
        // height in portrait.
        if (EnvUtils.isLandPhone(getActivity())) {
            dialog.findViewById(android.R.id.content).setMinimumWidth(ScrProps.screenWidth);
        } else if (EnvUtils.isPortPhone(getActivity())) {
            dialog.findViewById(android.R.id.content).setMinimumHeight(ScrProps.screenHeight);
        }
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.color_picker_lay, null);

		mPicker = mRoot.findViewById(R.id.picker);
        mValueBar = mRoot.findViewById(R.id.valbar);
        mSvBar = mRoot.findViewById(R.id.svbar);
		mSatBar = mRoot.findViewById(R.id.satbar);

		mPicker.addSVBar(mSvBar);
	    mPicker.addValueBar(mValueBar);
        mPicker.addSaturationBar(mSatBar);

		mPicker.setOnColorSelectedListener((int color) -> {
			// An empty or missing tag falls back to ACTION_COLOR_CREATED, which broadcastColor
			// treats like any other tag that is not "bg_color".
			String tag = TextUtils.isEmpty(getTag()) ? PaletteFragment.ACTION_COLOR_CREATED : getTag();
			broadcastColor(mPicker.getColor(), tag);
			PickerFragment.this.dismiss();
		});

        mPicker.setColor(mInitColor);

        mRoot.findViewById(R.id.white).setOnClickListener((v) -> PickerFragment.this.mPicker.setColor(0xFFFFFFFF));

        mRoot.findViewById(R.id.gray).setOnClickListener((v) ->PickerFragment.this.mPicker.setColor(getResources().getColor(R.color.dark_grey)));

        mRoot.findViewById(R.id.black).setOnClickListener((v) -> PickerFragment.this.mPicker.setColor(0xFF000000));

        mColorText = mRoot.findViewById(R.id.color_picker_hex);
        mTextColorButton = mRoot.findViewById(R.id.color_picker_hex_ok);


        mColorText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Matcher m = mColorPattern.matcher(s.toString());
                mTextColorButton.setEnabled(m.matches());
            }
        });
        mPicker.setOnColorChangedListener((color, field) -> {
            // Alpha is dropped so the text matches the pattern; for example, 0xFF3366CC becomes
            // "#3366CC". Setting the text runs afterTextChanged, which re-enables the OK button.
            String colorCode = String.format(Locale.getDefault(), "#%06X", (0xFFFFFF & color));
            mColorText.setText(colorCode);
        });
        mTextColorButton.setOnClickListener((v) -> {
            try {
                String text = PickerFragment.this.mColorText.getText().toString();
                // The button is only enabled for 4- or 7-character text, so a length of 4 means
                // #RGB. For example, "#F0A" becomes "#FF00AA" before parsing.
                if (text.length() == 4) {
                    // Short form #RGB is expanded to #RRGGBB.
                    text = "#" + text.charAt(1) + text.charAt(1) + text.charAt(2) + text.charAt(2)
                            + text.charAt(3) + text.charAt(3);
                }
                final int color = Color.parseColor(text);
                PickerFragment.this.mPicker.setColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
		return mRoot;
	}

	public void setColor(int color) {
		mInitColor = color;
	}

}
