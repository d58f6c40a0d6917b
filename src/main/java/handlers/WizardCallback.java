package handlers;

import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

import io.reactivex.functions.Consumer;

import ru.prinoto.stickman.features.packcreator.PackWizard;

/**
 * The user's items are in the pack wizard's working folder: says how many, then goes on.
 */
public class WizardCallback implements Consumer<List<File>> {

    private final PackWizard mWizard;
    private final Runnable mOnReady;

    public WizardCallback(int kind, PackWizard wizard, Runnable onReady) {
        mWizard = wizard;
        mOnReady = onReady;
    }

    @Override
    public void accept(List<File> copied) {
        Toast.makeText(mWizard, String.format(Locale.getDefault(), "Copied %d items", copied.size()), Toast.LENGTH_SHORT).show();
        if (mOnReady != null) {
            mOnReady.run();
        }
    }
}
