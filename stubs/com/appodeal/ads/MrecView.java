// Stand-in for the Appodeal SDK, which is not served: the MREC container view; no ad is ever placed in it.
package com.appodeal.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class MrecView extends FrameLayout {
    public MrecView(Context context) {
        super(context);
    }
}
