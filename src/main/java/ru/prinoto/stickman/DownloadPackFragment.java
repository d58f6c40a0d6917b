/*
 * Declares an empty support-library Fragment with no views or behaviour of its own.
 */
package ru.prinoto.stickman;

import android.support.v4.app.Fragment;

public class DownloadPackFragment extends Fragment {
}
