// Stand-in for androidx.viewbinding.ViewBindings (not served): finds a view below a root by id.
package androidx.viewbinding;

import android.view.View;

public class ViewBindings {
    public static <T extends View> T findChildViewById(View rootView, int id) {
        return rootView.findViewById(id);
    }
}
