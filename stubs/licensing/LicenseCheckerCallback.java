// Stand-in for the Google Play licensing library (LVL, repackaged), which is not served: result callback.
package licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
