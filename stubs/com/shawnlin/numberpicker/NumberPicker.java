// Stand-in for Shawn Lin's number-picker library (com.shawnlin:number-picker), which is not served: a working picker on the platform NumberPicker with the members the app calls.
package com.shawnlin.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
