// Stand-in for androidx.viewbinding (the registry serves no version of it): the interface that
// the committed com.lansatro.animation2.databinding classes implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
