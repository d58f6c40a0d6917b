// Stand-in for the Google Play licensing library (LVL, repackaged), which is not served: access follows
// the last licence server response, and only LICENSED allows it.
package licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private int mLastResponse = RETRY;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public synchronized void processServerResponse(int response) {
        mLastResponse = response;
    }

    @Override
    public synchronized boolean allowAccess() {
        return mLastResponse == LICENSED;
    }
}
