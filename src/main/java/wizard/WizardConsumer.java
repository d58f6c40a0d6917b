/*
 * Applies the results of the pack wizard's background work to the PackWizard screen, with one
 * instance for each kind of result. It is both a Consumer and an Action, so the same object can
 * take a value or a bare completion, and a completion arrives as a null value. Kinds 0, 1 and 2
 * update the wizard's views and state, and kind 4 hands an error to the wizard. Kinds 5 and 6
 * receive the built pack as a pair of file and password, and pass it on to another app or to
 * EntryActivity.
 */
package wizard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.content.FileProvider;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.FileUtils;

import java.io.File;
import java.util.List;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import ru.prinoto.stickman.EntryActivity;
import ru.prinoto.stickman.features.packcreator.PackWizard;

/**
 * Results of the pack wizard's background work: 0 a decoded logo, 1 a save that ended either
 * way, 2 an item deleted, 3 the user's item files to copy into the working folder (runs in the
 * background), 4 an error, 5 a built pack to share, 6 a built pack to install.
 */
public class WizardConsumer implements Consumer<Object>, Action {

    private final PackWizard mWizard;
    private final int mKind;

    public WizardConsumer(PackWizard wizard, int kind) {
        mWizard = wizard;
        mKind = kind;
    }

    @Override
    public void run() throws Exception {
        // A completion carries no value, so only kinds that ignore their value, such as 1 and 2,
        // fit as an Action.
        accept(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void accept(Object value) throws Exception {
        switch (mKind) {
            case 0:
                // The decoded logo is stored on the wizard as well as shown, and the step state is
                // refreshed after both.
                mWizard.logoBitmap = (Bitmap) value;
                mWizard.logoView.setImageBitmap(mWizard.logoBitmap);
                mWizard.updateStepState();
                break;
            case 1:
                mWizard.hideProgressDialog();
                mWizard.shareButton.setEnabled(true);
                mWizard.installButton.setEnabled(true);
                break;
            case 2:
                mWizard.slotsFragment.reloadAllSlots();
                mWizard.updateStepState();
                break;
            case 3:
                for (File file : (List<File>) value) {
                    // Each file lands in tempDir under its own name, and no view is touched here.
                    FileUtils.copyFile(file, new File(mWizard.tempDir, file.getName()), true);
                }
                break;
            case 4:
                mWizard.showBuildError((Throwable) value);
                break;
            case 5:
                // Only the pack file is shared, and the password in the pair's second half goes
                // unused.
                share(((Pair<File, String>) value).first);
                break;
            case 6:
                install((Pair<File, String>) value);
                break;
            default:
                break;
        }
    }

    private void share(File pack) {
        // The content URI comes from a FileProvider, with its authority chosen by
        // BuildType.isGPlayPaid().
        Uri uri = FileProvider.getUriForFile(mWizard,
                BuildType.isGPlayPaid() ? "com.lansatro.animation.fileprovider"
                        : "com.lansatro.animation2.fileprovider",
                pack);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.setType("application/zip");
        // Without this flag, the app picked in the chooser could not read the content URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mWizard.startActivity(Intent.createChooser(send, mWizard.getText(R.string.share)));
    }

    /**
     * A plain pack opens in EntryActivity like any pack file; a protected one is installed with
     * its password.
     */
    private void install(Pair<File, String> pack) {
        // An empty or null password marks a plain pack.
        if (TextUtils.isEmpty(pack.second)) {
            Intent open = new Intent(mWizard, EntryActivity.class);
            open.setData(Uri.fromFile(pack.first));
            mWizard.startActivity(open);
        } else {
            EntryActivity.processEncryptedPack(mWizard.getApplicationContext(), pack.first, pack.second);
        }
        // The wizard closes after either branch.
        mWizard.finish();
    }
}
