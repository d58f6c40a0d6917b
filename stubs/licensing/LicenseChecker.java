// Stand-in for the Google Play licensing library (LVL, repackaged), which is not served: there is no
// licence server here; the stand-in server always answers NOT_LICENSED, so checks end in dontAllow.
package licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Policy mPolicy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mPolicy = policy;
    }

    /**
     * @return whether the policy already allows access, without asking the server
     */
    public boolean quickCheckAccess() {
        return mPolicy.allowAccess();
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        if (mPolicy.allowAccess()) {
            mHandler.post(() -> callback.allow(Policy.LICENSED));
            return;
        }
        mPolicy.processServerResponse(Policy.NOT_LICENSED);
        mHandler.post(() -> {
            if (mPolicy.allowAccess()) {
                callback.allow(Policy.LICENSED);
            } else {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
