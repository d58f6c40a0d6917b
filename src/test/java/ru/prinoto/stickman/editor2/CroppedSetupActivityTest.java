/*
 * Hands CroppedSetupActivity a 40 by 30 bitmap and a rectangle outline of the same size through
 * AppStatic's static fields, then checks that the first colour pick shows the drawing settings
 * with the border width at half its range.
 */
package ru.prinoto.stickman.editor2;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.view.View;
import android.widget.SeekBar;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The border setup of a cropped picture, handed its picture and outline through AppStatic. */
@RunWith(RobolectricTestRunner.class)
public class CroppedSetupActivityTest {

    @Test
    public void croppedPictureOpensAndTheFirstColourChoiceGivesItABorder() {
        // The static fields are set before the activity is built, since it finds its picture and
        // outline there when it starts.
        AppStatic.sResult = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        AppStatic.sResultBorder = new Path();
        AppStatic.sResultBorder.addRect(0, 0, 40, 30, Path.Direction.CW);
        CroppedSetupActivity setup = Robolectric.buildActivity(CroppedSetupActivity.class).setup().visible().get();
        assertFalse(setup.isFinishing());

        setup.findViewById(R.id.select_color).performClick();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.drawing_settings_container).getVisibility());
        SeekBar width = setup.findViewById(R.id.seek_border_width);
        // Half the bar, e.g. a maximum of 20 gives progress 10.
        assertEquals(width.getMax() / 2, width.getProgress());
    }
}
