/*
 * Callbacks the background chooser presenter uses to drive its screen: progress, info text, list
 * refresh, results and errors.
 */
package ru.prinoto.stickman.features.background.chooser;

public class Contract{
    public interface View {
        void toggleProgress(boolean visible);
        void showBgInfo(String info);
        void updateUI();
        void onBgSelected(String bg);
        void onSuccess(String result);
        void onError(String error);

        void onBgCreated(String backg);

    }
}
