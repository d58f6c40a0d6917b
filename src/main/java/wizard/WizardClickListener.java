package wizard;

import android.content.Intent;
import android.view.View;

import appcore.AppContext;
import ru.prinoto.stickman.features.assetslibrary.AssetsLibraryActivity;
import ru.prinoto.stickman.features.packcreator.PackWizard;

/**
 * Taps of the pack wizard: 7, 8, 0, 1, 2, 3 open the steps basic, items, fonts, backgrounds,
 * advanced and create; 4 picks the logo from the image library; 5 builds the pack and shares it,
 * 6 builds it and installs it.
 */
public class WizardClickListener implements View.OnClickListener {

    /**
     * Picked pictures come back to PackWizard.onActivityResult under this request code.
     */
    public static final int REQUEST_LOGO = 43;

    private final PackWizard mWizard;
    private final int mAction;

    public WizardClickListener(PackWizard wizard, int action) {
        mWizard = wizard;
        mAction = action;
    }

    @Override
    public void onClick(View v) {
        switch (mAction) {
            case 7:
                mWizard.showStep(0);
                break;
            case 8:
                mWizard.showStep(1);
                break;
            case 0:
                mWizard.showStep(2);
                break;
            case 1:
                mWizard.showStep(3);
                break;
            case 2:
                mWizard.showStep(4);
                break;
            case 3:
                mWizard.showStep(5);
                break;
            case 4:
                Intent pick = new Intent(mWizard, AssetsLibraryActivity.class).putExtra("pick_mode", true);
                AppContext.startForResult(mWizard, pick, REQUEST_LOGO);
                break;
            case 5:
                mWizard.savePack(null, true);
                break;
            case 6:
                mWizard.savePack(null, false);
                break;
            default:
                break;
        }
    }
}
