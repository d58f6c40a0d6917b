// Stand-in for the Google Play licensing library (LVL, repackaged), which is not served: the obfuscator
// keyed by salt, package and device; this stand-in stores nothing, so it never obfuscates.
package licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
